/*
 * Opens a URL in a WebDialog as soon as it is constructed, forcing full size when asked or when
 * Device.isPhone() returns true.
 */
package com.smart.tools.webview;

import android.app.Activity;

import com.smart.tools.Device;

public class SmartWebView {

	private WebDialog dialog;

	public SmartWebView(Activity activity, String url) {
		this(activity, url, false);
	}

	public SmartWebView(Activity activity, String url, boolean forceFullSize) {
		forceFullSize = forceFullSize || Device.isPhone();
		dialog = new WebDialog(activity, forceFullSize);
		dialog.setUrl(url);
		show();
	}

	private void show() {
		dialog.show();
	}

	private void hide() {
		dialog.hide();
	}

}
