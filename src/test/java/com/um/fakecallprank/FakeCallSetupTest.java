/*
 * Drives FakeCallSetup the way a user would. launch finds the launcher activity from the manifest,
 * type fills fields by id, and schedule presses Schedule and returns the next started intent,
 * which is null if nothing started. The tests check that fields are prefilled from preferences,
 * with defaults for missing keys. They check that a valid delay saves every field plus
 * actualTimeOfAlarm and sets one RTC_WAKEUP alarm aimed at AlarmReceiver, and that an empty delay
 * changes nothing. FakeCallPendingTest reuses schedule.
 */
package com.um.fakecallprank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FakeCallSetupTest
{
	// Opens the launcher as Android does: the manifest's MAIN/LAUNCHER activity for this package.
	static FakeCallSetup launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's MAIN/LAUNCHER entry names another activity.
		assertEquals(FakeCallSetup.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(FakeCallSetup.class, launcher).setup().get();
	}

	static void type(FakeCallSetup setup, int id, String text)
	{
		((EditText) setup.findViewById(id)).setText(text);
	}

	// Types the caller and a delay, presses Schedule and returns the started FakeCallPending intent.
	static Intent schedule(String delay)
	{
		FakeCallSetup setup = launch();
		type(setup, R.id.et_name, "Mom");
		type(setup, R.id.et_number, "555-0100");
		type(setup, R.id.et_img, "2");
		type(setup, R.id.et_audio, "");
		type(setup, R.id.et_delay, delay);
		// performClick runs the handler at once, so preferences, alarm and started activity are
		// all in place when it returns.
		setup.findViewById(R.id.btn_schedule).performClick();
		// Robolectric gives null when no activity was started, which emptyDelaySchedulesNothing
		// relies on.
		return shadowOf(setup).getNextStartedActivity();
	}

	@Test
	public void launcherOpensSetupWithTheSavedCaller()
	{
		// Only name and audio are saved, so number and picture must come from setup's defaults and
		// the delay field starts empty.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_name", "Dad").putString("receivedAudioFile", "/sdcard/clip.mp3").commit();
		FakeCallSetup setup = launch();
		assertEquals("Dad", setup.et_name.getText().toString());
		assertEquals("(800) 555-1234", setup.et_number.getText().toString());
		assertEquals("1", setup.et_img.getText().toString());
		assertEquals("/sdcard/clip.mp3", setup.et_audio.getText().toString());
		assertEquals("", setup.et_delay.getText().toString());
	}

	@Test
	public void schedulesTheCallAndOpensTheCountdown()
	{
		long before = System.currentTimeMillis();
		Intent pending = schedule("30");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertEquals("Mom", prefs.getString("last_name", null));
		assertEquals("555-0100", prefs.getString("last_number", null));
		assertEquals("2", prefs.getString("last_img", null));
		assertEquals("", prefs.getString("receivedAudioFile", null));
		long at = prefs.getLong("actualTimeOfAlarm", 0);
		// The press happens between the two clock reads, so a 30 s delay must land in that window
		// plus 30000 ms.
		assertTrue(at >= before + 30000 && at <= System.currentTimeMillis() + 30000);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// Both come from the same actualTimeOfAlarm value, so they match exactly.
		assertEquals(at, alarm.getTriggerAtMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(FakeCallPending.class.getName(), pending.getComponent().getClassName());
	}

	@Test
	public void emptyDelaySchedulesNothing()
	{
		// "" fails to parse, so no countdown starts and schedule returns null.
		assertNull(schedule(""));
		assertEquals("Enter the delay in seconds", ShadowToast.getTextOfLatestToast());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.contains("actualTimeOfAlarm"));
		assertNull(shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
