// Stand-in for the Answers kit of the Fabric SDK, which is not served here; it reports nothing.
package com.crashlytics.android.answers;

/**
 * Empty here, unlike the Answers kit, which logs and sends usage events.
 */
public class Answers {
}
