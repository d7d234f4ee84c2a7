package com.torrotro.deployit.repository;

import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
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
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @Test
    public void writerExcludesReadersUntilReleaseAndOtherWritersAfterDowngrade() throws Exception {
        WriteLock writeLock = locking.acquireWriteLock(null);
        Future<Boolean> reader = inOtherThread(() -> locking.acquireReadLock(null).release());
        assertBlocked(reader);
        writeLock.release();
        reader.get(5, TimeUnit.SECONDS);

        ReadLock downgraded = locking.acquireWriteLock(null).downgrade();
        inOtherThread(() -> locking.acquireReadLock(null).release()).get(5, TimeUnit.SECONDS);
        Future<Boolean> writer = inOtherThread(() -> locking.acquireWriteLock(null).release());
        assertBlocked(writer);
        downgraded.release();
        writer.get(5, TimeUnit.SECONDS);
    }

    private interface LockStep {
        void run() throws InterruptedException;
    }

    // Locks are released by the thread that took them, as ReentrantReadWriteLock requires.
    private Future<Boolean> inOtherThread(LockStep step) {
        return other.submit((Callable<Boolean>) () -> {
            step.run();
            return true;
        });
    }

    private static void assertBlocked(Future<Boolean> future) throws Exception {
        try {
            future.get(200, TimeUnit.MILLISECONDS);
            fail("the lock was granted");
        } catch (TimeoutException expected) {
        }
    }
}
