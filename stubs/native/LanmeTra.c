/*
 * Stand-in for libLanmeTra.so, the native half of the com.lanmetra.sdk data-over-sound SDK, which cannot
 * be had. Built by build/android-prepare.sh with gcc into target/native/libLanmeTra.so and loaded by
 * LanmeTra's System.loadLibrary("LanmeTra").
 *
 * A plain modem at 44.1 kHz, 16-bit mono: libSend turns the bytes into PCM handed to
 * NBLibInterface.setShortAndPlay; NBRecord.setShort feeds recorded PCM, and NBDetect.detect decodes it
 * back into bytes for NBLibInterface.ndkOnReceiveData, or reports NB_ERROR_READ_ERROR through
 * ndkOnReceiveError when a frame arrives damaged.
 *
 * Frame: two symbols of the sync tone, then 4-bit symbols (one tone of 16 each): payload length
 * (16 bits), the payload, and an 8-bit checksum, high nibble first. A symbol is SYM samples long.
 *
 * The key check stays in force: libRegisterKey makes no key and accepts none; it always answers
 * NB_REGISTER_ERROR (0).
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define RATE 44100
#define SYM 882                 /* 20 ms a symbol: tone bins are 50 Hz apart */
#define AMP 16000
#define SYNC_HZ 1500.0
#define BASE_HZ 2000.0
#define STEP_HZ 200.0
#define ONSET 2000              /* sample level that starts a frame */
#define CAP (RATE * 30)         /* samples kept while a frame is being received */
#define VOLUME 100

static short *rx;               /* received samples not yet decoded */
static int rx_len;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double tone_hz(int symbol) { return symbol < 0 ? SYNC_HZ : BASE_HZ + STEP_HZ * symbol; }

static void put_tone(short *out, int symbol) {
    double w = 2.0 * M_PI * tone_hz(symbol) / RATE;
    for (int i = 0; i < SYM; i++) out[i] = (short) (AMP * sin(w * i));
}

/* power of one frequency over one symbol (Goertzel) */
static double power(const short *in, double hz) {
    double c = 2.0 * cos(2.0 * M_PI * hz / RATE), s1 = 0, s2 = 0;
    for (int i = 0; i < SYM; i++) {
        double s0 = in[i] + c * s1 - s2;
        s2 = s1;
        s1 = s0;
    }
    return s1 * s1 + s2 * s2 - c * s1 * s2;
}

/* the strongest of the 16 data tones and the sync tone (-1); -2 when the strongest has no clear lead */
static int read_symbol(const short *in) {
    double best = 0, second = 0;
    int sym = -2;
    for (int k = -1; k < 16; k++) {
        double p = power(in, tone_hz(k));
        if (p > best) { second = best; best = p; sym = k; } else if (p > second) second = p;
    }
    return best > 4 * second ? sym : -2;
}

static unsigned char checksum(const unsigned char *b, int n) {
    unsigned char c = 0x5a;
    for (int i = 0; i < n; i++) c = (unsigned char) ((c << 1 | c >> 7) ^ b[i]);
    return c;
}

static jclass lib_class(JNIEnv *env) { return (*env)->FindClass(env, "com/lanmetra/sdk/NBLibInterface"); }

static void report_error(JNIEnv *env, int code, const char *text) {
    jclass c = lib_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "ndkOnReceiveError", "(ILjava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, c, m, code, (*env)->NewStringUTF(env, text));
}

static void report_data(JNIEnv *env, const unsigned char *b, int n) {
    jclass c = lib_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "ndkOnReceiveData", "([B)V");
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    (*env)->CallStaticVoidMethod(env, c, m, a);
}

static void drop(int n) {
    if (n >= rx_len) { rx_len = 0; return; }
    memmove(rx, rx + n, (size_t) (rx_len - n) * sizeof(short));
    rx_len -= n;
}

JNIEXPORT jint JNICALL Java_com_lanmetra_sdk_NBLibInterface_libRegisterKey(JNIEnv *env, jobject self, jstring path,
                                                                           jint appId, jstring key) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libInit(JNIEnv *env, jobject self, jint value) {
    pthread_mutex_lock(&lock);
    if (!rx) rx = malloc(CAP * sizeof(short));
    rx_len = 0;
    pthread_mutex_unlock(&lock);
}

