// Stand-in for the crash reporting service's start call (the service is not rebuilt here): it
// starts nothing and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
