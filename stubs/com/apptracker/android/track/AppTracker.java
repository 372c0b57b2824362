// Stand-in for Leadbolt's AppTracker (the SDK is not served here): there is no session to report to.
package com.apptracker.android.track;

import android.content.Context;

public class AppTracker
{
	public static void startSession(Context context, String apiKey)
	{
	}
}
