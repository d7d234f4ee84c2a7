/*
 * Keeps one JVM-wide list that register appends to, duplicates included; getDescriptors returns a
 * read-only live view, and the copy-on-write list lets it be iterated while others register.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The descriptors of all registered types.
 */
public class DescriptorRegistry {
    private static final Collection<Descriptor> descriptors = new CopyOnWriteArrayList<>();

    public static void register(Descriptor descriptor) {
        descriptors.add(descriptor);
    }

    public static Collection<Descriptor> getDescriptors() {
        return Collections.unmodifiableCollection(descriptors);
    }
}
