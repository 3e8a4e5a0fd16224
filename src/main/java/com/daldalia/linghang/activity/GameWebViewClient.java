/*
 * Controls navigation in the game web view. http and https links stay in the same view and carry
 * the previous URL as Referer. Other schemes are handed to another app, and any load error shows
 * the app's error page.
 */
package com.daldalia.linghang.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldalia.linghang.R;

import java.util.HashMap;
import java.util.Map;

class GameWebViewClient extends WebViewClient {

    /**
     * Starts as the game URL from resources, with its domain placeholder replaced by the web
     * domain. After each in-view load it holds the last URL loaded, so the next request sends it
     * as Referer.
     */
    String currentUrl;
    WebViewSetupRunnable setup;

    GameWebViewClient(WebViewSetupRunnable setup) {
        this.setup = setup;
        currentUrl = setup.mainFragment.getResources().getString(R.string.url_webgame).replace("web2_domainname", setup.appController.getWebDomain());
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Every reported resource error replaces the whole page with the error HTML, not only the
        // failed resource.
        view.loadDataWithBaseURL(null, setup.appController.getErrorPageHtml(), "text/html", "utf-8", null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Returning true after loadUrl stops the WebView from loading the URL a second time
            // without the Referer header.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", currentUrl);
                view.loadUrl(url, extraHeaders);
                currentUrl = url;
            } else {
                // Non-web schemes open through ACTION_VIEW. If no activity can handle the URI,
                // startActivity throws and the catch below returns false.
                Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                setup.mainFragment.startActivity(vi);
            }
            return true;
        } catch (Exception e) {
            // Returning false leaves the URL to the WebView's own handling.
            return false;
        }
    }
}
