/*
 * Checks CustomISMLocking's exclusion rules from two threads: the test thread holds locks while a
 * single-thread executor tries to take others, with a 200 ms wait standing for blocked and 5 s for
 * granted.
 */
package com.torrotro.deployit.repository;

import static org.junit.Assert.fail;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.jackrabbit.core.state.ISMLocking.ReadLock;
import org.apache.jackrabbit.core.state.ISMLocking.WriteLock;
import org.junit.Test;

public class CustomISMLockingTest {
    private final CustomISMLocking locking = new CustomISMLocking();
    /**
     * One worker thread, so each lock taken there is also released there.
     */
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @Test
    public void writerExcludesReadersUntilReleaseAndOtherWritersAfterDowngrade() throws Exception {
        WriteLock writeLock = locking.acquireWriteLock(null);
        Future<Boolean> reader = other.submit(() -> release(locking.acquireReadLock(null)));
        assertBlocked(reader);
        writeLock.release();
        reader.get(5, TimeUnit.SECONDS);

        // After downgrade this thread holds a read lock: another reader gets in at once, but a
        // writer waits until it is released.
        ReadLock downgraded = locking.acquireWriteLock(null).downgrade();
        other.submit(() -> release(locking.acquireReadLock(null))).get(5, TimeUnit.SECONDS);
        Future<Boolean> writer = other.submit(() -> {
            locking.acquireWriteLock(null).release();
            return true;
        });
        assertBlocked(writer);
        downgraded.release();
        writer.get(5, TimeUnit.SECONDS);
    }

    // Locks are released by the thread that took them, as ReentrantReadWriteLock requires.
    private static boolean release(ReadLock readLock) {
        readLock.release();
        return true;
    }

    private static void assertBlocked(Future<Boolean> future) throws Exception {
        try {
            // Completing within 200 ms means the lock was granted and fails the test; a timeout is
            // the expected outcome.
            future.get(200, TimeUnit.MILLISECONDS);
            fail("the lock was granted");
        } catch (TimeoutException expected) {
        }
    }
}
