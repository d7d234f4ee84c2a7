/*
 * Holds one Type, fixed at construction; Server.configure makes one per name in repository.types.
 */
package com.torrotro.deployit.plugin.api.reflect;

/**
 * Describes a registered {@link Type}.
 */
public class Descriptor {
    private final Type type;

    public Descriptor(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
