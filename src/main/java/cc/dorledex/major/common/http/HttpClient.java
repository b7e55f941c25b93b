/*
 * Sends JSON POST and plain GET requests through one shared OkHttpClient with 15-second timeouts,
 * redirects turned off and a trust manager that checks the leaf certificate's dates before passing
 * the chain to the system default. The POST methods serialize the params map to JSON and run it
 * through Utils.encrypt, then decrypt a 200 response the same way. The flag passed to both is
 * whether the URL contains "?gzip", and the crypt mode is 1 unless the Raw variant is given
 * another. postJsonRaw returns a bare string, while postMessageRaw and getMessage wrap the status
 * and text in a RepMsg. postWithStats times postMessageRaw and reports the outcome to analytics.
 */
package cc.dorledex.major.common.http;

import android.content.Context;
import android.text.TextUtils;

import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.RepMsg;

import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Fixed User-Agent sent on every request in place of OkHttp's default one.
     */
    private final String userAgent;
    private MediaType jsonType;
    /**
     * Built once in the constructor and shared by every request this instance sends.
     */
    private OkHttpClient client = null;


    public HttpClient() {
        userAgent = "Mozilla/5.0 (Linux; U; Android 4.1.1; ja-jp; T-01D Build/F0001) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

        jsonType = MediaType.parse("application/json; charset=utf-8");

        try {
            // 系统默认的证书校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Takes the first trust manager from the default factory as the system's X509 checker
            // that the custom manager hands off to.
            final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            TrustManager[] trustManagers = new TrustManager[1];
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                // An empty chain or authType throws IllegalArgumentException instead of
                // CertificateException. Otherwise the leaf's validity dates are checked first,
                // then the system trust manager runs. Any failure is rethrown as a
                // CertificateException with a fixed message and no cause.
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    if (chain == null || chain.length == 0)
                        throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
                    if (authType == null || authType.length() == 0)
                        throw new IllegalArgumentException("parameter\u00a0is\u00a0not\u00a0used");
                    try {
                        chain[0].checkValidity();
                        systemTrustManager.checkServerTrusted(chain, authType);
                    } catch (Exception e) {
                        throw new CertificateException("Certificate\u00a0not\u00a0valid\u00a0or\u00a0trusted.");
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }
            };
            trustManagers[0] = tm;
            // The context gets only the custom trust manager, so every TLS connection this client
            // opens goes through checkServerTrusted above.
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory);

            // With redirects disabled, a 3xx reply is returned as is: postJsonRaw gives "" and the
            // RepMsg methods record the 3xx code as the state.
            client = builder.retryOnConnectionFailure(true)
                    .followSslRedirects(false)
                    .followRedirects(false)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();

        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so the constructor fails instead of leaving
            // client null.
            throw new RuntimeException(e);
        }
    }

    /**
     * 以指定的URL发送 post 请求
     *
     * @return "" 如果http返回的statusCode不是200
     */
    public String postJson(String url, Map<String, Object> params){
        return postJsonRaw(url, params, 1);
    }

    /**
     * 以指定的URL和加密方式发送 post 请求
     *
     * @return "" 如果http返回的statusCode不是200
     */
    public String postJsonRaw(String url, Map<String, Object> params, int cryptmode){
        // Stays null for a missing or non-http URL or an exception, becomes "" for a non-200
        // status and holds the decrypted body only on 200.
        String res = null;
        try {
            Logger.logError(TAG, "url = " + url);
            // 参数值含密码、验证码、token，只记参数名
            Logger.logError(TAG, "sendDataPost params==" + (params == null ? null : params.keySet()));

            // The prefix test accepts both http and https URLs.
            if (url == null || !url.startsWith("http")) {
                return res;
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent",userAgent)
                    .addHeader("Connection", "close").url(url);

            // With null params no body is attached, and the builder's default method GET is sent
            // instead of a POST.
            if(null != params ){
                String postStr = JsonUtils.mapToJsonComplexKeys(params);
                postStr = Utils.encrypt(postStr, url.contains("?gzip"), cryptmode);
                requestBuilder = requestBuilder.post(RequestBody.create(jsonType, postStr));
            }
            Request request = requestBuilder.build();
            // Synchronous call that blocks the calling thread for up to the connect, write and
            // read timeouts.
            Response response = client.newCall(request).execute();
            if (response != null) {
                int statusCode = response.code();
                Logger.logError(TAG, "statusCode: " + statusCode);
                if (statusCode != 200) {
                    response.close();
                    res = "";
                } else {
                    // The body can only be read once, and it is logged in full before decryption.
                    String data = response.body().string();
                    Logger.logError(TAG, "response data:" + data);
                    response.close();
                    res = Utils.decrypt(data, url.contains("?gzip"), cryptmode);
                }
            }

        } catch (Exception ex) {
            Logger.logError(TAG, "Exception = " + ex.toString());
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * 上报数据
     */
    public RepMsg postMessage(String url, Map<String, Object> params) {
        return postMessageRaw(url, params, 1);
    }


    /**
     * Like postJsonRaw, but returns a RepMsg whose state is the HTTP code and whose strA holds the
     * decrypted 200 body or the exception message.
     */
    public RepMsg postMessageRaw(String url, Map<String, Object> params, int cryptmode) {
        RepMsg res = new RepMsg();
        try {
            Logger.logError(TAG, "url = " + url);
            // 参数值含密码、验证码、token，只记参数名
            Logger.logError(TAG, "sendDataPost params==" + (params == null ? null : params.keySet()));

            if (url == null || !url.startsWith("http")) {
                // Returns null, not a RepMsg, for a missing or non-http URL, so callers must check
                // for null.
                return null;
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent",userAgent)
                    .addHeader("Connection", "close").url(url);
            if(null != params ){
                String postStr = JsonUtils.mapToJsonComplexKeys(params);
                postStr = Utils.encrypt(postStr, url.contains("?gzip"), cryptmode);
                requestBuilder = requestBuilder.post(RequestBody.create(jsonType, postStr));
            }
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            if (response != null) {
                int statusCode = response.code();
                Logger.logError(TAG, "statusCode: " + statusCode);
                // The state is recorded for every status, but strA is only filled on 200.
                res.setState(statusCode);
                if (statusCode != 200) {
                    response.close();
                } else {
                    String data = response.body().string();
                    response.close();
                    res.setStrA(Utils.decrypt(data, url.contains("?gzip"), cryptmode));
                }
            }

        } catch (Exception ex) {
            Logger.logError(TAG, "Exception = " + ex.toString());
            ex.printStackTrace();
            // 4097 marks an exception instead of an HTTP status; strA holds the exception message,
            // or "未知异常" (unknown error) when there is none.
            res.setState(4097);
            if (!TextUtils.isEmpty(ex.getMessage())) {
                Logger.logError(TAG, "sendDataGetC err:" + ex.getMessage());
                res.setStrA(ex.getMessage());
            } else {
                res.setStrA("未知异常");
            }
        }

        return res;
    }


    /**
     * Get来获得数据
     */
    public RepMsg getMessage(String url) {
        // Plain GET: the response text is stored as is, with no decryption, and the finally block
        // closes the response on every path.
        RepMsg res = new RepMsg();
        Response response = null;
        try {
            Logger.logError(TAG, "get url = " + url);

            if (url == null || !url.startsWith("http")) {
                return null;
            }

            Request request = new Request.Builder().url(url).
                    addHeader("User-Agent",userAgent)
                    .addHeader("Connection", "close").build();
            response = client.newCall(request).execute();
            if (response != null) {
                int statusCode = response.code();
                res.setState(statusCode);
                Logger.logError(TAG, "http resp code = " + statusCode);
                if (statusCode == 200) {
                    String data = response.body().string();
                    res.setStrA(data);
                }
            }

        } catch (Exception ex) {
            // Same 4097 convention as postMessageRaw, but without printing the stack trace.
            res.setState(4097);
            if (!TextUtils.isEmpty(ex.getMessage())) {
                Logger.logError(TAG, "sendDataGetC err:" + ex.getMessage());
                res.setStrA(ex.getMessage());
            } else {
                res.setStrA("未知异常");
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }

        return res;
    }

    /**
     * 发送 post 请求并发送统计信息
     */
    public RepMsg postWithStats(Context context, String url, Map<String, Object> params, String apiName) {
        //1. 记录时间
        final long startTime = System.currentTimeMillis();

        //2. 发送请求
        RepMsg res = postMessageRaw(url, params, 1);

        //3. 记录时间
        final long endTime = System.currentTimeMillis();
        // Wall time around postMessageRaw, so it includes serialization, encryption, the network
        // round trip and decryption.
        final long totalTime = endTime - startTime;

        //4. 发送数据统计
        String result = "";
        // 200 maps to "Success" and any other positive state to its number, so a 404 gives "404"
        // and an exception gives "4097". The strA text is only used when the state is zero or
        // below.
        if (res.getState() == HttpURLConnection.HTTP_OK) {
            result = "Success";
        } else if (res.getState() > 0) {
            result = String.valueOf(res.getState());
        } else if (!TextUtils.isEmpty(res.getStrA())) {
            result = res.getStrA();
        }

        // The three properties sent with each ApiRequest event are the caller's api name, the
        // elapsed milliseconds and the result string.
        Map<String, Object> props = new HashMap<>(3);
        props.put("api_name", apiName);
        props.put("total_time", totalTime);
        props.put("result", result);

        AnalyticsUtil.trackEvent(context, "ApiRequest", props);
        return res;
    }
}
