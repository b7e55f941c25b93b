/*
 * Loads the native library invpn-jni once, when the class is first initialized, and exposes native
 * methods through a shared instance created on first request. The Java side holds no state, and
 * all results come from native code.
 */
package cc.dorledex.major.jni;

import android.content.Context;

public class JNI {
    static {
        try {
            System.loadLibrary("invpn-jni");
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    private static JNI instance = null;

    public static JNI getInstance(){
        if (instance == null){
            instance = new JNI();
        }
        return instance;
    }

    public native int verified(Context context);

    /**
     * 获取证书。
     * @param context
     * @return
     */
    public native String getCertification(Context context);

    /**
     * 获取签名哈希。
     * @param context
     * @return
     */
    public native String getKeyHash(Context context);


    public native String getEncrypt(String source,boolean local,int sceneType);

    public native String getDecrypt(String source,boolean local,int sceneType);


    public native String getVerifyCode(String token, String date);
}
