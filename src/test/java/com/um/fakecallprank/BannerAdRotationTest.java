/*
 * Checks FakeCallPending's banner rotation: which network whichAdNetwork picks, which view shows,
 * and how a failed or silent network drops whichAdNetwork back to 0. Every activity comes from
 * open, which ignores all three networks so that only the house ad is left. The house ad server is
 * either the unreachable URL or a local HttpServer. rotate then clears one ignore flag and reruns
 * the pick. In these tests, 1 shows adView2, 2 adds a WebView to v1, 3 shows startAppBanner2, and
 * 0 is the house ad.
 */
package com.um.fakecallprank;

import static com.um.fakecallprank.FakeCallPendingTest.UNREACHABLE;
import static com.um.fakecallprank.FakeCallPendingTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BannerAdRotationTest
{
	/**
	 * Gives null while no ad page has been added, so callers use it both to reach the page and as
	 * a "not loaded yet" signal.
	 */
	static WebView lastWebView(FakeCallPending pending)
	{
		RelativeLayout v1 = pending.findViewById(R.id.v1);
		View last = v1.getChildAt(v1.getChildCount() - 1);
		return last instanceof WebView ? (WebView) last : null;
	}

	// The house ad check runs on a real thread: wait for its answer on the main looper.
	static void awaitHouseAdCheck(FakeCallPending pending) throws InterruptedException
	{
		// Waits at most 200 * 25 ms = 5 s and stops early once the house image shows or a page is
		// added; a timeout is not a failure here, the caller's asserts catch it.
		for (int i = 0; i < 200 && pending.houseAd.getVisibility() != View.VISIBLE && lastWebView(pending) == null; i++)
		{
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	// Runs the rotation with two networks ignored, so that it picks the third.
	static FakeCallPending rotate(boolean ignore1, boolean ignore2, boolean ignore3)
	{
		// open has already run one rotation on the house ad; the flags are changed afterwards and
		// the pick is run again by hand.
		FakeCallPending pending = open(null, UNREACHABLE);
		pending.ignoreAdNetwork_1 = ignore1;
		pending.ignoreAdNetwork_2 = ignore2;
		pending.ignoreAdNetwork_3 = ignore3;
		pending.chooseAdNetworkAndShowAd();
		return pending;
	}

	@Test
	public void houseAdFallsBackToInAppImageAndRerunsTheRotationAfter25s() throws Exception
	{
		// With the server unreachable, the house ad check ends on the in-app image and no page is
		// added.
		FakeCallPending pending = open(null, UNREACHABLE);
		assertEquals(0, pending.whichAdNetwork);
		assertEquals(View.GONE, pending.findViewById(R.id.adView2).getVisibility());
		awaitHouseAdCheck(pending);
		assertEquals(View.VISIBLE, pending.houseAd.getVisibility());
		assertNull(lastWebView(pending));

		// Advances the paused main looper by 25 s of virtual time, which must run the next
		// rotation.
		ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
		assertNotEquals(0, pending.whichAdNetwork);
	}

	@Test
	public void houseAdShowsTheServerPageWhenItExists() throws Exception
	{
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path gets 200 with no body (length -1), which is all the house ad check needs.
		server.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad_js.html";
			FakeCallPending pending = open(null, url);
			awaitHouseAdCheck(pending);
			// The page is loaded from the same URL that was checked, and the in-app image stays
			// hidden.
			assertEquals(url, shadowOf(lastWebView(pending)).getLastLoadedUrl());
			assertTrue(pending.custom_ad_loaded);
			assertEquals(View.GONE, pending.houseAd.getVisibility());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void adMobFailureMovesOn()
	{
		// Networks 2 and 3 are ignored, so the pick is 1.
		FakeCallPending pending = rotate(false, true, true);
		assertEquals(1, pending.whichAdNetwork);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.adView2).getVisibility());
		ShadowLooper.idleMainLooper(); // the stand-in reports its failed load
		assertEquals(0, pending.whichAdNetwork);
		assertEquals(View.GONE, pending.findViewById(R.id.adView2).getVisibility());
	}

	@Test
	public void startAppWithNoAnswerMovesOnAfter8s()
	{
		// Only network 3 is left; its banner never answers, so after 7 s it is still chosen and at
		// 8 s the rotation gives up on it.
		FakeCallPending pending = rotate(true, true, false);
		assertEquals(3, pending.whichAdNetwork);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.startAppBanner2).getVisibility());
		// Together with the next idle, this brackets the give-up time between 7 and 8 s.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertEquals(3, pending.whichAdNetwork);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(0, pending.whichAdNetwork);
		assertEquals(View.GONE, pending.findViewById(R.id.startAppBanner2).getVisibility());
	}

	@Test
	public void leadboltAlertKeepsItsBannerOrMovesOn()
	{
		// Only network 2 is left, so its WebView is the last child of v1.
		FakeCallPending pending = rotate(true, false, true);
		assertEquals(2, pending.whichAdNetwork);
		WebView leadbolt = lastWebView(pending);
		// A JsResult with a no-op receiver, only so that onJsAlert has something to confirm.
		JsResult result = new JsResult(r -> { });

		// Shown first so that the effect of the "2" alert, hiding it, can be seen.
		pending.houseAd.setVisibility(View.VISIBLE);
		assertTrue(shadowOf(leadbolt).getWebChromeClient().onJsAlert(leadbolt, "", "2", result));
		assertEquals(View.GONE, pending.houseAd.getVisibility());
		assertEquals(2, pending.whichAdNetwork);

		// An alert of "1" from the same page drops back to 0.
		shadowOf(leadbolt).getWebChromeClient().onJsAlert(leadbolt, "", "1", result);
		assertEquals(0, pending.whichAdNetwork);
	}
}
