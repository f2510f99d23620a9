// Stand-in for Play's Task: a result that comes later; each listener runs once it completes.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public final class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Returns the stored result, which is null before completion or after failure, whereas Play's
     * getResult throws in both cases.
     */
    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public void setResult(T value) {
        result = value;
        finish();
    }

    public void setException(Exception failure) {
        exception = failure;
        finish();
    }

    private void finish() {
        complete = true;
        for (OnCompleteListener<T> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
