/*
 * Stand-in for AgentWeb (not served): only the members that MainActivity and JsBridge call. The builder puts a
 * WebView into the given parent with the given clients and loads the URL; the main-frame error view shows when the
 * main frame fails to load and goes when a load succeeds; quickCallJs evaluates name('arg', ...) on the main thread.
 * getJsAccessEntrace(), getWebCreator() and getJsInterfaceHolder() all answer this object.
 */
package com.just.agentweb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * getJsAccessEntrace, getWebCreator and getJsInterfaceHolder return this same object here, where
 * AgentWeb hands back separate helper objects from them. The builder steps closeIndicator,
 * setSecurityType and setOpenOtherPageWays ignore their arguments. createAgentWeb and ready return
 * the same builder rather than AgentWeb's intermediate object, so calls typed against the real
 * classes may not compile against this stub.
 */
public class AgentWeb {
    public enum SecurityType { DEFAULT_CHECK }

    private final WebView webView;
    private final View errorView;
    private boolean mainFrameFailed;

    private AgentWeb(Builder builder) {
        webView = new WebView(builder.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ErrorViewClient(builder.webViewClient));
        webView.setWebChromeClient(builder.webChromeClient);
        FrameLayout frame = new FrameLayout(builder.activity);
        frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorView = builder.errorView;
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
            frame.addView(errorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        builder.parent.addView(frame, builder.layoutParams);
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public AgentWeb getJsAccessEntrace() {
        return this;
    }

    public AgentWeb getWebCreator() {
        return this;
    }

    public AgentWeb getJsInterfaceHolder() {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    public AgentWeb addJavaObject(String name, Object object) {
        webView.addJavascriptInterface(object, name);
        return this;
    }

    public void quickCallJs(String method, String... params) {
        StringBuilder js = new StringBuilder(method).append('(');
        for (int i = 0; i < params.length; i++) {
            js.append(i > 0 ? "," : "").append(params[i] == null ? "null" : "'" + params[i].replace("\\", "\\\\")
                    .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'");
        }
        js.append(')');
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(js.toString(), null);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> webView.evaluateJavascript(js.toString(), null));
        }
    }

    /** Shows the error view over the page for a failed main frame and hides it once a page loads. */
    private class ErrorViewClient extends WebViewClient {
        private final WebViewClient client;

        ErrorViewClient(WebViewClient client) {
            this.client = client == null ? new WebViewClient() : client;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mainFrameFailed = false;
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame() && errorView != null) {
                mainFrameFailed = true;
                errorView.setVisibility(View.VISIBLE);
            }
            client.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mainFrameFailed && errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            client.onPageFinished(view, url);
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;
        private View errorView;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder closeIndicator() {
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        public Builder setMainFrameErrorView(View errorView) {
            this.errorView = errorView;
            return this;
        }

        public Builder createAgentWeb() {
            return this;
        }

        public Builder ready() {
            return this;
        }

        public AgentWeb go(String url) {
            AgentWeb agentWeb = new AgentWeb(this);
            agentWeb.webView.loadUrl(url);
            return agentWeb;
        }
    }
}
