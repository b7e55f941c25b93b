/*
 * Shows an externally supplied payment approval page in a WebView and turns its outcome into app
 * navigation. onCreate binds the views, configures the WebView with HtmlSourceBridge registered as
 * local_obj, then loadIntentData reads a title, a 'from' tag and a PayData carrying approval,
 * return and cancel URLs. The page is loaded and the clients are attached only when the title and
 * all three URLs are non-empty. Reaching the cancel URL toasts and closes. Finishing the return
 * URL injects script that passes the page HTML to showSource, which cuts a JSON status out of it,
 * toasts the result and, for a 'goods' caller, reopens the order list.
 */
package cc.dorledex.major.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ToastUtil;
import cc.dorledex.major.entity.PayData;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.ui.shop.OrderListAty;

/**
 * PayPal信用卡支付,webView加载页面
 */
public class PayPalCreditWebActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout backLayout;
    private TextView titleView;

    /**
     * The three URLs stay null unless PayData supplied all of them; the WebView clients match page
     * URLs against them with contains, so any URL that merely includes one also matches.
     */
    private String approvalUrl;
    private String returnUrl;
    private String cancelUrl;

    /**
     * Caller tag from the 'from' extra: 'goods' routes to the order list after a cancel or a
     * parsed result, and 'vip' triggers a data refresh after success.
     */
    private String from;

    private final static String TAG = PayPalCreditWebActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal_credit_web);
        findViews();
        setListeners();
        initWebView();
        loadIntentData();
    }

    private void findViews() {
        titleView = findViewById(R.id.actionbar_title);
        backLayout = findViewById(R.id.actionbar_back_btn);
        progressBar = findViewById(R.id.pay_pal_credit_activity_pb);
        webView = findViewById(R.id.pay_pal_credit_activity_wb);
    }

    private void setListeners() {
        backLayout.setOnClickListener(this);
    }

    /**
     * Runs before any URL loads; JavaScript must be enabled for the script that onPageFinished
     * injects, and the bridge name local_obj must match the name used in that script.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // 和js交互是否允许
        webView.getSettings().setJavaScriptEnabled(true);
        // 设置编码格式
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        //js交互
        webView.addJavascriptInterface(new HtmlSourceBridge(), "local_obj");
        // 设置缓存模式
        if (!TextUtils.isEmpty(DeviceUtil.getNetworkType())) {
            // A non-empty network type is read as a connection being present, so pages load
            // normally; otherwise cached copies are preferred over the network.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // 开启DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        // 开启application Cache功能
        webView.getSettings().setAppCacheEnabled(true);
        /**
         * 设置当内容包含多窗口时（若HTML里面的window.open属性为新窗口时）的处理方法
         * setSupportMultipleWindows (true);
         * 设置让JavaScript有权限打开新窗口
         */
        webView.getSettings().setSupportMultipleWindows(true);
        // 设置webView渲染等级
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }

    /**
     * 加载需要在当前activity中显示的网页(title和url由外部传入)
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (null != intent) {
            // 获取 title
            String title = intent.getStringExtra("web_title");
            //获取 页面是由哪里跳转的
            from = intent.getStringExtra("from");
            // 获取 url
            PayData payData = (PayData) intent.getSerializableExtra("web_url");
            // All three URLs must be non-empty before any is stored; a partial PayData leaves
            // approvalUrl null, and the check below then stops the page from loading.
            if (payData != null && !TextUtils.isEmpty(payData.getApprovalUrl())
                    && !TextUtils.isEmpty(payData.getReturnUrl())
                    && !TextUtils.isEmpty(payData.getCancelUrl())) {
                // 付款页面的url
                approvalUrl = payData.getApprovalUrl();
                //PayPal信用卡返回页面的url
                returnUrl = payData.getReturnUrl();
                //PayPal信用卡取消支付返回页面url
                cancelUrl = payData.getCancelUrl();
            }

            // When the title or approval URL is missing, nothing loads and no clients are
            // attached; the screen stays empty while its back button still works.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(approvalUrl)) {
                /*把title显示出来*/
                Logger.logWarning(TAG, TAG + " 加载的title === " + title);
                Logger.logWarning(TAG, TAG + " 加载的 \napprovalUrl === " + approvalUrl
                        + "\nreturnUrl === " + returnUrl + "\ncancelUrl === " + cancelUrl);
                titleView.setText(title);
                /*获取并设置需要显示的url*/
                webView.loadUrl(approvalUrl);
                //加载新的网页
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // At 100 the bar is hidden; any lower value shows it again, so a later
                        // navigation redisplays progress. Example: 40 makes the bar visible and
                        // sets it to 40.
                        if (newProgress == 100) {
                            // 网页加载完成
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            // 加载中
                            if (View.INVISIBLE == progressBar.getVisibility()) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            progressBar.setProgress(newProgress);
                        }
                        super.onProgressChanged(view, newProgress);
                    }
                });
                //在同一程序中打开网页
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view, String url) {
                        // Every navigation is loaded into this same WebView and reported as
                        // handled, so redirects to the return or cancel URL still reach
                        // onPageStarted and onPageFinished below.
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onReceivedSslError(
                            WebView view,
                            SslErrorHandler handler, SslError error) {
                        // Any certificate error cancels that load, so the page is not shown.
                        handler.cancel();
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        Logger.logWarning(TAG, "onPageStarted url === " + url);
                        super.onPageStarted(view, url, favicon);
                        // cancelUrl is non-null here because the clients are attached only after
                        // all three URLs were stored; the check runs at page start, before the
                        // cancel page renders.
                        if (url.contains(cancelUrl)) {
                            //从商品模块过来的,取消支付后回到订单页面
                            if (from != null && from.equals("goods")) {
                                // Only a 'goods' caller is sent to the order list; any other
                                // caller just returns to the previous screen after the toast.
                                Intent orderListAty = new Intent(PayPalCreditWebActivity.this, OrderListAty.class);
                                startActivity(orderListAty);
                            }
                            ToastUtil.show(PayPalCreditWebActivity.this, getString(R.string.pay_pal_credit_pay_cancel));
                            finish();
                        }
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // When a page whose URL contains returnUrl finishes, the injected script
                        // wraps the html element's inner markup in html tags and hands it, with
                        // the URL, to showSource through local_obj.
                        Logger.logWarning(TAG, "onPageFinished === " + url);
                        // 如果url == return url 就去截取页面上的json
                        if (url.contains(returnUrl)) {
                            //获取到html页面回调showSource()方法
                            view.loadUrl("javascript:window.local_obj.showSource('<html>'" +
                                    " +document.getElementsByTagName('html')[0].innerHTML+'</html>','" + url + "');");
                        }
                        super.onPageFinished(view, url);
                    }
                });
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    private final class HtmlSourceBridge {
        @JavascriptInterface
        public void showSource(String html, String url) {
            // showSource acts only when both strings are non-empty and the reported URL contains
            // returnUrl, the same condition under which onPageFinished injects the call.
            Logger.logWarning(TAG, "获取到的网页 === " + "\n" + html + "\n url === " + url);
            // 如果html 和 url 都不是空
            if (!TextUtils.isEmpty(html) && !TextUtils.isEmpty(url)
                    // 并且 url == return url 就去截取页面上的json
                    && url.contains(returnUrl)) {
                // 如果返回内容中包含 Error report 表示没有返回正确json值
                if (html.contains("Error report")) {
                    // Markup containing 'Error report' is treated as a server error page: a
                    // generic server-failure toast, then close without opening the order list.
                    ToastUtil.show(PayPalCreditWebActivity.this, getString(R.string.common_bad_server));
                    finish();
                } else {
                    // 截取网页中的json
                    String subStr = html.substring(html.indexOf("{"), html.indexOf("}")+1);
                    // The cut runs from the first '{' through the first '}' in the markup, so only
                    // a flat object is captured; e.g. '<body>{"status":1}</body>' gives
                    // '{"status":1}'.
                    Logger.logWarning(TAG, "截取到的json === " + subStr);
                    // 获取到json
                    ServiceData data = JsonUtils.fromJsonSafe(subStr, ServiceData.class);
                    // A parse that yields null leaves the activity open with no toast.
                    if (data != null) {
                        int status = data.getStatus();
                        // A status of 0 or less is a failure whose number is formatted into the
                        // message, e.g. -2 shows the failure text with '-2'; 1 is success; above 1
                        // gives no toast but still reaches the navigation below.
                        if (status <= 0) {
                            ToastUtil.show(PayPalCreditWebActivity.this,
                                    String.format(getString(R.string.pay_pal_credit_pay_failed), String.valueOf(status)));
                        } else if (status == 1) {
                            ToastUtil.show(PayPalCreditWebActivity.this,
                                    getString(R.string.pay_pal_credit_pay_success));
                            // A paid VIP order has added days on the server: the user is refreshed.
                            if (TextUtils.equals(from, "vip")) {
                                new ServerApi().refreshData(getApplicationContext(), null);
                            }
                        }
                        // 订单页面刷新
                        Logger.logVerbose(TAG, "跳转的页面是 === " + from);
                        // Every parsed result, success or not, sends a 'goods' caller to the order
                        // list with from set to 'pay', then the activity closes.
                        if (TextUtils.equals(from, "goods")) {
                            Intent orderListAty = new Intent(PayPalCreditWebActivity.this, OrderListAty.class);
                            orderListAty.putExtra("from", "pay");
                            startActivity(orderListAty);
                        }
                        finish();
                    }
                }
            }
        }
    }
}
