// Stand-in for Fabric's crash reporter kit com.crashlytics.android.Crashlytics (not served here). Plain: reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
