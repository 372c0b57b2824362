/*
 * Shows a simulated call in progress: onCreate reads the name, number, image choice and audio URI
 * from default shared preferences, fills the views and plays the audio if one is set. Two seconds
 * later a self-reposting runnable starts counting seconds and minutes into an mm:ss display. The
 * first click on the end button stops that timer by nulling its handler, hides the bars, stops the
 * audio and starts runnable_end, which blinks the final time, shows "Call Ended" and schedules
 * finish. onStop clears and nulls both handlers, and onResume recreates only the flash one, so the
 * duration timer does not resume after a return.
 */
package com.um.fakecallprank;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FakeCallConnected extends Activity {
	/**
	 * Drives the one-second duration timer; it is set to null when the call ends or the activity
	 * stops, and the timer reads that null as its stop signal.
	 */
	Handler mHandlerTimerCallDur = new Handler();
	Handler mHandlerTimerFlash = new Handler();

	AudioManager audioManager1;
	ImageView iv_eq_button;
	ImageView button_panel_2;
	ImageView contact_image;
	ImageView btn_end;
	RelativeLayout l_top_section;
	RelativeLayout v_mid_bar;
	TextView tv_call_timer;
	TextView tv_contact_name;
	TextView tv_contact_num;
	
	MediaPlayer mediaPlayer1;
	/**
	 * Elapsed call time; at 60 the seconds roll back to 0 and the minutes go up by one.
	 */
	int counter_seconds = 0;
	int counter_mins = 0;
	
	/**
	 * "1" and "2" select built-in pictures; any other value longer than 15 characters is treated
	 * as an image file path.
	 */
	String last_img1 = "1";
	String last_name1 = "";
	String last_number1 = "";
	String receivedAudioFile = "";
	
	/**
	 * Set by the first end-button click, after which further clicks and the press feedback do
	 * nothing.
	 */
	boolean call_ended = false;
	/**
	 * Counts how often runnable_end has drawn the final time, which drives the blink-then-end
	 * sequence.
	 */
	int count_flashes = 0;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// onStop nulls the flash handler; end call needs it again after a return.
		if (mHandlerTimerFlash == null)
		{
			mHandlerTimerFlash = new Handler();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (mHandlerTimerCallDur != null)
		{
			mHandlerTimerCallDur.removeCallbacksAndMessages(null);
			mHandlerTimerCallDur = null;
		}
		if (mHandlerTimerFlash != null)
		{
			mHandlerTimerFlash.removeCallbacksAndMessages(null);
			mHandlerTimerFlash = null;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Playback is only stopped here; the player is released in onDestroy.
		if (mediaPlayer1 != null)
		{
			if (mediaPlayer1.isPlaying()) //check if song is playing
			{
				mediaPlayer1.stop();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (mediaPlayer1 != null)
		{
			mediaPlayer1.release();
		}
	}

	// Flashes the final call time, then shows "Call Ended" and closes the screen
	final Runnable runnable_end = new Runnable()
	{
		public void run()
		{
			// Reposts itself first, so it keeps ticking every 500 ms until onStop removes the
			// handler's callbacks.
			mHandlerTimerFlash.postDelayed(this, 500);

			if (count_flashes < 4)
			{
				// An empty field gets the final time and counts one flash, while a filled one is
				// blanked, so the time blinks.
				if (tv_call_timer.getText() == "")
				{
					if (counter_seconds < 10)
					{
						// Minutes under 10 get a leading "0", so 1 min 5 s shows "01:05".
						tv_call_timer.setText((counter_mins < 10 ? "0" : "")+counter_mins+":0" + counter_seconds);
					}
					else if (counter_seconds >= 10)
					{
						// For example, 12 min 34 s gives "12:34"; minutes of 10 and above get no
						// padding.
						tv_call_timer.setText((counter_mins < 10 ? "0" : "")+counter_mins+":" + counter_seconds);
					}
					count_flashes ++;
				}
				else
				{
					tv_call_timer.setText("");
				}
			}
			else if (count_flashes == 4)
			{
				tv_call_timer.setText("Call Ended");
			}
			
			// On each tick where count_flashes is 3, the panel image changes and finish is
			// scheduled 3 s later.
			if (count_flashes == 3)
			{
				button_panel_2.setImageResource(R.drawable.button_panel_3);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						finish();
					}
				}, 3000);
			}
		}
	};

	public void loadSavedPrefs()
    {
        // Missing keys fall back to image "1", name "Unavailable", number "Restricted" and no
        // audio.
        SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        last_img1 = app_preferences.getString("last_img", "1");
        last_name1 = app_preferences.getString("last_name", "Unavailable");
        last_number1 = app_preferences.getString("last_number", "Restricted");
        
        receivedAudioFile = app_preferences.getString("receivedAudioFile", "");
    }

	public void playAudioFile()
	{
		
		// An empty or shorter-than-5-character URI string means no audio, and nothing is played.
		if  ( receivedAudioFile == "" || receivedAudioFile.length() < 5 )
		{
			
		}
		else
		{
			int maxVolume = 50;
			int currentVolume = 20;
			// With 50 and 20, log1 = ln(30)/ln(50) ≈ 0.869, so both channels play at about 0.13 of
			// full volume.
			final float log1 = (float) (Math.log(maxVolume - currentVolume) / Math.log(maxVolume));
			
			try
			{
				// create returns null when the URI cannot be prepared, and the check below then
				// skips playback.
				mediaPlayer1 =  MediaPlayer.create(this, Uri.parse(receivedAudioFile));
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			
			if (mediaPlayer1 == null)
			{
				return;
			}
			
			mediaPlayer1.setVolume(1 - log1, 1 - log1);
			
			try
			{
				mediaPlayer1.start();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fake_call_connected);
		// Volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		contact_image = findViewById(R.id.iv_contact_image_con5);
		btn_end = findViewById(R.id.iv_btn_end);
		button_panel_2 = findViewById(R.id.iv_button_panel_2);
		tv_call_timer = findViewById(R.id.tv_call_timer);
		iv_eq_button = findViewById(R.id.iv_eq_button);
		l_top_section = findViewById(R.id.v_top_section5);
		v_mid_bar = findViewById(R.id.v_mid_bar);
		tv_contact_name = findViewById(R.id.tv_contact_name);
		tv_contact_num = findViewById(R.id.tv_contact_num);
		
		// The preferences must be loaded before the views are filled and the image and audio are
		// chosen.
		loadSavedPrefs();
		
        tv_contact_name.setText(last_name1);
        tv_contact_num.setText(last_number1);

		changeContactImage();
	    
		playAudioFile();
		

		// Call duration timer, ticking every second
		final Runnable runnable = new Runnable()
		{
			public void run()
			{
				// A null handler means the call ended or the activity stopped; returning here ends
				// the tick chain.
				if (mHandlerTimerCallDur == null)
				{
					return;
				}
				// Reposting before the update keeps one tick per second until the callbacks are
				// removed.
				mHandlerTimerCallDur.postDelayed(this, 1000);

				counter_seconds++;
				
				// At 59 s the next tick gives 60, which becomes 1 min 0 s, shown as "01:00".
				if (counter_seconds == 60)
				{
					counter_mins++;
					counter_seconds = 0;
				}

				if (counter_seconds < 10)
				{
					tv_call_timer.setText((counter_mins < 10 ? "0" : "")+counter_mins+":0" + counter_seconds);
				}
				else if (counter_seconds >= 10)
				{
					tv_call_timer.setText((counter_mins < 10 ? "0" : "")+counter_mins+":" + counter_seconds);
				}
				
			}
		};
		
		// The first tick shows "00:01" two seconds after creation. This handler is not
		// mHandlerTimerCallDur, so ending the call sooner does not cancel it, but that tick then
		// returns on the null handler.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			   @Override
			   public void run() {
				    runnable.run();
			   }
		}, 2000);
		
		// Swaps the panel image while the button is pressed and restores it on release; returning
		// false still lets the click listener fire.
		btn_end.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						if (call_ended == false)
						{
							button_panel_2.setImageResource(R.drawable.button_panel_2);
						}
						

						break;
					}

					case MotionEvent.ACTION_UP:
					{
						if (call_ended == false)
						{
							button_panel_2.setImageResource(R.drawable.connected_buttons);
						}
						
						break;
					}

				}
				return false;
			}
		});

		btn_end.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (call_ended == false)
				{
					end_call();
				}
				call_ended = true;
			}
		});
	}
	
	public void changeContactImage ()
	{
		if ("1".equals(last_img1))
		{
			contact_image.setImageResource(R.drawable.default_contact_image);
		}
		else if ("2".equals(last_img1))
		{
			contact_image.setImageResource(R.drawable.default_contact_image_2);
		}
		else
		{
			// Shorter unrecognised values fall back to the default picture.
			if (last_img1.length() > 15)
			{
				contact_image.setImageBitmap(BitmapFactory.decodeFile(last_img1));
			}
			else
			{
				contact_image.setImageResource(R.drawable.default_contact_image);
			}
		}
	}

	public void end_call()
	{
		Log.d("  main ", "End Call");

		l_top_section.setBackgroundColor(Color.parseColor("#B5ff4e02"));
		
		// Nulling the handler stops the ticks, so the counters keep the final time that
		// runnable_end flashes.
		if (mHandlerTimerCallDur != null)
		{
			mHandlerTimerCallDur.removeCallbacksAndMessages(null);
			mHandlerTimerCallDur = null;
		}
		
		// Starting from blank makes the first tick of runnable_end show the final time.
		tv_call_timer.setText("");
	    	
		iv_eq_button.setVisibility(View.INVISIBLE);
		v_mid_bar.setVisibility(View.INVISIBLE);
		
		// Runs the first blink now; each later tick is reposted on mHandlerTimerFlash.
		runnable_end.run();
		
		// The black panel stays until count_flashes reaches 3 and runnable_end replaces it.
		button_panel_2.setImageResource(R.drawable.button_panel_black);
	    
		if (mediaPlayer1 != null)
		{
			if (mediaPlayer1.isPlaying()) //check if song is playing
			{
				try
				{
					mediaPlayer1.stop();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
