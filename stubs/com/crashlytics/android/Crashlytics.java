// Stand-in for the crash reporting service's kit (the service is not rebuilt here): it holds
// nothing and reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
