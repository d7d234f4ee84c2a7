/*
 * Implements Jackrabbit's ISMLocking with one ReentrantReadWriteLock shared by all items. A reader
 * of any ItemId therefore waits for any writer, and the item id and change log are ignored. The
 * same ReadLock and WriteLock objects are returned on every acquisition, and each release unlocks
 * one hold of the calling thread.
 */
package com.torrotro.deployit.repository;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.jackrabbit.core.id.ItemId;
import org.apache.jackrabbit.core.state.ChangeLog;
import org.apache.jackrabbit.core.state.ISMLocking;

public class CustomISMLocking implements ISMLocking {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReadLock readLock = new ReadLock() {
        public void release() {
            lock.readLock().unlock();
        }
    };
    private final WriteLock writeLock = new WriteLock() {
        public void release() {
            lock.writeLock().unlock();
        }

        // The read lock is taken before the write lock is released, which ReentrantReadWriteLock
        // permits for the write holder. This way no other writer can get in between.
        public ReadLock downgrade() {
            lock.readLock().lock();
            release();
            return readLock;
        }
    };

    public ReadLock acquireReadLock(ItemId itemId) throws InterruptedException {
        lock.readLock().lock();
        return readLock;
    }

    public WriteLock acquireWriteLock(ChangeLog changeLog) throws InterruptedException {
        lock.writeLock().lock();
        return writeLock;
    }
}
