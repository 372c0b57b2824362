/*
 * Plays an incoming-call screen: it wakes and unlocks the display, shows the saved caller name,
 * number and picture, plays the default ringtone and waits for a swipe. onCreate sets the window
 * flags, takes a wake lock, reads the preferences and wires two touch listeners. A swipe of 160
 * pixels or more to the right on the answer button opens FakeCallConnected, and the same swipe to
 * the left on the decline button just closes the screen; both stop the ringtone. The ringtone
 * stops in onStop and plays again in onResume, and the wake lock is released in onPause.
 */
package com.um.fakecallprank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class FakeCallPrank extends Activity
{
	ImageView contact_image, btn_ans, btn_dec, iv_answer, iv_decline, ring_red, ring_green, arrows_anim_iv, arrows_anim_2_iv;
	AnimationDrawable arrows_animation;
	AnimationDrawable arrows_animation2;
	Uri defaultRingtoneUri;
	Ringtone defaultRingtone;
	TextView preview_contact_name, preview_contact_number;
	
	WakeLock wakeLock;
	PowerManager pm;
	
	/**
	 * The X position where the current press began on each button; move and up events measure the
	 * swipe from it.
	 */
	float touch_point_ans = 0, touch_point_dec = 0;
	/**
	 * Alpha from 0 to 255 for the ring behind the dragged button, reset to 0 on release.
	 */
	int drag_counter_ans = 0, drag_counter_dec = 0;

	String last_img = "1", last_name = "", last_number = "";
	
	public void loadSavedPrefs()
	{
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		last_img = app_preferences.getString("last_img", "1");
		last_name = app_preferences.getString("last_name","Unavailable");
		last_number = app_preferences.getString("last_number","(800) 555-1234");
		
		// last_img picks the contact image in onCreate
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// defaultRingtone is set in onCreate, which always runs before onResume.
		if (!defaultRingtone.isPlaying()) {
			defaultRingtone.play(); // Ring again after coming back to the screen
		}
	}
	
	@Override
    public void onStop(){
		super.onStop();
		if (defaultRingtone.isPlaying()) {
			defaultRingtone.stop(); // No ringing once the screen is left
		}
	}
	 
    @Override
    public void onPause(){
        super.onPause();
    	// Checked first because releasing a wake lock that is not held throws.
    	if (wakeLock.isHeld()) {
    		wakeLock.release();
		}
        
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fake_call_prank);
		setVolumeControlStream(AudioManager.STREAM_RING);
		
    	// Passing the same bits as value and mask turns on full screen, display over the lock
    	// screen, keyguard dismissal and screen-on without changing any other flags.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
    			
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
    			
                WindowManager.LayoutParams.FLAG_FULLSCREEN
    			
                |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		

    	this.pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness, and ACQUIRE_CAUSES_WAKEUP
		// switches it on when the lock is acquired, so the call shows even if the device was
		// asleep.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "wakeup");
		wakeLock.acquire();
		
		
		loadSavedPrefs();
		contact_image = findViewById(R.id.iv_contact_image);
		btn_ans = findViewById(R.id.btn_ans);
		btn_dec = findViewById(R.id.btn_dec);
		iv_answer = findViewById(R.id.iv_answer);
		iv_decline = findViewById(R.id.iv_decline);
		ring_red = findViewById(R.id.ring_red);
		ring_green = findViewById(R.id.ring_green);
		arrows_anim_iv = findViewById(R.id.arrows);
		arrows_anim_2_iv = findViewById(R.id.arrows_2);
		preview_contact_name = findViewById(R.id.tv_contact_name);
		preview_contact_number = findViewById(R.id.tv_contact_num);
		preview_contact_name.setText(last_name);
		preview_contact_number.setText(last_number);
		
		// Both arrow images must hold AnimationDrawables in the layout, or these casts fail.
		arrows_animation = (AnimationDrawable) arrows_anim_iv.getDrawable();
		arrows_animation.start();
		arrows_animation2 = (AnimationDrawable) arrows_anim_2_iv.getDrawable();
		arrows_animation2.start();
		
		// The current default ringtone is played on the ring stream, so the ringer volume applies.
		defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(
				getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
		defaultRingtone = RingtoneManager.getRingtone(FakeCallPrank.this,
				defaultRingtoneUri);
		defaultRingtone.setStreamType(AudioManager.STREAM_RING);
		defaultRingtone.play(); // Play default ringtone

		
		if("1".equals(last_img)){
			contact_image.setImageResource(R.drawable.default_contact_image);
		}
		else if("2".equals(last_img)){
			contact_image.setImageResource(R.drawable.default_contact_image_2);
		}
		else if(last_img.length()>15){
			contact_image.setImageBitmap(BitmapFactory.decodeFile(last_img));
		}
		else{
			contact_image.setImageResource(R.drawable.default_contact_image);
		}
		

        
        // Returning true keeps this button receiving the move and up events of the same gesture.
        btn_ans.setOnTouchListener(new View.OnTouchListener( ) { @Override public boolean onTouch(View v, MotionEvent event) {            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	  // Pressing one button dims the other, hides its ring and arrows, records
                	  // where the press began and gives a 60 ms buzz.
                	  iv_decline.setAlpha(120); ring_red.setAlpha(0);
                    touch_point_ans = event.getX();
                    arrows_anim_2_iv.setAlpha(0);
                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(60); 
                    break;
                case MotionEvent.ACTION_UP:
                	  iv_decline.setAlpha(255); iv_answer.setAlpha(255); ring_green.setAlpha(255); ring_red.setAlpha(255); 
                    arrows_anim_2_iv.setAlpha(255); drag_counter_ans = 0;
                    // A release at least 160 px right of the press point answers; a shorter swipe
                    // only restores the dimmed views.
                    if(event.getX()>=touch_point_ans+160){
                    	Log.d("  main ", "Answer" );
                    	// finish only marks the screen to close, so the connected-call screen
                    	// still starts and the ringtone is stopped afterwards.
                    	finish();
                    	Intent intentApp = new Intent(FakeCallPrank.this, FakeCallConnected.class);
                    	startActivity(intentApp); // Start connected call view
                    	if (defaultRingtone.isPlaying())
    					{
                    		defaultRingtone.stop();
    					}
                    }
                    
                    break;
                case MotionEvent.ACTION_MOVE:
                	// The ring fades by 1.1 alpha per pixel dragged right: 100 px gives 255 minus
                	// 110, so 145; past about 232 px the value would drop below 0 and is held at
                	// 0.
                	drag_counter_ans = (int) Math.round(255-(event.getX()-touch_point_ans)*(1.1));
            		if(drag_counter_ans<0){drag_counter_ans=0;}
                	ring_green.setAlpha(drag_counter_ans);
                	break;
            }
            return true;
        }});
        
        btn_dec.setOnTouchListener(new View.OnTouchListener( ) {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					iv_answer.setAlpha(120);
					ring_green.setAlpha(0);
					arrows_anim_iv.setAlpha(0);
					touch_point_dec = event.getX();
					((Vibrator) getSystemService(VIBRATOR_SERVICE))
							.vibrate(60);
					break;
				case MotionEvent.ACTION_UP:
					iv_decline.setAlpha(255);
					iv_answer.setAlpha(255);
					ring_green.setAlpha(255);
					ring_red.setAlpha(255);
					arrows_anim_iv.setAlpha(255);
					drag_counter_dec =0;
                	// A release 160 px or more left of the press point declines by closing this
                	// screen without opening another one.
                	if(event.getX()<=touch_point_dec-160){
						if (defaultRingtone.isPlaying()) {
							defaultRingtone.stop();
						}
                    	finish();
                    	Log.d("  main ", "Decline");
					}
					break;
				case MotionEvent.ACTION_MOVE:
                	drag_counter_dec = (int) Math.round(255-(touch_point_dec-event.getX())*(1.1));
                	if(drag_counter_dec<0){drag_counter_dec=0;}
					ring_red.setAlpha(drag_counter_dec);
					break;
				}
				return true;
			}
		});

		
    }
	

	
	@Override
	public void onBackPressed() {
		// Back also silences the ringtone before the default handling closes the screen.
		if (defaultRingtone != null) {
			if (defaultRingtone.isPlaying()) {
				defaultRingtone.stop();
			}
		}
    	super.onBackPressed();

}	
}
