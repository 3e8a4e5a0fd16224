/*
 * Prepares the game web view and loads gameUrl. It sets JavaScript, DOM storage, wide viewport and
 * no caching, and makes the background transparent. It installs the navigation client, title
 * client and touch blocker, each holding this runnable to reach the fragment and app controller.
 */
package com.daldalia.linghang.activity;

import android.graphics.Color;
import android.webkit.WebSettings;

import com.daldalia.linghang.AppController;

class WebViewSetupRunnable implements Runnable {

    final MainFragment mainFragment;
    final AppController appController;

    WebViewSetupRunnable(MainFragment mainFragment, AppController appController) {
        this.mainFragment = mainFragment;
        this.appController = appController;
    }

    @Override
    public void run() {
        // WebView calls must come from the UI thread, so this runnable must run there.
        mainFragment.gameWebView.getSettings().setJavaScriptEnabled(true);
        mainFragment.gameWebView.getSettings().setUseWideViewPort(true);
        mainFragment.gameWebView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE fetches every page from the network instead of the cache.
        mainFragment.gameWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mainFragment.gameWebView.getSettings().setDomStorageEnabled(true);
        // GameWebViewClient reads resources from the fragment in its constructor, so the fragment
        // must be attached when this runs.
        mainFragment.gameWebView.setWebViewClient(new GameWebViewClient(this));
        mainFragment.gameWebView.setWebChromeClient(new GameWebChromeClient(this));
        mainFragment.gameWebView.setOnTouchListener(new GameTouchListener(this));
        mainFragment.gameWebView.setBackgroundColor(Color.TRANSPARENT);
        // The clients are set before the load, so title checks, errors and link handling already
        // apply to the first page.
        mainFragment.gameWebView.loadUrl(mainFragment.gameUrl);
        // Set as soon as loading starts, not when the page finishes, because loadUrl returns
        // before the page loads.
        mainFragment.gameLoaded = true;
    }
}
