// Stand-in for Google Mobile Ads' AdView (the real SDK is not served here). It serves no ad:
// like the real view with no network, every loadAd is answered on the main looper with a failed load.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (adListener != null)
				{
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
				}
			}
		});
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	/**
	 * Does nothing here; the real AdView pauses its ad refreshing.
	 */
	public void pause()
	{
	}
}
