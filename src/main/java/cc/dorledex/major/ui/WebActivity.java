/*
 * Shows a web page in a WebView, taking the URL and an optional title from the "web_url" and
 * "web_title" extras that start() puts on the Intent. onCreate finds the views, wires the back
 * button and configures the WebView. That configuration ends by calling loadPageFromIntent, which
 * records a screen-view event, loads the URL and installs the progress, navigation and download
 * callbacks. After each page finishes, injected script passes the page HTML to JsBridge, which
 * extracts the <title> text and posts it through the Handler so the title bar is set on the main
 * thread. A title from the Intent is kept, because page titles only fill an empty title bar.
 */
package cc.dorledex.major.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Web Activity
 */

public class WebActivity extends BaseActivity implements View.OnClickListener {


    private TextView titleView;
    private View backButton;
    private ProgressBar progressBar;
    private WebView webView;


    /**
     * The Handler is built during activity construction, so it uses the main looper, and message
     * 0x1001 from JsBridge updates the title bar there. A null obj is ignored, and returning true
     * marks every message as handled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                //来自webview h5 js 获取title
                case 0x1001:
                    if (msg.obj != null) {
                        titleView.setText(String.valueOf(msg.obj));
                    }
                    break;
            }
            return true;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // initViews must run first, because the two calls after it use webView, titleView and
        // backButton, which would still be null otherwise.
        initViews();
        bindListeners();
        configureWebSettings();
    }

    /**
     * Does nothing for a null context. Title and URL are passed as given and may be null, which
     * loadPageFromIntent tolerates.
     */
    public static void start(Context context, String title, String url) {
        if (context != null) {
            Intent jumpIntent = new Intent(context, WebActivity.class);
            jumpIntent.putExtra("web_title", title);
            jumpIntent.putExtra("web_url", url);
            context.startActivity(jumpIntent);
        }
    }

    private void initViews() {
        titleView = findViewById(R.id.actionbar_title);
        backButton = findViewById(R.id.actionbar_back_btn);
        progressBar = findViewById(R.id.web_activity_pb);
        webView = findViewById(R.id.web_activity_wb);
        // The title starts empty so that JsBridge can tell whether a title has been set yet.
        titleView.setText("");
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings() {
        /**
         * 设置是否启用JS,默认是false
         */
        webView.getSettings().setJavaScriptEnabled(true);
        // When DeviceUtil reports a non-empty network type, the normal cache rules apply.
        // Otherwise cached resources are used even when expired, and the network is used only when
        // nothing is cached.
        if (!TextUtils.isEmpty(DeviceUtil.getNetworkType())) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        // The page loads only after all the settings above are applied.
        loadPageFromIntent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
        }
    }


    /**
     * 根据intent传入的数据加载网页
     */
    private void loadPageFromIntent() {
        // With no Intent or an empty URL nothing is loaded, no callbacks are installed and the
        // title stays empty.
        Intent loadIntent = getIntent();
        if (null != loadIntent) {
            String title = loadIntent.getStringExtra("web_title");
            String pageUrl = loadIntent.getStringExtra("web_url");
            Logger.logError(logTag,"web  Url"+pageUrl+",title:"+title);
            if (!TextUtils.isEmpty(pageUrl)) {
                Logger.logWarning("WebActivity", "WebActivity 加载的title === " + title + " 加载的URL === " + pageUrl);
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
                Map<String, Object> eventProperties = new HashMap<>();
                // A null title is recorded as an empty string, while the URL is recorded as given.
                eventProperties.put("page_title", title == null ? "" : title);
                eventProperties.put("webpage_url", pageUrl);
                trackEvent("$AppViewScreen", eventProperties);
                webView.loadUrl(pageUrl);

                webView.getSettings().setJavaScriptEnabled(true);
                // The name "HtmlViewer" must match the window.HtmlViewer object the onPageFinished
                // script calls.
                webView.addJavascriptInterface(new JsBridge(), "HtmlViewer");
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // At 100 the bar is hidden. Any lower value makes it visible again, so it
                        // reappears on each new navigation.
                        if (newProgress == 100) {
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            if (View.INVISIBLE == progressBar.getVisibility()) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(newProgress);
                        }
                        super.onProgressChanged(view, newProgress);
                    }
                });

                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false for a null URL leaves the load to the WebView.
                            if (url == null) return false;
                            if (url.startsWith("https") || url.startsWith("http")) {
                                view.loadUrl(url);
                                return true;
                            } else {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                return true;
                    }

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                        // Every SSL error cancels the load, so a page with a certificate problem
                        // is not shown.
                        handler.cancel();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        /**
                         * 把页面的HTML交给JS接口，用于读取标题
                         */
                        webView.loadUrl("javascript:window.HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        super.onPageFinished(view, url);
                    }
                });

                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // Each download URL is handed to whatever app handles ACTION_VIEW for it,
                        // and nothing is downloaded inside the WebView.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy so it releases its resources while the
        // activity is still being torn down.
        webView.destroy();
        super.onDestroy();
    }


    /**
     * 截取两个字符串之间的字符串
     *
     * @param str           原始字符串
     * @param startStr      开始字符串
     * @param endStr        结束字符串
     * @param isContainSign 是否截取到的结果包含两边的字符串
     */
    public String extractBetween(String str, String startStr, String endStr, boolean isContainSign) {
        String result = "";
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(startStr) && !TextUtils.isEmpty(endStr)) {
            int startPosition = str.indexOf(startStr);
            int endPosition = str.indexOf(endStr, startPosition);
            if (isContainSign) {
                if ((startPosition >= 0) && ((startPosition + startStr.length()) < (endPosition + endStr.length()))) {
                    result = str.substring(startPosition, (endPosition + endStr.length()));
                }
            } else {
                if ((startPosition >= 0) && ((startPosition + startStr.length()) < endPosition)) {
                    result = str.substring((startPosition + startStr.length()), endPosition);
                }
            }
            return result;
        } else {
            return result;
        }
    }


    private class JsBridge {
        @JavascriptInterface
        public void showHTML(String html) {
            Logger.logError(logTag, "a:" + titleView.getText());
            // Page titles are only used while the title bar is empty, so an Intent title or an
            // earlier page title is never replaced.
            if (TextUtils.isEmpty(titleView.getText())) {
                if (!TextUtils.isEmpty(html)) {
                    String pageTitle = extractBetween(html, "<title>", "</title>", false);
                    Logger.logError(logTag, "c:" + pageTitle);
                    if (!TextUtils.isEmpty(pageTitle)) {
                        Logger.logError(logTag, "设置title");
                        Message message = handler.obtainMessage();
                        // 0x1001 must match the case in the Handler callback, or the message is
                        // dropped unhandled.
                        message.what = 0x1001;
                        message.obj = pageTitle;
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

}
