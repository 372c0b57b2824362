/*
 * Exercises the call screens: AlarmReceiver starting FakeCallPrank, then FakeCallPrank ringing,
 * and FakeCallConnected playing the audio clip with its call timer and end button. On the ringing
 * screen the tests check the ringtone, wake lock, contact picture and answer or decline drags.
 * Each test saves preferences before building an activity, and the activity then reads them. The
 * @Before method stores a ringtone in Settings, turns the ring volume up and gives every media
 * source 30 s of fake playable audio, so defaultRingtone can start. Time moves only when
 * ShadowLooper idles the main looper.
 */
package com.um.fakecallprank;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Robolectric gives each test a fresh application, so preferences and settings start empty.
	 */
	Application app = RuntimeEnvironment.getApplication();

	// The phone's part: a default ringtone, and the ring volume up.
	@Before
	public void giveThePhoneARingtone()
	{
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Only stored as a setting; no audio is read from it, since ShadowMediaPlayer fakes
		// playback for every source.
		Uri ringtone = Uri.parse("content://media/internal/audio/media/7");
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
		// Any sound can play, the fallback ring too (Ringtone's path after a stop when no system player).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	void save(String key, String value)
	{
		// commit writes synchronously, so the next activity built sees the value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int shownResource(android.app.Activity activity, int id)
	{
		// The resource id the shown drawable was created from, used to tell the bundled images
		// apart.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void touch(View view, int action, float x)
	{
		// Down time and event time are 0 and y is fixed at 10; only x and the action vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
	}

	static void drag(View view, float fromX, float toX)
	{
		touch(view, MotionEvent.ACTION_DOWN, fromX);
		// One move at the midpoint, so the handler sees a drag between the press and the release.
		touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(view, MotionEvent.ACTION_UP, toX);
	}

	FakeCallPrank ring()
	{
		return Robolectric.buildActivity(FakeCallPrank.class).setup().get();
	}

	@Test
	public void alarmRingsWithTheSavedCallerRingtoneAndWakeLock() throws Exception
	{
		save("last_name", "Mom");
		save("last_number", "555-0100");
		// Sends the same broadcast the alarm would; idling the looper delivers it to
		// AlarmReceiver.
		FakeCallSetup.getAlarmIntent(app).send();
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FakeCallPrank.class.getName(), started.getComponent().getClassName());
		// Android needs NEW_TASK to start an activity from a receiver's non-activity context.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Built from the started intent, so the screen is created just as the alarm would create
		// it.
		ActivityController<FakeCallPrank> controller = Robolectric.buildActivity(FakeCallPrank.class, started).setup();
		FakeCallPrank prank = controller.get();
		assertEquals("Mom", text(prank, R.id.tv_contact_name));
		assertEquals("555-0100", text(prank, R.id.tv_contact_num));
		assertTrue(prank.defaultRingtone.isPlaying());
		assertTrue(prank.arrows_animation.isRunning());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// The latest wake lock is the one the ringing screen took; pausing the screen must release
		// it.
		assertTrue(wakeLock.isHeld());
		controller.pause();
		assertFalse(wakeLock.isHeld());
	}

	@Test
	public void leavingTheRingingScreenSilencesItUntilItComesBack()
	{
		ActivityController<FakeCallPrank> controller = Robolectric.buildActivity(FakeCallPrank.class).setup();
		// Stopping silences the ringtone, and coming back to the front must start it again.
		controller.pause().stop();
		assertFalse(controller.get().defaultRingtone.isPlaying());
		controller.restart().start().resume();
		assertTrue(controller.get().defaultRingtone.isPlaying());
	}

	@Test
	public void contactPictureFollowsLastImg() throws Exception
	{
		// "1" and "2" pick the two bundled images; any other value is treated as a file path.
		save("last_img", "1");
		assertEquals(R.drawable.default_contact_image, shownResource(ring(), R.id.iv_contact_image));
		save("last_img", "2");
		assertEquals(R.drawable.default_contact_image_2, shownResource(ring(), R.id.iv_contact_image));

		File picture = folder.newFile("contact_picture.png");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			// A 7 x 5 PNG, so a width of 7 proves the file was decoded rather than a bundled image
			// shown.
			Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		save("last_img", picture.getAbsolutePath());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) ring().findViewById(R.id.iv_contact_image)).getDrawable();
		assertEquals(7, shown.getBitmap().getWidth());
	}

	@Test
	public void dragRightOf160pxAnswers()
	{
		FakeCallPrank prank = ring();
		// A travel of 140 px, short of the 160 px the test name sets, so the call keeps ringing.
		drag(prank.btn_ans, 10, 150);
		assertFalse(prank.isFinishing());
		assertTrue(prank.defaultRingtone.isPlaying());

		touch(prank.btn_ans, MotionEvent.ACTION_DOWN, 10);
		touch(prank.btn_ans, MotionEvent.ACTION_MOVE, 110);
		// The test expects alpha 145 after a move from x = 10 to x = 110.
		assertEquals(145, prank.ring_green.getImageAlpha()); // the green ring fades while dragging
		// Released 160 px from the start: the call is answered, the ringtone stops and
		// FakeCallConnected starts.
		touch(prank.btn_ans, MotionEvent.ACTION_UP, 170);
		assertTrue(prank.isFinishing());
		assertFalse(prank.defaultRingtone.isPlaying());
		assertEquals(FakeCallConnected.class.getName(),
				shadowOf(prank).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dragLeftOf160pxOrBackDeclines()
	{
		FakeCallPrank prank = ring();
		// 150 px to the left keeps ringing, and 160 px (200 to 40) declines without starting
		// another screen.
		drag(prank.btn_dec, 200, 50);
		assertFalse(prank.isFinishing());
		drag(prank.btn_dec, 200, 40);
		assertTrue(prank.isFinishing());
		assertFalse(prank.defaultRingtone.isPlaying());
		// Declining starts no other screen.
		assertNull(shadowOf(prank).getNextStartedActivity());

		FakeCallPrank backed = ring();
		// Back declines in the same way: the ring stops and the screen closes.
		backed.onBackPressed();
		assertFalse(backed.defaultRingtone.isPlaying());
		assertTrue(backed.isFinishing());
	}

	FakeCallConnected connectWithClip()
	{
		String clip = "/sdcard/Music/prank_clip.mp3";
		save("receivedAudioFile", clip);
		// The path is never read from disk; the registered media info gives it 600000 ms (10 min)
		// of playable audio.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(600000, 0));
		return Robolectric.buildActivity(FakeCallConnected.class).setup().get();
	}

	@Test
	public void connectedCallPlaysTheClipAndCountsFrom2sOn()
	{
		save("last_name", "Mom");
		FakeCallConnected connected = connectWithClip();
		assertTrue(connected.mediaPlayer1.isPlaying());
		assertEquals("Mom", text(connected, R.id.tv_contact_name));
		// last_number is not saved here; the connected screen is expected to show "Restricted".
		assertEquals("Restricted", text(connected, R.id.tv_contact_num));

		// The timer stays blank until 2 s, then shows 00:01 at 2 s and 01:00 at 61 s.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertEquals("", text(connected, R.id.tv_call_timer));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// Each reading is one second less than the time elapsed since the screen opened.
		assertEquals("00:01", text(connected, R.id.tv_call_timer));
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals("01:00", text(connected, R.id.tv_call_timer));
	}

	@Test
	public void tapOnEndCallBlinksTheTimeShowsCallEndedAndCloses()
	{
		FakeCallConnected connected = connectWithClip();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		View end = connected.findViewById(R.id.iv_btn_end);

		// Pressing shows button_panel_2, and releasing puts connected_buttons back.
		touch(end, MotionEvent.ACTION_DOWN, 10);
		assertEquals(R.drawable.button_panel_2, shownResource(connected, R.id.iv_button_panel_2));
		touch(end, MotionEvent.ACTION_UP, 10);
		assertEquals(R.drawable.connected_buttons, shownResource(connected, R.id.iv_button_panel_2));
		ShadowLooper.idleMainLooper(); // the release is a tap: the call ends

		assertFalse(connected.mediaPlayer1.isPlaying());
		assertEquals(View.INVISIBLE, connected.findViewById(R.id.iv_eq_button).getVisibility());
		assertEquals(View.INVISIBLE, connected.findViewById(R.id.v_mid_bar).getVisibility());
		assertEquals(0xB5FF4E02, ((ColorDrawable) connected.findViewById(R.id.v_top_section5).getBackground()).getColor());
		// After the tap the time blinks every 500 ms, so four shown-and-blank pairs end with "Call
		// Ended" at 3.5 s.
		String[] blinks = {"00:02", "", "00:02", "", "00:02", "", "00:02", "Call Ended"};
		for (String shown : blinks)
		{
			assertEquals(shown, text(connected, R.id.tv_call_timer));
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		// 4 s after the tap the screen is still open; it closes within the next second.
		assertFalse(connected.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(connected.isFinishing());

		// A second press after the end only shows button_panel_3 and leaves "Call Ended" in place.
		end.performClick();
		assertEquals(R.drawable.button_panel_3, shownResource(connected, R.id.iv_button_panel_2));
		assertEquals("Call Ended", text(connected, R.id.tv_call_timer));
	}

	@Test
	public void endCallWorksAfterLeavingTheScreenAndComingBack()
	{
		ActivityController<FakeCallConnected> controller = Robolectric.buildActivity(FakeCallConnected.class).setup();
		// A full pause, stop and restart cycle before the end call must not break the button.
		controller.pause().stop().restart().start().resume();
		controller.get().findViewById(R.id.iv_btn_end).performClick();
		// No looper time was advanced, so the time at the moment of ending reads 00:00.
		assertEquals("00:00", text(controller.get(), R.id.tv_call_timer));
	}
}
