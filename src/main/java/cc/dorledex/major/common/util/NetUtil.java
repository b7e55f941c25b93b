/*
 * Two independent connectivity checks. isNetworkAvailable asks the Android ConnectivityManager
 * whether an active network exists. canReachInternet runs ping against a fixed public host as a
 * child process and reports whether it exits with status 0. The ping blocks the calling thread
 * until it ends, up to about ten seconds, so it should not run on the main thread.
 */
package cc.dorledex.major.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class NetUtil {
    // 判断网络是否可用
    public static boolean isNetworkAvailable(Context context) {
        // An active network that reports isAvailable counts as available even without a working
        // route out; canReachInternet tests that separately.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            return true;
        }
        Logger.logVerbose("NetUtil", "没有可用网络");
        return false;
    }

    /**
     * 判断是否真正可以连接上互联网
     */
    public static final boolean canReachInternet(){

        String result = null;
        Process p = null;
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;
        StringBuffer contentBuffer = null;
        String hostStr = "www.baidu.com";
        // -c 2 sends two echo requests and -w 10 caps the whole run at ten seconds. ping exits 0
        // when at least one reply arrives.
        String cmdStr = "ping -c 2 -w 10 " + hostStr;
        boolean reachable = false;

        try {
            p = Runtime.getRuntime().exec(cmdStr);
            inputStream = p.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            contentBuffer = new StringBuffer();
            String s = "";
            // All output is drained before waitFor, because a child whose output pipe fills up can
            // block and never exit.
            while ((s = bufferedReader.readLine()) != null) {
                contentBuffer.append(s);
            }

            Logger.logVerbose("TTT", "result content : " + contentBuffer.toString());

            // ping的状态
            int status = p.waitFor();
            // Only exit status 0 counts as reachable. A timeout, an unresolved host, or an
            // IOException starting ping all leave the result false.
            if (status == 0) {
                reachable = true;
                result = "successful~";
            } else {
                result = "failed~ cannot reach the IP address";
            }
        } catch (IOException e) {
            result = "failed~ IOException";
        } catch (InterruptedException e) {
            result = "failed~ InterruptedException";
        } finally {
            Logger.logVerbose("TTT", "result = " + result);
            // Cleanup errors are ignored so they cannot change the returned result.
            try {
                if(bufferedReader!=null) {
                    bufferedReader.close();
                }
                if(inputStream!=null) {
                    inputStream.close();
                }
                // destroy also closes the process's other streams
                if(p!=null) {
                    p.destroy();
                }
            } catch (Exception e) {
            }
        }
        return reachable;
    }
}
