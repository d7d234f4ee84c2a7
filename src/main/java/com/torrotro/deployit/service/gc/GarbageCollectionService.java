package com.torrotro.deployit.service.gc;

/**
 * Removes repository data that nothing references any more.
 */
public interface GarbageCollectionService {
    void runGarbageCollector();
}
