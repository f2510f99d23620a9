// Plays React Native's part for the three modules: loads them through their ReactPackages on a
// context with a current activity, calls their methods as JS would, runs the main looper between
// calls, and prints every device event, callback and promise value as it comes.
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.OneTimePurchaseOfferDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import io.dortatec.client.android.R;
import io.dortatec.client.android.bottomsheet.BottomSheet;
import io.dortatec.client.android.bottomsheet.BottomSheetPackage;
import io.dortatec.client.android.playstore.AppStoreReview;
import io.dortatec.client.android.playstore.AppStoreReviewPackage;
import io.dortatec.client.android.playstore.StoreKitManager;
import io.dortatec.client.android.playstore.StoreKitPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Prints the call, runs it, then advances the main looper one second. Events that the modules
     * post or delay by up to a second are printed before the next call. StoreKitManagerTest shows
     * that the emulator events fire at exactly 1000 ms, so one second just reaches them.
     */
    private static void js(String call, Runnable runnable) {
        System.out.println("> " + call);
        runnable.run();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the bottom
        // sheet dialog and start the share chooser.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The second argument hears every device event as a name and payload, and this listener
        // prints them.
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplication(),
                (name, data) -> System.out.println("  event " + name + " " + data));
        // Without a current activity, the tests show that connect emits nothing, review resolves
        // "Current activity is null." and share fails with "Activity doesn't exist".
        context.onHostResume(activity);
        // One callback serves the sheet and both share outcomes, and it prints whatever arguments
        // it gets.
        Callback callback = args -> System.out.println("  callback " + Arrays.toString(args));

        // The store's console: the products that the string arrays name.
        BillingStore console = BillingStore.of(activity);
        for (String id : activity.getResources().getStringArray(R.array.consumable_ids)) {
            // 89_990_000 is the price in micros, 89.99 × 1,000,000, alongside its formatted
            // "$89.99".
            console.addProduct(new ProductDetails(id, "inapp", "Telly Plus", "Remove ads",
                    new OneTimePurchaseOfferDetails("$89.99", 89_990_000L, "AUD"), null));
        }
        for (String id : activity.getResources().getStringArray(R.array.sub_ids)) {
            // A single monthly phase is shared by both offers. As the test helper's parameter
            // names show, the last two arguments are billing cycles 0 and recurrence 1.
            PricingPhase monthly = new PricingPhase("P1M", "$3.99", 3_990_000L, "AUD", 0, 1);
            // Each subscription id gets a trial offer and a base offer. The trial offer has the
            // token id plus ".trial" and a free one-week phase before the monthly one. The base
            // offer has the token id plus ".base" and only the monthly phase.
            console.addProduct(new ProductDetails(id, "subs", "Telly Plus", "Remove ads", null,
                    List.of(new SubscriptionOfferDetails("p1m", "freetrial", List.of("trial"),
                                    id + ".trial", List.of(
                                    new PricingPhase("P1W", "Free", 0L, "AUD", 1, 2), monthly)),
                            new SubscriptionOfferDetails("p1m", null, List.of(), id + ".base",
                                    List.of(monthly)))));
        }

        // Each package returns a list of modules, and the first entry is cast to the module's
        // class.
        StoreKitManager store =
                (StoreKitManager) new StoreKitPackage().createNativeModules(context).get(0);
        AppStoreReview review =
                (AppStoreReview) new AppStoreReviewPackage().createNativeModules(context).get(0);
        BottomSheet sheet =
                (BottomSheet) new BottomSheetPackage().createNativeModules(context).get(0);

        // The order matters: StoreKitManagerTest shows that a purchase made before requestProducts
        // fails with ITEM_UNAVAILABLE.
        js("ATVStoreKitManager.connect()", store::connect);
        js("ATVStoreKitManager.requestProducts()", store::requestProducts);
        // The console was not told to let the next purchase through. In StoreKitManagerTest, such
        // a purchase ends in a restoring-failed event with USER_CANCELED.
        js("ATVStoreKitManager.purchaseProduct('io.dortatec.purchases.test.a1', 'account-1', "
                + "'profile-1')", () -> store.purchaseProduct(
                "io.dortatec.purchases.test.a1", "account-1", "profile-1"));
        // The first flag picks current purchases (true) or history (false). The second flag adds a
        // leading products-activity-started event.
        js("ATVStoreKitManager.restorePurchases(true, true)",
                () -> store.restorePurchases(true, true));
        js("ATVStoreKitManager.restorePurchases(false, false)",
                () -> store.restorePurchases(false, false));
        // The outcome is reported only through the StoreKitManager log and not as an event, so the
        // next lines pull the onPurchaseAcknowledged lines out of ShadowLog.
        js("ATVStoreKitManager.finishTransaction('payload', 'token-1', false)",
                () -> store.finishTransaction("payload", "token-1", false));
        ShadowLog.getLogsForTag(StoreKitManager.TAG).stream()
                .filter(line -> line.msg.startsWith("onPurchaseAcknowledged"))
                .forEach(line -> System.out.println("  log " + line.msg));
        js("ATVStoreKitManager.disconnect()", store::disconnect);
        // StoreKitManagerTest calls the emulator variants without any connection, so this one
        // still emits after disconnect.
        js("ATVStoreKitManager.restorePurchasesForEmulator(false, false)",
                () -> store.restorePurchasesForEmulator(false, false));

        js("ATVAppStoreReview.requestReview()",
                () -> review.requestReview(value -> System.out.println("  promise " + value)));

        // Rows are the title at index 0 and then the options in push order, so "Share" is row 2.
        WritableNativeArray options = new WritableNativeArray();
        options.pushString("Remind me");
        options.pushString("Share");
        WritableNativeMap sheetOptions = new WritableNativeMap();
        sheetOptions.putArray("options", options);
        sheetOptions.putString("title", "The Late Show");
        js("ATVBottomSheet.showBottomSheetWithOptions({options, title}, onSelect)",
                () -> sheet.showBottomSheetWithOptions(sheetOptions, callback));
        // The dialog's content view holds the row layout as its first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        // BottomSheetTest shows that tapping row 2 reports index 1 to the callback, because the
        // title row is not counted.
        js("(the user taps 'Share')", () -> rows.getChildAt(2).performClick());

        ComponentName shareApp = new ComponentName("com.example.share", "com.example.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        // Registering a target for ACTION_SEND text/plain gives the chooser an app. Without one,
        // the share reports "No app available to handle the share action." instead.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(shareApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(shareApp, filter);
        WritableNativeMap share = new WritableNativeMap();
        share.putString("url", "https://example.com/late-show");
        share.putString("message", "On tonight");
        share.putString("subject", "The Late Show");
        js("ATVBottomSheet.showShareBottomSheetWithOptions({url, message, subject}, failure, "
                + "success)", () -> sheet.showShareBottomSheetWithOptions(share, callback, callback));
        // The started activity is the chooser, and the ACTION_SEND intent it wraps sits in its
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("  started " + chooser.getAction() + " for " + send.getAction() + " "
                + send.getType() + " subject=" + send.getStringExtra(Intent.EXTRA_SUBJECT)
                + " text=" + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
