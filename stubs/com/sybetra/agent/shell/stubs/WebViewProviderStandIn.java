// Stand-in for the WebView provider (the browser engine behind android.webkit.WebView), which
// can't be had under Robolectric. Robolectric shadows, loaded by every Robolectric run of the app
// through src/test/resources/robolectric.properties: androidx.webkit sees the message listener and
// document-start script features, the scripts and listeners are recorded with their origin rules,
// a caller posts a message into a named listener as a page of a given origin and frame would, a
// page that has finished loading reports progress 100, and a file chooser's result is read. It
// runs no JavaScript.
package com.sybetra.agent.shell.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewProviderStandIn {
    private WebViewProviderStandIn() {}

    /** A document-start script and the origins it is injected into. */
    public static final class Script {
        public final String code;
        public final Set<String> rules;

        Script(String code, Set<String> rules) {
            this.code = code;
            this.rules = rules;
        }
    }

    private static final class Listener {
        final Set<String> rules;
        final WebViewCompat.WebMessageListener listener;

        Listener(Set<String> rules, WebViewCompat.WebMessageListener listener) {
            this.rules = rules;
            this.listener = listener;
        }
    }

    private static final Map<WebView, List<Script>> scripts = new HashMap<>();
    private static final Map<WebView, Map<String, Listener>> listeners = new HashMap<>();

    public static List<Script> scripts(WebView view) {
        return scripts.getOrDefault(view, new ArrayList<>());
    }

    private static Listener listener(WebView view, String name) {
        return listeners.getOrDefault(view, new HashMap<>()).get(name);
    }

    /** The origin rules of the listener registered under name, or null. */
    public static Set<String> listenerRules(WebView view, String name) {
        Listener l = listener(view, name);
        return l == null ? null : l.rules;
    }

    /**
     * Posts data into the listener named name as a page of origin in the main frame or a
     * subframe. As in the browser, only a page whose origin the rules allow has the listener's
     * object: false when there is none to post to.
     */
    public static boolean post(WebView view, String name, String data, String origin, boolean mainFrame) {
        Listener l = listener(view, name);
        if (l == null || !(l.rules.contains("*") || l.rules.contains(origin))) return false;
        l.listener.onPostMessage(view, new WebMessageCompat(data), Uri.parse(origin), mainFrame,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String message) {}
                @Override public void postMessage(byte[] message) {}
            });
        return true;
    }

    @Implements(WebViewFeature.class)
    public static final class Feature {
        /** False plays an old WebView that has neither feature; the caller sets it back. */
        public static boolean supported = true;

        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return supported && (WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
                || WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature));
        }
    }

    @Implements(WebViewCompat.class)
    public static final class Compat {
        @Implementation
        protected static void addWebMessageListener(WebView view, String name, Set<String> rules,
                WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(view, v -> new HashMap<>()).put(name, new Listener(rules, listener));
        }

        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView view, String code, Set<String> rules) {
            Script script = new Script(code, rules);
            scripts.computeIfAbsent(view, v -> new ArrayList<>()).add(script);
            return () -> scripts.get(view).remove(script);
        }
    }

    /** The provider's reading of a file chooser's result: the picked URIs, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static final class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
            return new Uri[] {data.getData()};
        }
    }

    /** Robolectric's WebView, whose page finishes loading when the caller says so, and which keeps the scripts evaluated. */
    @Implements(WebView.class)
    public static class View extends ShadowWebView {
        @RealObject private WebView real;
        private boolean finished;
        private final List<String> evaluated = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            finished = false;
            super.loadUrl(url);
        }

        /** The current page has finished loading: progress 100, and the client hears it. */
        public void finishLoading() {
            finished = true;
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, getUrl());
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }

        /** Every script evaluated in this WebView, in order. */
        public List<String> evaluated() {
            return evaluated;
        }

        @Implementation
        protected int getProgress() {
            return finished ? 100 : 0;
        }
    }
}
