/*
 * Each broadcast it receives launches the FakeCallPrank activity; the new-task flag lets
 * startActivity work from a receiver's non-activity context.
 */
package com.um.fakecallprank;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		Intent startupIntent = new Intent();
    	startupIntent.setClass(context, FakeCallPrank.class);
		startupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		
		context.startActivity(startupIntent);
		
    }

}
