/*
 * Collects a caller's name, number, picture, audio file and a delay in seconds, then saves them
 * and sets a wake-up alarm that sends a broadcast to AlarmReceiver when the delay has passed.
 * onCreate fills the fields from the default shared preferences, so the last caller shows again.
 * onScheduleButtonPressed checks the delay before it saves or schedules anything. It writes
 * actualTimeOfAlarm for FakeCallPending to count down to, and it hands over to that screen.
 */
package com.um.fakecallprank;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class FakeCallSetup extends Activity
{
	/**
	 * Bound in onCreate; onScheduleButtonPressed reads all five, so it needs onCreate to have run
	 * first.
	 */
	EditText et_name, et_number, et_img, et_audio, et_delay;

	// The alarm that rings the fake call; FakeCallPending cancels this same one.
	public static PendingIntent getAlarmIntent(Context context)
	{
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Request code 0 and an intent with no extras give the same PendingIntent on every call,
		// so scheduling again replaces the earlier alarm rather than adding one, and a cancel made
		// elsewhere matches it.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fake_call_setup);

		et_name = findViewById(R.id.et_name);
		et_number = findViewById(R.id.et_number);
		et_img = findViewById(R.id.et_img);
		et_audio = findViewById(R.id.et_audio);
		et_delay = findViewById(R.id.et_delay);

		// Same keys and defaults as FakeCallPrank.loadSavedPrefs
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		et_name.setText(app_preferences.getString("last_name", "Unavailable"));
		et_number.setText(app_preferences.getString("last_number", "(800) 555-1234"));
		et_img.setText(app_preferences.getString("last_img", "1"));
		et_audio.setText(app_preferences.getString("receivedAudioFile", ""));
	}

	public void onScheduleButtonPressed(View v)
	{
		long delay_seconds;
		try
		{
			// An empty, non-numeric or out-of-range value throws and takes the toast path; a
			// negative number parses and gives an alarm time in the past.
			delay_seconds = Long.parseLong(et_delay.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(this, "Enter the delay in seconds", Toast.LENGTH_SHORT).show();
			return;
		}

		// Example: a delay of "30" puts the alarm 30 * 1000 = 30000 ms after the current
		// wall-clock time.
		long actualTimeOfAlarm = System.currentTimeMillis() + delay_seconds * 1000;
		// commit writes synchronously, so the values are stored before the countdown screen reads
		// them.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString("last_name", et_name.getText().toString())
				.putString("last_number", et_number.getText().toString())
				.putString("last_img", et_img.getText().toString())
				.putString("receivedAudioFile", et_audio.getText().toString())
				.putLong("actualTimeOfAlarm", actualTimeOfAlarm)
				.commit();

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP counts in wall-clock milliseconds, matching currentTimeMillis above, and
		// wakes the device to fire.
		alarmManager.set(AlarmManager.RTC_WAKEUP, actualTimeOfAlarm, getAlarmIntent(this));

		startActivity(new Intent(this, FakeCallPending.class));
		// Finishing takes setup off the back stack, so the countdown screen is left on its own.
		finish();
	}
}
