/*
 * libinvpn-jni: the native half of cc.dorledex.major.jni.JNI.
 *
 * Wire and storage encoding (getEncrypt/getDecrypt):
 *   UTF-8 bytes of the text -> gzip when the flag asks for it -> XOR with a fixed key -> Base64.
 * Decoding runs the steps backwards and gives null for anything that does not decode.
 * gzip, UTF-8 and the signature digest go through the JDK's own classes (java.util.zip,
 * java.lang.String, java.security.MessageDigest), so nothing beyond the JDK headers is needed.
 * The app and the replacement server both call these functions, so the two always agree.
 *
 * verified(Context) has no caller and is left out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static const unsigned char KEY[] = "dorledex.major/invpn";
#define KEY_LEN (sizeof(KEY) - 1)

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

/* ---------- JDK helpers ---------- */

/* true (and the exception cleared) when the last JNI call threw */
static int failed(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jstring utf8(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "UTF-8");
}

/* String -> byte[] in UTF-8 */
static jbyteArray string_bytes(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray r = (jbyteArray) (*env)->CallObjectMethod(env, s, m, utf8(env));
    return failed(env) ? NULL : r;
}

/* byte[] -> String from UTF-8 */
static jstring bytes_string(JNIEnv *env, jbyteArray b) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring r = (jstring) (*env)->NewObject(env, cls, m, b, utf8(env));
    return failed(env) ? NULL : r;
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, jsize n) {
    jbyteArray r = (*env)->NewByteArray(env, n);
    if (r != NULL) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) p);
    return r;
}

/* gzip (deflate != 0) or gunzip a byte[] through java.util.zip; NULL on failure */
static jbyteArray zip(JNIEnv *env, jbyteArray in, int deflate) {
    jclass bos = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject out = (*env)->NewObject(env, bos, (*env)->GetMethodID(env, bos, "<init>", "()V"));
    if (deflate) {
        jclass gz = (*env)->FindClass(env, "java/util/zip/GZIPOutputStream");
        jobject z = (*env)->NewObject(env, gz, (*env)->GetMethodID(env, gz, "<init>", "(Ljava/io/OutputStream;)V"), out);
        if (failed(env)) return NULL;
        (*env)->CallVoidMethod(env, z, (*env)->GetMethodID(env, gz, "write", "([B)V"), in);
        (*env)->CallVoidMethod(env, z, (*env)->GetMethodID(env, gz, "close", "()V"));
    } else {
        jclass bis = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
        jobject src = (*env)->NewObject(env, bis, (*env)->GetMethodID(env, bis, "<init>", "([B)V"), in);
        jclass gz = (*env)->FindClass(env, "java/util/zip/GZIPInputStream");
        jobject z = (*env)->NewObject(env, gz, (*env)->GetMethodID(env, gz, "<init>", "(Ljava/io/InputStream;)V"), src);
        if (failed(env)) return NULL;
        jbyteArray all = (jbyteArray) (*env)->CallObjectMethod(env, z, (*env)->GetMethodID(env, gz, "readAllBytes", "()[B"));
        if (failed(env)) return NULL;
        return all;
    }
    if (failed(env)) return NULL;
    jbyteArray r = (jbyteArray) (*env)->CallObjectMethod(env, out, (*env)->GetMethodID(env, bos, "toByteArray", "()[B"));
    return failed(env) ? NULL : r;
}

/* ---------- Base64 ---------- */

static char *b64_encode(const unsigned char *p, size_t n) {
    char *o = malloc((n + 2) / 3 * 4 + 1), *q = o;
    if (o == NULL) return NULL;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t) p[i] << 16 | (i + 1 < n ? p[i + 1] << 8 : 0) | (i + 2 < n ? p[i + 2] : 0);
        *q++ = B64[v >> 18 & 63];
        *q++ = B64[v >> 12 & 63];
        *q++ = i + 1 < n ? B64[v >> 6 & 63] : '=';
        *q++ = i + 2 < n ? B64[v & 63] : '=';
    }
    *q = 0;
    return o;
}

