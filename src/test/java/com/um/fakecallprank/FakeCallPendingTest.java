/*
 * Checks FakeCallPending's countdown, its handling of back, and its cancel button. It also
 * supplies open and UNREACHABLE to the banner tests. open changes the ad URL and ignore flags on
 * the built activity before setup() runs its lifecycle, so the first rotation already sees them.
 */
package com.um.fakecallprank;

import static com.um.fakecallprank.FakeCallTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FakeCallPendingTest
{
	// Nothing listens on port 1: the house ad server is unreachable, and no test contacts the default host.
	static final String UNREACHABLE = "http://127.0.0.1:1/ad.html";

	// Opens the countdown on the house ad (all three networks ignored), its server at adUrl.
	static FakeCallPending open(Intent intent, String adUrl)
	{
		// get() here returns the activity before onCreate; setup() then runs create, start and
		// resume.
		ActivityController<FakeCallPending> controller = Robolectric.buildActivity(FakeCallPending.class, intent);
		FakeCallPending pending = controller.get();
		pending.Custom_Ad_HTML_URL = adUrl;
		pending.ignoreAdNetwork_1 = pending.ignoreAdNetwork_2 = pending.ignoreAdNetwork_3 = true;
		return controller.setup().get();
	}

	@Test
	public void countsDownStaysOpenOnBackAndClosesAtZero()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("last_name", "Mom").putLong("actualTimeOfAlarm", System.currentTimeMillis() + 125000).commit();
		FakeCallPending pending = open(null, UNREACHABLE);
		assertEquals("Mom", text(pending, R.id.TextView02));
		// Accepts "2 : 00" to "2 : 04", which covers the few milliseconds lost between saving the
		// time and showing it.
		assertTrue(text(pending, R.id.TextView04), text(pending, R.id.TextView04).matches("2 : 0[0-4]"));

		pending.onBackPressed();
		// Both back paths are swallowed: onKeyDown reports the key as handled and the activity
		// does not finish.
		assertTrue(pending.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(pending.isFinishing());

		// Changed on the field, not in preferences, so the next tick within 1 s must see zero,
		// show "0 seconds" and close.
		pending.actualTimeOfAlarm = System.currentTimeMillis(); // the set time has come
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("0 seconds", text(pending, R.id.TextView04));
		assertTrue(pending.isFinishing());
	}

	@Test
	public void cancelOpensSetupAndUnsetsTheAlarm()
	{
		// Runs the real setup screen with a 30 s delay, so a real alarm exists and the countdown
		// opens with setup's intent.
		FakeCallPending pending = open(FakeCallSetupTest.schedule("30"), UNREACHABLE);
		AlarmManager alarms = (AlarmManager) pending.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

		pending.findViewById(R.id.btn_cancel).performClick();
		assertEquals(FakeCallSetup.class.getName(), shadowOf(pending).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Scheduled Call Canceled!", ShadowToast.getTextOfLatestToast());
		assertTrue(pending.isFinishing());
		// The alarm is gone only if cancel used a PendingIntent equal to the one setup scheduled.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}
}
