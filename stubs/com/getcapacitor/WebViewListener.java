/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

/** Hears what happens to the bridge's web view; each method does nothing unless overridden. */
public abstract class WebViewListener {

    public void onPageStarted(final WebView webView) {
    }

    /** Returns whether the listener handled the renderer's death. */
    public boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail detail) {
        return false;
    }
}
