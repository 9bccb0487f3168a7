package io.fabric.sdk.android;

import java.util.Collection;

/** Stand-in for Fabric's group of kits (Fabric is not served). */
public interface KitGroup {
    Collection<? extends Kit> getKits();
}
