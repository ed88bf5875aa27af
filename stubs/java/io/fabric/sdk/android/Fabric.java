/*
 * Stand-in for Fabric, which the package registries here do not serve: only the member the app
 * calls. Starting a kit is written to the log; nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        // A new object each call, unlike Fabric's singleton.
        return new Fabric();
    }
}
