// Stand-in for the Crashlytics kit of the Fabric SDK, which is not served here; it reports nothing.
package com.crashlytics.android;

/**
 * Empty here, unlike the Crashlytics kit, which records and sends crash reports.
 */
public class Crashlytics {
}
