/*
 * Stand-in for the Crashlytics kit, which the package registries here do not serve: the app only
 * creates it to hand it to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
