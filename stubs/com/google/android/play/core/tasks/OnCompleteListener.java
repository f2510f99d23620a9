// Stand-in for Play's OnCompleteListener: runs when its task completes.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
