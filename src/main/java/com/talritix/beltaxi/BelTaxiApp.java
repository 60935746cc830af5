/*
 * Sets BaseApp's static mode, SMS display name and server address when the class loads, and
 * supplies a feedback page address.
 */
package com.talritix.beltaxi;

import com.talritix.xtaxi.base.BaseApp;

public class BelTaxiApp extends BaseApp
{
	static
	{
		APP_MODE = Mode.BEL;
		SMS_DISPLAY_ADDRESS = "CityCab";
		SERVER_URL = "http://citycab.example";
	}

	@Override
	protected String getUserVoiceUrl()
	{
		return "https://feedback.citycab.example/";
	}
}
