/*
 * Checks what AppStoreReview.requestReview resolves in three cases: the review flow ends normally,
 * no activity is current, or the request fails through ReviewManagerFactory. The helper idles the
 * looper, requires exactly one resolution, and compares that value's string form.
 */
package io.dortatec.client.android.playstore;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.play.core.review.ReviewManagerFactory;

import io.dortatec.client.android.ReactHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStoreReviewTest {
    private final ReactHost host = new ReactHost();
    private final AppStoreReview module =
            (AppStoreReview) new AppStoreReviewPackage().createNativeModules(host.context).get(0);

    private String requestReview() {
        List<Object> resolved = new ArrayList<>();
        module.requestReview(resolved::add);
        host.idle();
        assertEquals(1, resolved.size());
        // Comparing toString output pins both the keys and their order, error before success.
        return resolved.get(0).toString();
    }

    @After
    public void tearDown() {
        // setRequestFailure is static state on ReviewManagerFactory, so it is cleared after each
        // test to keep a failure from reaching the next one.
        ReviewManagerFactory.setRequestFailure(null);
    }

    @Test
    public void reviewResolvesSuccessOnceTheFlowEnds() {
        assertEquals("{error=null, success=true}", requestReview());
    }

    @Test
    public void withoutActivityReviewResolvesAnError() {
        host.context.onHostResume(null);
        assertEquals("{error=Current activity is null., success=false}", requestReview());
    }

    @Test
    public void failedRequestResolvesItsMessage() {
        ReviewManagerFactory.setRequestFailure(new IllegalStateException("Play is missing"));
        assertEquals("{error=Play is missing, success=false}", requestReview());
        // An exception with no message resolves "Unknown error" instead.
        ReviewManagerFactory.setRequestFailure(new IllegalStateException());
        assertEquals("{error=Unknown error, success=false}", requestReview());
    }
}
