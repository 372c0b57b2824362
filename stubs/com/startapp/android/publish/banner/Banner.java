// Stand-in for the StartApp banner view (the SDK is not served here). It serves no ad and never
// reports to its listener, so the app's own timeout moves on to another network.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Banner extends View
{
	public Banner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void showBanner()
	{
		setVisibility(View.VISIBLE);
	}

	public void hideBanner()
	{
		setVisibility(View.GONE);
	}

	public void setBannerListener(BannerListener bannerListener)
	{
	}
}
