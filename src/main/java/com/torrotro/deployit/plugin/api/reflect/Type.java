package com.torrotro.deployit.plugin.api.reflect;

/**
 * The name of a type of configuration item.
 */
public class Type {
    private final String name;

    public Type(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
