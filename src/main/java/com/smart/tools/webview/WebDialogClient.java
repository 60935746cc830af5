package com.smart.tools.webview;

import android.webkit.WebViewClient;

/**
 * The WebViewClient of WebDialog: being set at all keeps followed links inside the dialog's
 * WebView; WebDialog overrides the page events to update its title, footer and nav buttons.
 */
public class WebDialogClient extends WebViewClient {
}