static int b64_value(char c) {
    const char *f = c ? strchr(B64, c) : NULL;
    return f ? (int) (f - B64) : -1;
}

/* strict decoding: length a multiple of 4, only alphabet chars and trailing '=' */
static unsigned char *b64_decode(const char *s, size_t *out_len) {
    size_t n = strlen(s);
    if (n % 4 != 0) return NULL;
    unsigned char *o = malloc(n / 4 * 3 + 1);
    if (o == NULL) return NULL;
    size_t k = 0;
    for (size_t i = 0; i < n; i += 4) {
        int v[4], pad = 0;
        for (int j = 0; j < 4; j++) {
            if (s[i + j] == '=' && i + 4 == n && j >= 2 && (j == 3 || s[i + 3] == '=')) {
                v[j] = 0;
                pad++;
            } else if ((v[j] = b64_value(s[i + j])) < 0) {
                free(o);
                return NULL;
            }
        }
        uint32_t w = (uint32_t) v[0] << 18 | v[1] << 12 | v[2] << 6 | v[3];
        o[k++] = w >> 16 & 255;
        if (pad < 2) o[k++] = w >> 8 & 255;
        if (pad < 1) o[k++] = w & 255;
    }
    *out_len = k;
    return o;
}

static void xor_key(unsigned char *p, size_t n) {
    for (size_t i = 0; i < n; i++) p[i] ^= KEY[i % KEY_LEN];
}

/* ---------- cc.dorledex.major.jni.JNI ---------- */

JNIEXPORT jstring JNICALL
Java_cc_dorledex_major_jni_JNI_getEncrypt(JNIEnv *env, jobject thiz, jstring source, jboolean local, jint sceneType) {
    if (source == NULL) return NULL;
    jbyteArray b = string_bytes(env, source);
    if (b != NULL && local) b = zip(env, b, 1);
    if (b == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, b);
    unsigned char *p = malloc(n + 1);
    if (p == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) p);
    xor_key(p, n);
    char *s = b64_encode(p, n);
    free(p);
    if (s == NULL) return NULL;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

JNIEXPORT jstring JNICALL
Java_cc_dorledex_major_jni_JNI_getDecrypt(JNIEnv *env, jobject thiz, jstring source, jboolean local, jint sceneType) {
    if (source == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, source, NULL);
    if (s == NULL) return NULL;
    size_t n = 0;
    unsigned char *p = b64_decode(s, &n);
    (*env)->ReleaseStringUTFChars(env, source, s);
    if (p == NULL) return NULL;
    xor_key(p, n);
    jbyteArray b = new_bytes(env, p, (jsize) n);
    free(p);
    if (b != NULL && local) b = zip(env, b, 0);
    return b == NULL ? NULL : bytes_string(env, b);
}

/* 64-bit FNV-1a over the bytes of a string, continuing from h */
static uint64_t fnv(uint64_t h, const char *s) {
    for (; *s; s++) {
        h ^= (unsigned char) *s;
        h *= 1099511628211ULL;
    }
    return h;
}

/* a code derived from both values and the key: 16 hex digits, the same for the same input */
JNIEXPORT jstring JNICALL
Java_cc_dorledex_major_jni_JNI_getVerifyCode(JNIEnv *env, jobject thiz, jstring token, jstring date) {
    const char *t = token ? (*env)->GetStringUTFChars(env, token, NULL) : NULL;
    const char *d = date ? (*env)->GetStringUTFChars(env, date, NULL) : NULL;
    uint64_t h = fnv(14695981039346656037ULL, (const char *) KEY);
    h = fnv(h, t ? t : "");
    h = fnv(h, "|");
    h = fnv(h, d ? d : "");
    if (t) (*env)->ReleaseStringUTFChars(env, token, t);
    if (d) (*env)->ReleaseStringUTFChars(env, date, d);
    char out[17];
    for (int i = 15; i >= 0; i--, h >>= 4) out[i] = "0123456789abcdef"[h & 15];
    out[16] = 0;
    return (*env)->NewStringUTF(env, out);
}