/* frames are played once and not answered, so there is no ask to time out */
JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSetAskTimeout(JNIEnv *env, jobject self, jint ms) {
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libReset(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    rx_len = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSoundPlayed(JNIEnv *env, jobject self) {
}

/* libSend(data, length, flag, timeout, retries): one frame, played once */
JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBLibInterface_libSend(JNIEnv *env, jobject self, jbyteArray data,
                                                                    jint len, jint flag, jint timeout, jint retries) {
    int n = (*env)->GetArrayLength(env, data);
    if (len < n) n = len;
    if (n > 0xffff) n = 0xffff;
    unsigned char *frame = malloc((size_t) n + 3);
    frame[0] = (unsigned char) (n >> 8);
    frame[1] = (unsigned char) n;
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) frame + 2);
    frame[n + 2] = checksum(frame + 2, n);

    int symbols = 2 + 2 * (n + 3);
    jshortArray pcm = (*env)->NewShortArray(env, symbols * SYM);
    short *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    put_tone(out, -1);
    put_tone(out + SYM, -1);
    for (int i = 0; i < n + 3; i++) {
        put_tone(out + (2 + 2 * i) * SYM, frame[i] >> 4);
        put_tone(out + (3 + 2 * i) * SYM, frame[i] & 15);
    }
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    free(frame);

    jclass c = lib_class(env);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "setShortAndPlay", "([SI)V");
    (*env)->CallStaticVoidMethod(env, c, m, pcm, VOLUME);
}

/* NBRecord.setShort(buffer, read, countSize): keeps the recorded samples for detect() */
JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBRecord_setShort(JNIEnv *env, jobject self, jshortArray buffer,
                                                               jint read, jint countSize) {
    int n = (*env)->GetArrayLength(env, buffer);
    if (read < n) n = read;
    if (n <= 0) return;
    pthread_mutex_lock(&lock);
    if (!rx) rx = malloc(CAP * sizeof(short));
    if (rx_len + n > CAP) drop(rx_len + n - CAP);
    (*env)->GetShortArrayRegion(env, buffer, 0, n, rx + rx_len);
    rx_len += n;
    pthread_mutex_unlock(&lock);
}

/* NBDetect.detect(): decodes every whole frame received so far */
JNIEXPORT void JNICALL Java_com_lanmetra_sdk_NBDetect_detect(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    for (;;) {
        int start = 0;
        while (start < rx_len && abs(rx[start]) < ONSET) start++;
        /* a tone at phase 0 crosses the onset level a sample or two after it starts */
        if (start > 0) start--;
        drop(start);
        if (rx_len < 6 * SYM) break;
        if (read_symbol(rx) != -1 || read_symbol(rx + SYM) != -1) { drop(SYM / 4); continue; }

        int head[4];
        for (int i = 0; i < 4; i++) head[i] = read_symbol(rx + (2 + i) * SYM);
        if (head[0] < 0 || head[1] < 0 || head[2] < 0 || head[3] < 0) {
            drop(2 * SYM);
            pthread_mutex_unlock(&lock);
            report_error(env, 4, "read error");
            return;
        }
        int n = head[0] << 12 | head[1] << 8 | head[2] << 4 | head[3];
        int total = (2 + 2 * (n + 3)) * SYM;
        if (total > CAP) { drop(2 * SYM); continue; }
        if (rx_len < total) break;

        unsigned char *b = malloc((size_t) n + 1);
        int ok = 1;
        for (int i = 0; i < n + 1; i++) {
            int hi = read_symbol(rx + (6 + 2 * i) * SYM), lo = read_symbol(rx + (7 + 2 * i) * SYM);
            if (hi < 0 || lo < 0) { ok = 0; break; }
            b[i] = (unsigned char) (hi << 4 | lo);
        }
        ok = ok && b[n] == checksum(b, n);
        drop(total);
        pthread_mutex_unlock(&lock);
        if (ok) report_data(env, b, n); else report_error(env, 4, "read error");
        free(b);
        return;
    }
    pthread_mutex_unlock(&lock);
}
