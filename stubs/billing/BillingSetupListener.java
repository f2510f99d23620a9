// Stand-in for the Play billing client's BillingSetupListener: hears how a connection went.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {
    void onSetupFinished(BillingResult result);

    void onServiceDisconnected();
}