/* the package's signatures (GET_SIGNATURES) as one byte[] per entry; NULL when none can be read */
static jobjectArray signatures(JNIEnv *env, jobject context) {
    jclass ctx = (*env)->GetObjectClass(env, context);
    jobject pm = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject name = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctx, "getPackageName", "()Ljava/lang/String;"));
    if (failed(env) || pm == NULL || name == NULL) return NULL;
    jclass pmc = (*env)->GetObjectClass(env, pm);
    jobject info = (*env)->CallObjectMethod(env, pm,
            (*env)->GetMethodID(env, pmc, "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;"),
            name, (jint) 0x40 /* GET_SIGNATURES */);
    if (failed(env) || info == NULL) return NULL;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "signatures", "[Landroid/content/pm/Signature;");
    if (failed(env)) return NULL;
    return (jobjectArray) (*env)->GetObjectField(env, info, f);
}

/* all signature bytes run together, in order; an empty array when there are none */
static jbyteArray signature_bytes(JNIEnv *env, jobject context, int first_only) {
    jclass bos = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
    jobject out = (*env)->NewObject(env, bos, (*env)->GetMethodID(env, bos, "<init>", "()V"));
    jobjectArray sigs = context ? signatures(env, context) : NULL;
    jsize n = sigs ? (*env)->GetArrayLength(env, sigs) : 0;
    if (first_only && n > 1) n = 1;
    for (jsize i = 0; i < n; i++) {
        jobject sig = (*env)->GetObjectArrayElement(env, sigs, i);
        if (sig == NULL) continue;
        jobject b = (*env)->CallObjectMethod(env, sig,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sig), "toByteArray", "()[B"));
        if (failed(env)) continue;
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, bos, "write", "([B)V"), b);
    }
    return (jbyteArray) (*env)->CallObjectMethod(env, out, (*env)->GetMethodID(env, bos, "toByteArray", "()[B"));
}

static jstring base64_of(JNIEnv *env, jbyteArray b) {
    if (b == NULL) return (*env)->NewStringUTF(env, "");
    jsize n = (*env)->GetArrayLength(env, b);
    unsigned char *p = malloc(n + 1);
    if (p == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) p);
    char *s = b64_encode(p, n);
    free(p);
    jstring r = (*env)->NewStringUTF(env, s ? s : "");
    free(s);
    return r;
}

/* Base64 of the signing certificate (the first signature); "" when the package has none */
JNIEXPORT jstring JNICALL
Java_cc_dorledex_major_jni_JNI_getCertification(JNIEnv *env, jobject thiz, jobject context) {
    return base64_of(env, signature_bytes(env, context, 1));
}

/* Base64 of the SHA-1 of the signature bytes (of nothing when the package has none) */
JNIEXPORT jstring JNICALL
Java_cc_dorledex_major_jni_JNI_getKeyHash(JNIEnv *env, jobject thiz, jobject context) {
    jbyteArray b = signature_bytes(env, context, 0);
    jclass md = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject d = (*env)->CallStaticObjectMethod(env, md,
            (*env)->GetStaticMethodID(env, md, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;"),
            (*env)->NewStringUTF(env, "SHA-1"));
    if (failed(env) || d == NULL || b == NULL) return (*env)->NewStringUTF(env, "");
    jbyteArray h = (jbyteArray) (*env)->CallObjectMethod(env, d, (*env)->GetMethodID(env, md, "digest", "([B)[B"), b);
    if (failed(env)) return (*env)->NewStringUTF(env, "");
    return base64_of(env, h);
}
