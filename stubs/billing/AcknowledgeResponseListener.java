// Stand-in for the Play billing client's AcknowledgeResponseListener.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
