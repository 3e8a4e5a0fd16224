/*
 * Checks the title of each page the game web view loads. Any page whose title is neither of the
 * two expected values is replaced with the error page HTML from the app controller.
 */
package com.daldalia.linghang.activity;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class GameWebChromeClient extends WebChromeClient {

    final WebViewSetupRunnable setup;

    GameWebChromeClient(WebViewSetupRunnable setup) {
        this.setup = setup;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Alerts keep the default WebChromeClient handling.
        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (!title.equals("webgame") && !title.equals("lh")) {
            // The error HTML is loaded with a null base URL, so the error page itself cannot
            // resolve relative links back to the game site.
            view.loadDataWithBaseURL(null, setup.appController.getErrorPageHtml(), "text/html", "utf-8", null);
        }
    }
}
