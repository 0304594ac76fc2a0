/*
 * Tests how TimeoutGuard wraps Okio sources and sinks. A call that ends within its limit passes
 * through, while one that outlasts a timeout or a deadline must throw
 * InterruptedIOException("timeout") and fire timedOut. Entering twice without an exit is refused.
 */
package ir.norralor.adsdk.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.Okio;
import okio.Sink;

public class TimeoutGuardTest {

    /**
     * Each byte takes 300 ms, and an interrupt during the sleep is ignored, so only the guard can
     * end the write early.
     */
    private static Sink slowSink() {
        return Okio.sink(new OutputStream() {
            @Override
            public void write(int b) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    @Test
    public void aGuardedCallThatOutlastsItsTimeoutOrDeadlineThrowsAndAQuickOnePassesThrough() throws IOException {
        final AtomicBoolean timedOut = new AtomicBoolean();
        TimeoutGuard guard = new TimeoutGuard() {
            @Override
            protected void timedOut() {
                timedOut.set(true);
            }
        };
        guard.timeout(100, TimeUnit.MILLISECONDS);
        Buffer read = new Buffer();
        // Reading two bytes from an in-memory buffer finishes well within 100 ms, so nothing times
        // out.
        assertEquals(2, guard.wrapSource(new Buffer().writeUtf8("ad")).read(read, 10));
        assertFalse(timedOut.get());

        // The first guard has a 100 ms timeout and the second a 100 ms deadline. Writing one byte
        // to the slow sink takes 300 ms and must throw for both.
        for (TimeoutGuard slow : new TimeoutGuard[]{guard, (TimeoutGuard) new TimeoutGuard().deadline(100, TimeUnit.MILLISECONDS)}) {
            try {
                slow.wrapSink(slowSink()).write(new Buffer().writeUtf8("ad"), 1);
                fail();
            } catch (InterruptedIOException e) {
                assertEquals("timeout", e.getMessage());
            }
        }
        // Only the first guard overrides timedOut, so this shows that its timeout fired.
        assertTrue(timedOut.get());
    }

    @Test(expected = IllegalStateException.class)
    public void enterTwiceWithoutExitIsRefused() {
        TimeoutGuard guard = new TimeoutGuard();
        guard.timeout(1, TimeUnit.SECONDS);
        guard.enter();
        guard.enter();
    }
}
