/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Joins the page in the web view to the native plug-ins. */
public class Bridge {

    private static final String PAGE_URL = "https://localhost/";

    private final Activity activity;
    private final WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Plugin> plugins = new TreeMap<>();
    private final List<WebViewListener> webViewListeners = new CopyOnWriteArrayList<>();

    /** Creates the web view and the plug-ins, loads each plug-in, then the page. */
    Bridge(final Activity activity, final List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                for (final var listener : webViewListeners) {
                    listener.onPageStarted(view);
                }
            }

            @Override
            public boolean onRenderProcessGone(final WebView view,
                                               final RenderProcessGoneDetail detail) {
                var handled = false;
                for (final var listener : webViewListeners) {
                    handled |= listener.onRenderProcessGone(view, detail);
                }
                return handled;
            }
        });
        for (final var pluginClass : pluginClasses) {
            try {
                final var plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException("Plug-in " + pluginClass + " can't be created.", e);
            }
        }
        plugins.values().forEach(Plugin::load);
        webView.loadUrl(PAGE_URL);
    }

    Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(final WebViewListener listener) {
        webViewListeners.add(listener);
    }

    public void removeWebViewListener(final WebViewListener listener) {
        webViewListeners.remove(listener);
    }

    public void executeOnMainThread(final Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** The names of the loaded plug-ins. */
    public Set<String> getPluginNames() {
        return plugins.keySet();
    }

    /**
     * The page's side: calls a loaded plug-in's method with data and returns the call, to be read
     * once the plug-in answered it.
     */
    public PluginCall callPluginMethod(final String pluginName, final String methodName,
                                       final JSObject data) {
        final var call = new PluginCall(data);
        final var plugin = plugins.get(pluginName);
        try {
            final var method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(methodName + " is no plug-in method.");
            }
            // This stub invokes the method at once on the calling thread, while Capacitor's bridge
            // posts plug-in calls to its own plug-in handler thread.
            method.invoke(plugin, call);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed.", e);
        }
        return call;
    }

    void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
    }
}
