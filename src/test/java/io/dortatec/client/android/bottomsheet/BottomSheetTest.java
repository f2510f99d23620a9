/*
 * Exercises BottomSheet through a ReactHost: the option sheet it shows as a Dialog, the row index
 * it reports, its light and dark colours, when a new sheet may open, and the share chooser with
 * its two failure messages. Each test gets a fresh host and module from the field initialisers.
 * Every callback argument lands in calls, so a test asserts the whole sequence at once.
 */
package io.dortatec.client.android.bottomsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import io.dortatec.client.android.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetTest {
    private final ReactHost host = new ReactHost();
    private final BottomSheet module =
            (BottomSheet) new BottomSheetPackage().createNativeModules(host.context).get(0);
    private final List<Object> calls = new ArrayList<>();
    /**
     * Appends each argument of every call, so calls holds all callback arguments flattened, in
     * order.
     */
    private final Callback record = args -> Collections.addAll(calls, args);

    /**
     * Three options under a title; the dark flag picks the colour scheme checked in the second
     * test.
     */
    private static WritableNativeMap sheet(boolean dark) {
        WritableNativeArray options = new WritableNativeArray();
        options.pushString("Edit");
        options.pushString("Share");
        options.pushString("Delete");
        WritableNativeMap map = new WritableNativeMap();
        map.putArray("options", options);
        map.putString("title", "Program");
        map.putBoolean("dark", dark);
        return map;
    }

    /**
     * Row 0 of this layout is the title and rows 1 to 3 are the options.
     */
    private static LinearLayout rows(Dialog dialog) {
        return (LinearLayout) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /**
     * Only the URL varies; the expected EXTRA_TEXT is the message, a space and the URL.
     */
    private static WritableNativeMap share(String url) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("url", url);
        map.putString("message", "Watch this");
        map.putString("subject", "Tonight");
        return map;
    }

    @Test
    public void sheetShowsTheTitleAndOptionsAndReportsTheTappedRow() {
        module.showBottomSheetWithOptions(sheet(false), record);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout rows = rows(dialog);
        // Four children are the title plus three options. A light sheet has a white background and
        // black option text.
        assertEquals(4, rows.getChildCount());
        assertEquals("Program", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) rows.getBackground()).getColor());
        assertEquals(Color.BLACK, ((TextView) rows.getChildAt(1)).getCurrentTextColor());
        // A second call while the first sheet is open adds no dialog, so only one is ever shown.
        module.showBottomSheetWithOptions(sheet(false), record);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Row 2 is "Share", the second option, and it reports index 1. The looper is idled before
        // checking that the sheet closed.
        rows.getChildAt(2).performClick();
        host.idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of(1), calls);
    }

    @Test
    public void aClosedSheetOrAMissingActivityLetsTheNextCallShowADarkSheet() {
        // With no current activity no dialog is made at all, and the later calls still work once
        // the activity is back.
        host.context.onHostResume(null);
        module.showBottomSheetWithOptions(sheet(true), record);
        assertNull(ShadowDialog.getLatestDialog());
        host.context.onHostResume(host.activity);
        module.showBottomSheetWithOptions(sheet(true), record);
        Dialog first = ShadowDialog.getLatestDialog();
        // Closing a sheet without a tap calls nothing, as the empty calls shows, and it lets the
        // next call open a new dialog.
        first.dismiss();
        host.idle();
        module.showBottomSheetWithOptions(sheet(true), record);
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        // A dark sheet swaps the colours: a black background and white option text.
        assertEquals(Color.BLACK, ((ColorDrawable) rows(second).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) rows(second).getChildAt(3)).getCurrentTextColor());
        assertEquals(List.of(), calls);
    }

    @Test
    public void shareStartsAChooserForTextOrADataStream() throws Exception {
        ComponentName app = new ComponentName("com.example.share", "com.example.share.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A wildcard type lets this one app accept both the text share and the stream share.
        filter.addDataType("*/*");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(host.activity.getPackageManager()).addIntentFilterForActivity(app, filter);

        module.showShareBottomSheetWithOptions(share("https://example.com/show"), record,
                args -> calls.add("shared"));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Tonight", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A web URL is shared as plain text, the message joined to the URL with a space, and no
        // e-mail recipients are set.
        assertEquals("Watch this https://example.com/show", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        module.showShareBottomSheetWithOptions(share("data:image/png;base64,AAAA"), record,
                args -> calls.add("shared"));
        send = shadowOf(host.activity).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", send.getType());
        assertEquals(Uri.parse("data:image/png;base64,AAAA"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("shared", "shared"), calls);
    }

    @Test
    public void shareFailsWithoutAnAppOrAnActivity() {
        // With the activity present and no app registered, the no-app message comes first. With no
        // activity, the activity message wins even though there is still no app, so that check
        // comes first.
        module.showShareBottomSheetWithOptions(share("https://example.com"), record,
                args -> calls.add("shared"));
        host.context.onHostResume(null);
        module.showShareBottomSheetWithOptions(share("https://example.com"), record,
                args -> calls.add("shared"));
        assertEquals(List.of("No app available to handle the share action.",
                "Activity doesn't exist"), calls);
    }
}
