// Stand-in for Play's in-app review service: a request is granted, and the review flow completes,
// on the main thread. Only a test's own call makes requests fail.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.Task;

public final class ReviewManagerFactory {
    private static Exception requestFailure;

    private ReviewManagerFactory() {}

    /** Requests made by managers created after this fail with failure (null: they succeed). */
    public static void setRequestFailure(Exception failure) {
        requestFailure = failure;
    }

    public static ReviewManager create(Context context) {
        Exception failure = requestFailure;
        Handler main = new Handler(Looper.getMainLooper());
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                Task<ReviewInfo> task = new Task<>();
                main.post(() -> {
                    if (failure != null) {
                        task.setException(failure);
                    } else {
                        task.setResult(new ReviewInfo());
                    }
                });
                return task;
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Task<Void> task = new Task<>();
                // Completes without showing any review UI, whereas Play may show the review sheet
                // before completing.
                main.post(() -> task.setResult(null));
                return task;
            }
        };
    }
}
