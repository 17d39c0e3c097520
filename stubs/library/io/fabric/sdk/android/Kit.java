package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit, which no registry here serves: the base type Fabric.with takes.
 */
public abstract class Kit {
}
