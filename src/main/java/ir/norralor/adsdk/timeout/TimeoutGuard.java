/*
 * Enforces okio timeouts and deadlines by putting each entered guard on one shared, time-sorted
 * linked list. A single daemon watchdog thread drains that list and calls timedOut on every guard
 * whose time has passed. enter schedules the guard, and exit removes it and reports whether the
 * watchdog reached it first. Every operation of a wrapped Sink or Source runs between the two, so
 * a late finish or a failure after expiry becomes InterruptedIOException. All list state is static
 * and guarded by the class monitor, which the watchdog also waits on; timedOut does nothing here,
 * so subclasses decide what an expiry interrupts.
 */
package ir.norralor.adsdk.timeout;

import java.io.IOException;
import java.io.InterruptedIOException;

import okio.Buffer;
import okio.Sink;
import okio.Source;
import okio.Timeout;

public class TimeoutGuard extends Timeout {

    /**
     * Sentinel node, created together with the watchdog on first use. Real guards start at
     * head.next, ordered by earliest expiry.
     */
    private static TimeoutGuard head;

    private TimeoutGuard next;

    /**
     * True between an enter that queued this guard and the matching exit. A guard with neither a
     * timeout nor a deadline never sets it.
     */
    private boolean entered;

    /**
     * Absolute System.nanoTime value at which this guard expires.
     */
    private long timeoutAt;

    public final void enter() {
        // Calling enter twice without exit throws. With neither a timeout nor a deadline, the
        // guard is not queued, and a later exit returns false.
        if (entered) throw new IllegalStateException("Unbalanced enter/exit");
        long timeoutNanos = timeoutNanos();
        boolean hasDeadline = hasDeadline();
        if (timeoutNanos == 0 && !hasDeadline) {
            return;
        }
        entered = true;
        scheduleTimeout(this, timeoutNanos, hasDeadline);
    }

    private static synchronized void scheduleTimeout(
            TimeoutGuard node, long timeoutNanos, boolean hasDeadline) {
        // Start the watchdog thread and create the head node when the first timeout is scheduled.
        if (head == null) {
            head = new TimeoutGuard();
            new WatchdogThread().start();
        }

        long now = System.nanoTime();
        // For example, a 5 s timeout with a deadline 2 s away gives timeoutAt = now + 2 s.
        if (timeoutNanos != 0 && hasDeadline) {
            // Compute the earliest event; either timeout or deadline. Because nanoTime can wrap around,
            // minus is correct.
            node.timeoutAt = now + Math.min(timeoutNanos, node.deadlineNanoTime() - now);
        } else if (timeoutNanos != 0) {
            node.timeoutAt = now + timeoutNanos;
        } else if (hasDeadline) {
            node.timeoutAt = node.deadlineNanoTime();
        } else {
            throw new AssertionError();
        }

        // Insert the node in sorted order.
        long remainingNanos = node.remainingNanos(now);
        // Walks from the sentinel to the first node that expires strictly later, so nodes with
        // equal times keep their insertion order.
        for (TimeoutGuard prev = head; true; prev = prev.next) {
            if (prev.next == null || remainingNanos < prev.next.remainingNanos(now)) {
                node.next = prev.next;
                prev.next = node;
                if (prev == head) {
                    TimeoutGuard.class.notify(); // Wake up the watchdog when inserting at the front.
                }
                break;
            }
        }
    }

    public final boolean exit() {
        if (!entered) return false;
        entered = false;
        // Returns true only when the watchdog has already taken this guard off the queue, meaning
        // it timed out.
        return cancelScheduled(this);
    }

    private static synchronized boolean cancelScheduled(TimeoutGuard node) {
        for (TimeoutGuard prev = head; prev != null; prev = prev.next) {
            if (prev.next == node) {
                prev.next = node.next;
                node.next = null;
                // The guard was still queued, so it finished in time.
                return false;
            }
        }

        // The node is no longer queued, so it has already timed out.
        return true;
    }

    private long remainingNanos(long now) {
        return timeoutAt - now;
    }

    /**
     * Called on the watchdog thread after the class lock is released. One slow override delays
     * every other expiry, because only one watchdog thread exists.
     */
    protected void timedOut() {
    }

