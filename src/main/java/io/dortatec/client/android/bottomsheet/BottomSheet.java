/*
 * Exposes two React Native methods under the module name ATVBottomSheet. One shows a Material
 * bottom sheet of text options and reports the tapped option's index through a callback. The other
 * builds an ACTION_SEND intent and opens a system chooser. Both read their options map on the
 * calling thread, then post view and intent work to the current activity's UI thread. The isOpened
 * flag, shared by the list method and its dialog listeners, keeps a second list sheet from
 * opening; the share method ignores it.
 */
package io.dortatec.client.android.bottomsheet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheet extends ReactContextBaseJavaModule {

    /**
     * True from the moment a list sheet is accepted until an option is tapped, the dialog is
     * dismissed, or no activity is found; showBottomSheetWithOptions drops calls while it is set.
     */
    private boolean isOpened;

    public BottomSheet(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ATVBottomSheet";
    }

    /**
     * Scales by display density and truncates, e.g. 16 dp at density 2.75 is 44.0, so 44 px, and
     * at density 1.5 it is 24 px.
     */
    private int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    @ReactMethod
    public final void showBottomSheetWithOptions(ReadableMap options, Callback onSelect) {
        // A dropped call never invokes onSelect, so the caller gets no result for it.
        if (isOpened) {
            return;
        }
        // Set before the UI thread post, so a second call arriving before the dialog appears is
        // also dropped.
        isOpened = true;

        ReadableArray optionsArray = options.getArray("options");
        String title = options.hasKey("title") ? options.getString("title") : null;
        boolean dark = options.hasKey("dark") ? options.getBoolean("dark") : false;
        Activity currentActivity = getCurrentActivity();

        // With no activity the dialog has nothing to attach to, so the flag is cleared to let a
        // later call try again; onSelect is not invoked.
        if (currentActivity == null) {
            isOpened = false;
            return;
        }

        currentActivity.runOnUiThread(() -> {
            BottomSheetDialog dialog = new BottomSheetDialog(currentActivity);
            LinearLayout container = new LinearLayout(currentActivity);
            container.setOrientation(LinearLayout.VERTICAL);
            // The same 16 dp value pads the container, separates the title from the options and
            // spaces each option vertically.
            int paddingPx = dpToPx(currentActivity, 16);
            container.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            // Set background color based on dark mode
            if (dark) {
                container.setBackgroundColor(Color.BLACK);
            } else {
                container.setBackgroundColor(Color.WHITE);
            }

            // Add title if provided
            if (title != null && title.length() != 0) {
                TextView titleTextView = new TextView(currentActivity);
                titleTextView.setText(title);
                titleTextView.setTextSize(20f);
                titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                titleTextView.setPadding(0, 0, 0, paddingPx);
                if (dark) {
                    titleTextView.setTextColor(Color.WHITE);
                } else {
                    titleTextView.setTextColor(Color.BLACK);
                }
                container.addView(titleTextView);
            }

            // Display options
            int optionCount = optionsArray != null ? optionsArray.size() : 0;
            for (int i = 0; i < optionCount; i++) {
                String option = optionsArray != null ? optionsArray.getString(i) : null;
                TextView optionTextView = new TextView(currentActivity);
                optionTextView.setText(option);
                optionTextView.setTextSize(18f);
                optionTextView.setPadding(0, paddingPx, 0, paddingPx);
                // A final copy is needed for the lambda; it is the zero-based position in options,
                // so tapping the third entry calls onSelect with 2.
                final int index = i;
                optionTextView.setOnClickListener(view -> {
                    // Dismissing also fires the dismiss listener set below, which clears the flag
                    // as well.
                    dialog.dismiss();
                    onSelect.invoke(index);
                    isOpened = false;
                });
                // Set text color based on dark mode
                if (dark) {
                    optionTextView.setTextColor(Color.WHITE);
                } else {
                    optionTextView.setTextColor(Color.BLACK);
                }
                container.addView(optionTextView);
            }

            // Closing the sheet without a tap, e.g. by back or swipe, ends here without calling
            // onSelect; clearing the flag lets the next request show a sheet.
            dialog.setOnDismissListener(dialogInterface -> {
                isOpened = false;
            });

            dialog.setContentView(container);
            dialog.show();
        });
    }

    @ReactMethod
    public final void showShareBottomSheetWithOptions(
            ReadableMap options,
            Callback failureCallback,
            Callback callback) {
        Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            failureCallback.invoke("Activity doesn't exist");
            return;
        }

        String url = options.getString("url");
        String message = options.getString("message");
        String subject = options.getString("subject");

        currentActivity.runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            Uri uri = null;

            // An empty url counts as no url, leaving uri null.
            if (url != null && url.length() != 0) {
                uri = Uri.parse(url);
            }

            // A data: URI is attached as a stream with a wildcard type. Any other url, or none, is
            // shared as plain text, the url after the message.
            String text = message;
            if (uri != null && "data".equals(uri.getScheme())) {
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.setType("text/plain");
                if (uri != null) {
                    // For message Hi and url U the text becomes Hi U; with an empty or null
                    // message it is U alone, and with no url the message is sent unchanged.
                    text = message == null || message.length() == 0 ? url : message + " " + url;
                }
            }

            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            // Verify that the intent will resolve to an activity
            if (intent.resolveActivity(currentActivity.getPackageManager()) != null) {
                currentActivity.startActivity(
                        Intent.createChooser(
                                intent,
                                "Share To"
                        )
                );
                // Fires once the chooser is launched, not after the user picks a target or
                // finishes sharing.
                if (callback != null) {
                    callback.invoke();
                }
            } else {
                failureCallback.invoke("No app available to handle the share action.");
            }
        });
    }
}
