/*
 * Builds a resumed Robolectric activity and a ReactApplicationContext whose event listener appends
 * every event to two parallel lists. It also gives helpers that run the main looper and read or
 * reset what was heard.
 */
package io.dortatec.client.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays React Native's part in tests: a context with a current activity that hears events. */
public final class ReactHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> names = new ArrayList<>();
    /**
     * Entry i of payloads and entry i of names come from the same event.
     */
    public final List<Object> payloads = new ArrayList<>();
    /**
     * Field initialisers run in order, so the activity exists before this context is built on its
     * application.
     */
    public final ReactApplicationContext context = new ReactApplicationContext(
            activity.getApplication(), (name, data) -> {
                names.add(name);
                payloads.add(data);
            });

    /**
     * Makes the activity current; tests call onHostResume(null) on the context to take it away
     * again.
     */
    public ReactHost() {
        context.onHostResume(activity);
    }

    public void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Zero milliseconds runs only tasks already due, not delayed ones.
     */
    public void idle() {
        idleFor(0);
    }

    /**
     * Returns the payload of the first event with that name; an unheard name makes indexOf give -1
     * and get throw.
     */
    @SuppressWarnings("unchecked")
    public <T> T payload(String name) {
        return (T) payloads.get(names.indexOf(name));
    }

    public void clear() {
        names.clear();
        payloads.clear();
    }
}
