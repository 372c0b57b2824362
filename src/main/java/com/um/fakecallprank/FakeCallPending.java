/*
 * Shows a countdown to a scheduled fake call and rotates a bottom banner among several ad sources.
 * onCreate reads the saved caller name and alarm time, starts the ad rotation and starts a
 * one-second tick that redraws the time left and closes the screen when it reaches zero; onStop
 * halts the tick and onResume restarts it. The rotation picks a network at random, and each
 * network's failure path marks it ignored and calls the rotation again, so picks narrow until all
 * three have failed and the house ad path runs. That path checks for a server ad and reruns the
 * rotation 25 seconds later. Cancelling clears the pending alarm and returns to the setup screen.
 */
package com.um.fakecallprank;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class FakeCallPending extends Activity
{
	
	TextView p_contact_name, p_time_left;
	Runnable runnable;
	/**
	 * Wall-clock time in milliseconds, as System.currentTimeMillis counts it, at which the call is
	 * due; read from preferences and 0 when none was saved.
	 */
	long actualTimeOfAlarm;
	
	// House Ad Variables
	ImageView houseAd;
	/**
	 * Each field is null whenever its web view is not in v1, because removeAdWebView returns null
	 * for the caller to store.
	 */
	WebView houseAdWebView, leadboltBannerWebView;
	
	// Custom Ad Variable
	String Custom_Ad_HTML_URL = "http://house-ads.example/apps/house/ad_js.html";
	
	// Banner Ad Rotation Variables
	int whichAdNetwork=0; // 0=housead, 1=admob, 2=leadbolt, 3=startapp
	/**
	 * An ignored network is skipped by the random pick; a flag is set by that network's failure or
	 * timeout, and all three are cleared together only once every one is set. custom_ad_loaded is
	 * true while the server house ad web view is showing and stops a second one from being added;
	 * startapp_has_ad_loaded tells the StartApp timeout whether a banner arrived.
	 */
	boolean ignoreAdNetwork_1=false, ignoreAdNetwork_2=false, ignoreAdNetwork_3=false, custom_ad_loaded=false, startapp_has_ad_loaded=false;
	private static final String LOCATION_CODE = "inapp";
	private static final String LOCATION_CODE_VIDEO = "video";
	private Handler mHandler3 = new Handler();
	private Handler mHandler4 = new Handler();
	
	/**
	 * mHandlerTimer carries the countdown tick, mHandlerAdRerun the delayed rotation after a house
	 * ad, and mHandlerStartAppTimeout the StartApp timeout; keeping them apart lets each be
	 * cleared without touching the others.
	 */
	private Handler mHandlerTimer = new Handler();
	private Handler mHandlerAdRerun = new Handler();
	private Handler mHandlerStartAppTimeout = new Handler();
	
	@Override
    public void onAttachedToWindow() { // Use RGBA_8888 window format
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// runnable is assigned in onCreate, which always runs before onResume, so it is set here;
		// running it restarts the tick that onStop halted.
		runnable.run();
	}
	

    int counter_seconds=0, counter_mins=0;

    
	@Override
    public void onStop(){
		super.onStop();
		
		// Stop the countdown timer
		mHandlerTimer.removeCallbacksAndMessages(null);
	}
    
    @Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        mHandlerAdRerun.removeCallbacksAndMessages(null); // Stop the ad rotation rerun
        mHandlerStartAppTimeout.removeCallbacksAndMessages(null); // and the StartApp timeout
    }


	// Ad network rotation code
	public void chooseAdNetworkAndShowAd(){
    	
    	// Randomize which ad networks to show
        Random r = new Random();
        // randomNum is 1, 2 or 3, one per network; 0, the house ad, is reached only through the
        // reset below.
        int randomNum = r.nextInt(3)+1;
        // When all three have failed, the flags are cleared and the house ad is chosen; the while
        // loop below then exits at once because it never rerolls 0.
        if(ignoreAdNetwork_1==true && ignoreAdNetwork_2==true && ignoreAdNetwork_3==true){
        	ignoreAdNetwork_1 = false;
        	ignoreAdNetwork_2 = false;
        	ignoreAdNetwork_3 = false;
        	randomNum = 0;
        }
        // Re-roll until the pick is a network that is not ignored
        while((ignoreAdNetwork_1==true && randomNum==1) || (ignoreAdNetwork_2==true && randomNum==2) || (ignoreAdNetwork_3==true && randomNum==3)){
        	// The loop ends because at least one of 1 to 3 is not ignored at this point; for
        	// example, with 1 and 3 ignored, a roll of 3 is redrawn until 2 comes up.
        	randomNum = r.nextInt(3)+1;
        }
        
        whichAdNetwork = randomNum;
        
        if(whichAdNetwork==1){
        	// Show Admob
        	
        	Log.i("AdNetworks", "Show Admob Ad");
    		
        	// The other banners are cleared first so only one ad fills the bottom slot.
        	Banner startAppBanner = findViewById(R.id.startAppBanner2);
    		startAppBanner.hideBanner(); // Hide StartApp ad
            leadboltBannerWebView = removeAdWebView(leadboltBannerWebView); // Remove Leadbolt Ad
            houseAdWebView = removeAdWebView(houseAdWebView); // Remove Custom server ad
            
        	AdView adView2 = this.findViewById(R.id.adView2); // Show Admob Ad
        	adView2.setVisibility(View.VISIBLE);
        	// Request for Ads
    		AdRequest adRequest = new AdRequest.Builder()
    		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
    		.addTestDevice("A4BD7D36B82E82D602BB5FAE952684F5")
    		.build();

    		// Load ads into Banner Ads
    		adView2.loadAd(adRequest);
    		// On success the in-app house image is hidden; on failure Admob is marked ignored and
    		// the rotation picks again from the rest.
    		adView2.setAdListener(new AdListener() { public void onAdLoaded(){
    			Log.i("AdNetworks", "Admob Success!");
    			houseAd.setVisibility(View.GONE);
    			custom_ad_loaded=false;
    			}
    			public void onAdFailedToLoad(int errorCode){
    		    	Log.i("AdNetworks", "Admob Failed: "+errorCode);
    				ignoreAdNetwork_1 = true;
    				chooseAdNetworkAndShowAd();     	
    			}
    		});

        }
        else if(whichAdNetwork==2){
        	// Show Leadbolt
        	
        	Log.i("AdNetworks", "Show Leadbolt Banner");
        	
        	Banner startAppBanner = findViewById(R.id.startAppBanner2); // Hide StartApp Ad
    		startAppBanner.hideBanner();
        	AdView adView2 = this.findViewById(R.id.adView2); // Hide Admob Ad
        	adView2.pause(); // Stop Admob from loading another ad if we pre-emptively loaded one
        	adView2.setVisibility(View.GONE);
            houseAdWebView = removeAdWebView(houseAdWebView); // Remove Custom Server Ad
        	
    		// The second key is placed into the script URL of the inline page below.
    		String APP_API_KEY = getResources().getString(R.string.leadbolt_app_api_key);
    		String APP_HTML_CODE_KEY = getResources().getString(R.string.leadbolt_app_html_code_key);
    		
    		// Send session data to appTracker
    		AppTracker.startSession(getApplicationContext(),APP_API_KEY);
    		
    		// Leadbolt WebView
		    RelativeLayout v1 = findViewById(R.id.v1);
		    leadboltBannerWebView = new WebView(this);
		    RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
		            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    adViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    // Placed across the bottom of v1 at content height, the same spot the server house ad
		    // web view uses.
		    v1.addView(leadboltBannerWebView, adViewLayoutParams);

		    // The page reports its body child node count via alert; 2 or more means an ad loaded
		    leadboltBannerWebView.getSettings().setJavaScriptEnabled(true);
		    leadboltBannerWebView.setBackgroundColor(Color.TRANSPARENT);
			String html = "<html><body style='margin:auto auto;text-align:center;padding:0;width:100%'><script type='text/javascript' src='http://ad.leadboltads.net/show_app_ad.js?section_id="+APP_HTML_CODE_KEY+"'></script></body></html>";
			leadboltBannerWebView.loadData(html, "text/html", "utf-8");
            leadboltBannerWebView.setWebChromeClient(new WebChromeClient() {
            	 // Receives the node count alerted from onProgressChanged. Two or more body nodes
            	 // means the script added ad content beside itself; one or fewer means nothing was
            	 // added, so Leadbolt is marked ignored and the rotation runs again.
            	 public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            	 {
            		 Log.d("LeadboltWebViewCheck", message);
            		 if(Integer.parseInt(message)>=2){
            			    Log.i("AdNetworks", "Leadbolt Success!");
            				houseAd.setVisibility(View.GONE);
            				custom_ad_loaded=false;
            		 }
            		 else if(Integer.parseInt(message)<=1){
            			    Log.i("AdNetworks", "Leadbolt Failed...");
            				ignoreAdNetwork_2 = true;
            				chooseAdNetworkAndShowAd();
            		 }
            		  // Confirming the result and returning true tells the WebView the alert was
            		  // handled, so no dialog appears.
            		  result.confirm();
            	  return true;
            	 }
            	 
            	 // Once the page is fully loaded (progress 100), one script stores the body's
            	 // child count and a second alerts it, which lands in onJsAlert.
            	 public void onProgressChanged(WebView view, int progress) {
                     if (progress == 100) {
                         view.loadUrl("javascript: var count = document.body.childNodes.length;");
                         view.loadUrl("javascript:alert(count)");
                     }
                 }

             });

        }
        else if(whichAdNetwork==3){
        	// Show StartApp

        	Log.i("AdNetworks", "Show StartApp Banner");

        	AdView adView2 = this.findViewById(R.id.adView2);
        	adView2.pause();
        	adView2.setVisibility(View.GONE);
        	leadboltBannerWebView = removeAdWebView(leadboltBannerWebView); // Remove Leadbolt Ad
            houseAdWebView = removeAdWebView(houseAdWebView); // Remove Custom Server Ad
        	
            // Cleared before the banner is shown so the timeout judges only this attempt.
            startapp_has_ad_loaded=false;
            
        	// Using StartApp
    		StartAppSDK.init(this, getResources().getString(R.string.startapp_appid), true);
     		
     		//View
        	Banner startAppBanner = findViewById(R.id.startAppBanner2);
    		// The 8-second timeout posted next hides this banner and rotates on if no ad has
    		// arrived by then.
    		startAppBanner.showBanner();
    		
    		// Restart timeout handler
    		mHandlerStartAppTimeout.postDelayed(mStartAppTimeoutTask, 8000);
        	
    		startAppBanner.setBannerListener(new BannerListener()
     {
      @Override
      public void onReceiveAd(View arg0)
      {
    	  Log.i("AdNetworks", "Startapp Success!");
			houseAd.setVisibility(View.GONE);
			custom_ad_loaded=false;
			// Lets the pending timeout see that an ad arrived, so it does nothing.
			startapp_has_ad_loaded=true;
      }
      @Override
      public void onFailedToReceiveAd(View arg0)
      {
    	  	Log.i("AdNetworks", "Startapp Failed...");
    	  	ignoreAdNetwork_3 = true;
    	  	mHandlerStartAppTimeout.removeCallbacks(mStartAppTimeoutTask); // The timeout must not rotate again
    	  	chooseAdNetworkAndShowAd();
      }
      @Override
      public void onClick(View arg0)
      {
      }
     });
    		
        }
        else if(whichAdNetwork==0){
        	// Show House Banner
        	Log.i("AdNetworks", "Show House Banner");
     		
        	Banner startAppBanner = findViewById(R.id.startAppBanner2);
     		if(startAppBanner!=null){startAppBanner.hideBanner();} // Hide startapp banner ad
        	AdView adView2 = this.findViewById(R.id.adView2); // Hide Admob Ad
        	if(adView2!=null){adView2.pause();}
        	adView2.setVisibility(View.GONE);
        	leadboltBannerWebView = removeAdWebView(leadboltBannerWebView); // Remove Leadbolt Ad
            
            new checkServerAdExists().execute(""); // Check if own server ad is available and load it
            
            // Only the house path schedules a rerun; since the flags were reset just before 0 was
            // chosen, the rerun picks from all three networks again.
            mHandlerAdRerun.postDelayed(mAdRotationRerunTask, 25000); // Rerun the rotation later
        }
        
	}
	
    /**
     * Posted only from the house ad branch; onDestroy removes it so no rotation runs after the
     * screen is gone.
     */
    private Runnable mAdRotationRerunTask = new Runnable() {		// Reruns the ad rotation
        public void run() {
    		chooseAdNetworkAndShowAd();
        }
    };
    
    private Runnable mStartAppTimeoutTask = new Runnable() {		// StartApp timeout
        public void run() {

        	// Does nothing when onReceiveAd already set the flag; otherwise the banner is treated
        	// as failed, the same way onFailedToReceiveAd treats it.
        	if(startapp_has_ad_loaded==false){
            	Banner startAppBanner = findViewById(R.id.startAppBanner2);
        		startAppBanner.hideBanner();
        		Log.i("AdNetworks", "Startapp Timeout...");
        		ignoreAdNetwork_3 = true;
        		chooseAdNetworkAndShowAd();
        	}
        }
    };
	
	// Takes an ad web view out of v1 and frees it; returns null for the field that held it
	private WebView removeAdWebView(WebView adWebView){
		// The view is detached from v1 before it is destroyed; a null argument is left alone, and
		// null is returned either way.
		if(adWebView!=null){((RelativeLayout)findViewById(R.id.v1)).removeView(adWebView); adWebView.removeAllViews(); adWebView.destroy();}
		return null;
	}
	
	public void loadSavedPrefs()
	{
		// The defaults apply when nothing was saved; with actualTimeOfAlarm at 0 the first tick
		// finds no time left and closes the screen.
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		last_name = app_preferences.getString("last_name","Unavailable");
		last_number = app_preferences.getString("last_number","(800) 555-1234");
		actualTimeOfAlarm = app_preferences.getLong("actualTimeOfAlarm", 0);
	}
	
	int last_img = 1;
	String last_name = "", last_number = "";
	
	/**
	 * Pads 0 to 9 with a leading zero: 7 gives "07", 0 gives "00", and 42 stays "42".
	 */
	private String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}
	
	/**
	 * Splits whole seconds into hours, minutes and seconds and leaves out hours when they are
	 * zero: 3725 gives "1 : 02 : 05", and 125 gives "2 : 05".
	 */
	private String getDurationString(int durationInSeconds) {
				
		int hours = durationInSeconds / 3600;
		int minutes = (durationInSeconds % 3600) / 60;
		int seconds = durationInSeconds % 60;

		if (hours > 0) {
			return hours + " : " + twoDigitString(minutes) + " : " + twoDigitString(seconds);
		}
		return minutes + " : " + twoDigitString(seconds);

			
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fake_call_pending);
		// The volume keys on this screen change the ringer volume.
		setVolumeControlStream(AudioManager.STREAM_RING);
		p_contact_name = findViewById(R.id.TextView02);
		p_time_left = findViewById(R.id.TextView04);
		loadSavedPrefs();
		p_contact_name.setText(last_name);
		// This first text is replaced by the first tick, which shows the formatted duration.
		p_time_left.setText(String.valueOf((actualTimeOfAlarm-System.currentTimeMillis()))+" seconds");
		
    	houseAd = findViewById(R.id.house_ad_iv2);
    	
    	// houseAd must be found before the rotation starts, because the house path and the success
    	// callbacks change its visibility.
    	chooseAdNetworkAndShowAd();
		
		runnable = new Runnable() { //create a Runnable class
			@Override
			public void run() { //create the threaded event

	            // onCreate's posted start and every onResume both run this, so removing any
	            // pending copy before reposting keeps a single tick per second.
	            mHandlerTimer.removeCallbacks(this); // one chain, whether onCreate or onResume started it
	            mHandlerTimer.postDelayed(this, 1000); //if you want a repeat

		        // The remaining milliseconds are cast to int and then divided by 1000, dropping
		        // the fraction; for example, 2,600 ms left shows "0 : 02".
		        p_time_left.setText(getDurationString((int)(actualTimeOfAlarm-System.currentTimeMillis())/1000));
		        // At zero or below the screen closes; the tick already reposted above is cleared
		        // by onStop when the activity stops.
		        if((int)(actualTimeOfAlarm-System.currentTimeMillis())/1000 <=0){
		        	p_time_left.setText("0 seconds");
		        	finish();
		        }
			}
		};
		final Handler handler = new Handler(); //for a delay at beginning
		// Posting with no delay runs the first tick on the main thread after onCreate has returned
		// and the views are set.
		handler.postDelayed(new Runnable() {				
			@Override
			public void run() { //here you call the Runnable to run it repeatedly

				runnable.run();
			}
		}, 0);		
        
		

    }
    

	/**
	 * Clears the alarm that matches the intent from FakeCallSetup.getAlarmIntent, so the fake call
	 * no longer fires, then opens the setup screen and closes this one.
	 */
	public void onCancelButtonPressed(View v)
    {
    	((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(FakeCallSetup.getAlarmIntent(this));
    	Intent intentApp = new Intent(this, FakeCallSetup.class);
        startActivity(intentApp);
        Toast.makeText(FakeCallPending.this, "Scheduled Call Canceled!", Toast.LENGTH_SHORT).show();
        finish();
    }

	@Override
	public void onBackPressed() {
    	// Back hides the whole task instead of finishing, so this screen and its scheduled call
    	// stay; onStop halts the countdown until onResume restarts it.
    	moveTaskToBack(true);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed here as well, so it only sends the task back; other keys keep their
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	moveTaskToBack(true);
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/***** Get server house ad and set to in-app if fails *****/
	class checkServerAdExists extends AsyncTask<String, Void, String> {
		
		String fileExists = "";

		/**
		 * Runs off the main thread. A HEAD request checks that the server page exists without
		 * downloading it. setFollowRedirects is static and turns redirects off for every
		 * HttpURLConnection in the process, so a redirect counts as failure. Only HTTP 200 yields
		 * "fileExists"; any other code or an exception yields "fileNotFound".
		 */
		protected String doInBackground(String... args) {
			try {

				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection con = (HttpURLConnection) new URL(
						Custom_Ad_HTML_URL).openConnection();
				con.setRequestMethod("HEAD");
				con.setRequestProperty("Accept-Encoding", "");
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    		  Log.i("AdNetworks", "Server House Ad Ready!");
					fileExists = "fileExists";
				}
				else{
		    		  Log.i("AdNetworks", "Server House Ad Failed!");
					fileExists = "fileNotFound";
				}
			} catch (Exception e) {
				e.printStackTrace();
	    		  Log.i("AdNetworks", "Server House Ad Failed:"+e);
				fileExists = "fileNotFound";
			}
			return fileExists;
		}

	    protected void onPreExecute() {
	    }

	    protected void onProgressUpdate(Void... progress) {
	    }

	    /**
	     * Runs on the main thread, so it may touch views. A found page is loaded into a new bottom
	     * web view only when none is showing yet, so reruns of the house path don't stack views;
	     * otherwise the bundled in-app house image is shown instead.
	     */
	    protected void onPostExecute(String result) {
	    	if(result=="fileExists"){
		    	if(custom_ad_loaded==false){
		        	  Log.i("AdNetworks", "Server House Ad Not Loaded...Loading Now...");
				    RelativeLayout v1 = findViewById(R.id.v1);
				    houseAdWebView = new WebView(FakeCallPending.this);
				    RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
				            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				    adViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    adViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				    v1.addView(houseAdWebView, adViewLayoutParams);
				    houseAdWebView.getSettings().setJavaScriptEnabled(true);
				    houseAdWebView.setBackgroundColor(Color.TRANSPARENT);
				    houseAdWebView.loadUrl(Custom_Ad_HTML_URL);
				    custom_ad_loaded=true;
		
		        	  Log.i("AdNetworks", "Server House Ad Loaded!");
				}
	    	}
	    	else{
	        	  Log.i("AdNetworks", "Server House Ad ERROR!");
	      		houseAd.setVisibility(View.VISIBLE); // Turn in-app house ads on
	        	  Log.i("AdNetworks", "Backup to in-app House Ads!");
	    		  
	    	}
	    }
	}
	
}
