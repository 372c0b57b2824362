// Stand-in for Google Mobile Ads' AdRequest (the real SDK is not served here): it carries nothing,
// as the stand-in AdView serves no ad.
package com.google.android.gms.ads;

public class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder
	{
		/**
		 * Ignores the id, unlike the real builder, which marks that device for test ads.
		 */
		public Builder addTestDevice(String deviceId)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
