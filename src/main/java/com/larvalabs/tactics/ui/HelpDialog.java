/*
 * Shows a help page from the app's assets in a full-screen dialog, with an indeterminate spinner
 * in place until loading ends. The WebView is built and starts loading in the constructor but is
 * not shown at first. When its client reports the page finished, the spinner is removed, and the
 * WebView takes its place and gets focus.
 */
package com.larvalabs.tactics.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.larvalabs.sidekick.Util;

public class HelpDialog extends Dialog {
	
	WebView webview;

    public HelpDialog(Context context, String title, String htmlfile) {
        super(context);
        // Window features must be requested before setContentView below, so they are set here in
        // the constructor rather than later.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTitle(title);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        ProgressBar progBar = new ProgressBar(context);
        progBar.setIndeterminate(true);
        progBar.setPadding(10, 10, 10, 10);
        layout.addView(progBar);
        setContentView(layout);

        webview = new WebView(context);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Util.debug("Page finished loading");
                // Clearing first means a repeated finished-page callback re-adds the WebView
                // instead of adding it while it already has a parent.
                layout.removeAllViews();
                layout.addView(webview);
                webview.setVisibility(WebView.VISIBLE);
                webview.bringToFront();
                webview.requestFocus();
            }

        });
        loadHtmlFromAssets(htmlfile);
    }

    public void loadHtmlFromAssets(String file) {
		webview.loadUrl("file:///android_asset/" + file);
	}



}
