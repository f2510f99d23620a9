/*
 * Checks that LogRecorder writes each recorded line to the log tag LanridexReact, in call order,
 * whether it was built with false or true.
 */
package app.lanridex.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LogRecorderTest {
    @Test
    public void recordLogsUnderLanridexReactWithRecordingOnOrOff() {
        new LogRecorder(false).record("state: idle");
        new LogRecorder(true).record("state: playing");
        // ShadowLog keeps lines per tag, so this list holds only LanridexReact messages, and the
        // expected order matches the two record calls.
        assertEquals(List.of("state: idle", "state: playing"),
                ShadowLog.getLogsForTag("LanridexReact").stream()
                        .map(item -> item.msg).collect(Collectors.toList()));
    }
}