    public final Sink wrapSink(final Sink sink) {
        return new Sink() {
            @Override
            public void write(Buffer from, long byteCount) throws IOException {
                // Set only after the wrapped call succeeds. A success that finishes after expiry
                // then throws, while a failure is wrapped by timeoutException instead.
                boolean throwOnTimeout = false;
                enter();
                try {
                    sink.write(from, byteCount);
                    throwOnTimeout = true;
                } catch (IOException e) {
                    throw timeoutException(e);
                } finally {
                    exitAndThrowIfTimedOut(throwOnTimeout);
                }
            }

            @Override
            public void flush() throws IOException {
                boolean throwOnTimeout = false;
                enter();
                try {
                    sink.flush();
                    throwOnTimeout = true;
                } catch (IOException e) {
                    throw timeoutException(e);
                } finally {
                    exitAndThrowIfTimedOut(throwOnTimeout);
                }
            }

            @Override
            public void close() throws IOException {
                boolean throwOnTimeout = false;
                enter();
                try {
                    sink.close();
                    throwOnTimeout = true;
                } catch (IOException e) {
                    throw timeoutException(e);
                } finally {
                    exitAndThrowIfTimedOut(throwOnTimeout);
                }
            }

            @Override
            public Timeout timeout() {
                // The wrapper reports this guard as its timeout, so callers configure the same
                // timeout that guards them.
                return TimeoutGuard.this;
            }

            @Override
            public String toString() {
                return "AsyncTimeout.sink2(" + sink + ")";
            }
        };
    }

    public final Source wrapSource(final Source source) {
        return new Source() {
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                boolean throwOnTimeout = false;
                enter();
                try {
                    long result = source.read(sink, byteCount);
                    throwOnTimeout = true;
                    return result;
                } catch (IOException e) {
                    throw timeoutException(e);
                } finally {
                    exitAndThrowIfTimedOut(throwOnTimeout);
                }
            }

            @Override
            public void close() throws IOException {
                boolean throwOnTimeout = false;
                try {
                    source.close();
                    throwOnTimeout = true;
                } catch (IOException e) {
                    throw timeoutException(e);
                } finally {
                    exitAndThrowIfTimedOut(throwOnTimeout);
                }
            }

            @Override
            public Timeout timeout() {
                return TimeoutGuard.this;
            }

            @Override
            public String toString() {
                return "AsyncTimeout.source2(" + source + ")";
            }
        };
    }

    /**
     * After timeoutException has already exited, this second call finds entered false and exit
     * returns false, so the finally block adds no exception of its own.
     */
    final void exitAndThrowIfTimedOut(boolean throwOnTimeout) throws InterruptedIOException {
        boolean exited = exit();
        if (exited && throwOnTimeout) throw new InterruptedIOException("timeout");
    }

    final IOException timeoutException(IOException cause) {
        // An IOException is reported as a timeout only if the guard expired; otherwise the
        // original exception passes through unchanged.
        if (!exit()) return cause;
        InterruptedIOException e = new InterruptedIOException("timeout");
        e.initCause(cause);
        return e;
    }

    private static synchronized TimeoutGuard takeExpired() throws InterruptedException {
        // Called with the class monitor held. It returns null after any wait so the watchdog reads
        // the queue again, since an insertion at the front or a spurious wakeup can change which
        // node comes first.
        TimeoutGuard expiredNode = head.next;

        // Get the next eligible node.
        if (expiredNode == null) {
            TimeoutGuard.class.wait();
            return null;
        }

        long waitNanos = expiredNode.remainingNanos(System.nanoTime());

        // The head of the queue hasn't timed out yet. Await that.
        if (waitNanos > 0) {
            // Splits the wait into milliseconds and leftover nanoseconds for Object.wait; for
            // example, 2,500,000 ns gives 2 ms and 500,000 ns.
            long waitMillis = waitNanos / 1000000L;
            waitNanos -= (waitMillis * 1000000L);
            TimeoutGuard.class.wait(waitMillis, (int) waitNanos);
            return null;
        }

        // The head of the queue has timed out. Remove it.
        head.next = expiredNode.next;
        expiredNode.next = null;
        return expiredNode;
    }

    private static final class WatchdogThread extends Thread {
        public WatchdogThread() {
            super("Okio2 Watchdog");
            // A daemon thread, so pending timeouts never keep the process alive. Once started, it
            // loops for the life of the process.
            setDaemon(true);
        }

        public void run() {
            while (true) {
                try {
                    // A null result means nothing expired yet; interrupts are ignored, and the
                    // loop simply continues.
                    TimeoutGuard timedOut = takeExpired();
                    if (timedOut == null) continue;

                    // Notify the timed out node, if one was found.
                    timedOut.timedOut();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

}
