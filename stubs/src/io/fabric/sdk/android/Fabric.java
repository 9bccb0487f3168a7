package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's kit registry (Fabric is not served). No kit is ever registered here, so
 * every look-up finds none and crash reporting stays off.
 */
public class Fabric {
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        return null;
    }
}
