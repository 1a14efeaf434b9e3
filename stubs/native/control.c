/*
 * Stand-in for libcontrol, the closed remote-control engine (signalling, cloud sign-in, media
 * transport to the field device), which is not had here. It exports ControlNative's native
 * methods under their JNI names so that the SDK's own code runs, and answers through the listener
 * that nativeSetListener hands in:
 * - nativeInitJson succeeds (1); it checks no certificate or password.
 * - nativeConnect reports onState(peerId, streamId, connFd, connected) for each stream and
 *   remembers the peer as a gateway; an empty peer id is refused (-1).
 * - nativeDisconnect / nativeDisconnectAll stop the stream's video and report onState(disconnected).
 * - nativeSendControlData: the device answers with the same bytes (onReportData).
 * - nativeRequestPermission: answered by onOperationPermissionState.
 * - nativeGetGwList / nativeGetGwInfo: JSON built from the peers connected.
 * - Video: where TRRO_REMOTE_VIDEO names an H.264 Annex-B file (TRRO_REMOTE_VIDEO_SIZE gives WxH),
 *   each connected stream gets a thread sending its frames (onRemoteEncodedFrame) every 40 ms,
 *   with onMediaState and onAllLatencyCallback every 25 frames. The latter gives the time that the
 *   onRemoteEncodedFrame calls took (ms) and the frames that went out after their 40 ms slot; the
 *   figures it cannot measure (audio, decoding) are 0.
 * - When the SDK has left decoding to the engine (nativeSwitchDecoder / nativeExperimentApi), the
 *   stand-in, which has no decoder, asks once at a stream's next key frame for the SDK's Java
 *   decoder (onSwitchDecoder(true)), as an engine does when its own decoding fails.
 * - nativeDiagRequest is answered by onDiagReport with the audio frames that the peer received, its
 *   streams and the frames sent to each (code 0); a peer never connected gets code -1 and an empty
 *   report.
 * - Audio sent (nativeSendExternalAudioData) is counted for its peer, and all of it out through
 *   onAudioMediaStateInfo.
 * Everything else is kept where a later call reads it.
 * Built by the test command: gcc -shared -fPIC -I$JAVA_HOME/include{,/linux} control.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_STREAMS 32
#define MAX_PEERS 16
#define STATE_DISCONNECTED 0
#define STATE_CONNECTED 1

struct stream {
    int used;
    int connFd;
    int streamId;
    char peer[128];
    volatile int running;
    volatile long frames;
    int hasThread;
    pthread_t thread;
};

struct peer {
    char id[128];
    int streams;
    long long since;
    long audio;
};

static JavaVM *vm;
static jobject listener;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct stream streams[MAX_STREAMS];
static struct peer peers[MAX_PEERS];
static int peerCount;

/* What the SDK hands in, kept for the calls that read it. */
static int logPrint;
static char config[8192];
static char token[256];
static char codecName[64];
/* The SDK decodes until it says otherwise, as TrroRemoteImpl starts. */
static int externalDecoder = 1, decodeTimePrint, scaleEnabled;
static int switchAsked;
static int playbackMuted;
static long long audioFrames;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void log_line(const char *what, const char *detail) {
    if (logPrint) {
        printf("[libcontrol stand-in] %s %s\n", what, detail ? detail : "");
        fflush(stdout);
    }
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jmethodID listener_method(JNIEnv *env, jobject target, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, target);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void on_state(JNIEnv *env, const char *peer, int streamId, int connFd, int state) {
    if (listener == NULL) return;
    jstring jpeer = (*env)->NewStringUTF(env, peer);
    (*env)->CallVoidMethod(env, listener, listener_method(env, listener, "onState", "(Ljava/lang/String;III)V"),
                           jpeer, streamId, connFd, state);
    (*env)->DeleteLocalRef(env, jpeer);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static struct peer *find_peer(const char *id) {
    for (int i = 0; i < peerCount; i++) {
        if (strcmp(peers[i].id, id) == 0) return &peers[i];
    }
    return NULL;
}

/* Sends the file's frames: one per slice NAL unit, with the units (parameter sets) before it. */
static void *video_main(void *arg) {
    struct stream *s = arg;
    const char *path = getenv("TRRO_REMOTE_VIDEO");
    const char *size = getenv("TRRO_REMOTE_VIDEO_SIZE");
    int width = 0, height = 0;
    if (size != NULL) sscanf(size, "%dx%d", &width, &height);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    long length = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(length > 0 ? length : 1);
    length = (long) fread(data, 1, length, f);
    fclose(f);

    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    /* Its own reference, so that a new listener set meanwhile does not free this one. */
    pthread_mutex_lock(&lock);
    jobject target = (*env)->NewGlobalRef(env, listener);
    pthread_mutex_unlock(&lock);
    jstring jpeer = (*env)->NewStringUTF(env, s->peer);
    jmethodID onFrame = listener_method(env, target, "onRemoteEncodedFrame", "(Ljava/lang/String;II[BIIZIIJ)V");
    jmethodID onMedia = listener_method(env, target, "onMediaState", "(IIIIJIJJI)V");
    jmethodID onLatency = listener_method(env, target, "onAllLatencyCallback", "(Ljava/lang/String;IJJJI)V");
    jmethodID onSwitch = listener_method(env, target, "onSwitchDecoder", "(Z)V");
    long frameStart = 0, sent = 0, frames = 0, pos = 0;
    long long start = now_ms(), enqueueMs = 0;
    int late = 0;
    while (s->running && pos < length) {
        /* pos is at a start code (or the file's first byte); the unit ends at the next one. */
        long header = pos;
        while (header + 2 < length && !(data[header] == 0 && data[header + 1] == 0 && data[header + 2] == 1)) header++;
        header += 3;
        long next = header;
        while (next + 2 < length && !(data[next] == 0 && data[next + 1] == 0 && (data[next + 2] == 1 || (data[next + 2] == 0 && next + 3 < length && data[next + 3] == 1)))) next++;
        if (next + 2 >= length) next = length;
        int type = header < length ? data[header] & 0x1f : 0;
        pos = next;
        if (type < 1 || type > 5) continue;
        if (type == 5) {
            pthread_mutex_lock(&lock);
            int ask = !externalDecoder && !switchAsked;
            if (ask) switchAsked = 1;
            pthread_mutex_unlock(&lock);
            if (ask) {
                log_line("switch decoder", s->peer);
                (*env)->CallVoidMethod(env, target, onSwitch, JNI_TRUE);
                (*env)->ExceptionClear(env);
            }
        }
        /* Frame n's slot starts at start + 40n ms. */
        long long due = start + 40 * frames, sendTime = now_ms();
        if (sendTime < due) usleep((useconds_t) (due - sendTime) * 1000);
        sendTime = now_ms();
        if (sendTime >= due + 40) late++;
        jint len = (jint) (next - frameStart);
        jbyteArray frame = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, frame, 0, len, (const jbyte *) (data + frameStart));
        (*env)->CallVoidMethod(env, target, onFrame, jpeer, s->streamId, s->connFd, frame, len, 0,
                               (jboolean) (type == 5), width, height, (jlong) sendTime);
        enqueueMs += now_ms() - sendTime;
        (*env)->DeleteLocalRef(env, frame);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        frameStart = next;
        sent += len;
        s->frames = ++frames;
        if (frames % 25 == 0) {
            (*env)->CallVoidMethod(env, target, onMedia, s->connFd, 0, 0, 1, (jlong) 0, 0, (jlong) sent, (jlong) sent, (jint) (sent * 8 / (frames / 25)));
            (*env)->ExceptionClear(env);
            (*env)->CallVoidMethod(env, target, onLatency, jpeer, 0, (jlong) enqueueMs, (jlong) 0, (jlong) 0, (jint) late);
            (*env)->ExceptionClear(env);
            enqueueMs = 0;
            late = 0;
        }
    }
    (*env)->DeleteLocalRef(env, jpeer);
    (*env)->DeleteGlobalRef(env, target);
    free(data);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Stops a stream's video and reports it disconnected. */
static void stop_stream(JNIEnv *env, struct stream *s) {
    pthread_mutex_lock(&lock);
    if (!s->used) {
        pthread_mutex_unlock(&lock);
        return;
    }
    char peer[128];
    snprintf(peer, sizeof peer, "%s", s->peer);
    int streamId = s->streamId, connFd = s->connFd, joinThread = s->hasThread;
    pthread_t thread = s->thread;
    s->running = 0;
    s->hasThread = 0;
    struct peer *p = find_peer(peer);
    if (p != NULL) p->streams--;
    pthread_mutex_unlock(&lock);
    if (joinThread) {
        if (pthread_equal(pthread_self(), thread)) pthread_detach(thread);
        else pthread_join(thread, NULL);
    }
    s->used = 0;
    log_line("disconnect", peer);
    on_state(env, peer, streamId, connFd, STATE_DISCONNECTED);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeEnableLogPrint(JNIEnv *env, jclass cls, jboolean enable) {
    logPrint = enable;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeExperimentApi(JNIEnv *env, jclass cls, jboolean compatibility, jboolean fullOutput, jboolean enableScale) {
    externalDecoder = compatibility;
    if (!compatibility) switchAsked = 0;
    decodeTimePrint = fullOutput;
    scaleEnabled = enableScale;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeSwitchDecoder(JNIEnv *env, jclass cls, jboolean enable) {
    externalDecoder = enable;
    if (!enable) switchAsked = 0;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetPreferredCodecName(JNIEnv *env, jclass cls, jstring codec) {
    copy_string(env, codec, codecName, sizeof codecName);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeInitJson(JNIEnv *env, jclass cls, jstring json, jstring licence, jstring cert) {
    copy_string(env, json, config, sizeof config);
    log_line("init", config);
    return 1;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetListener(JNIEnv *env, jclass cls, jobject context, jobject newListener) {
    pthread_mutex_lock(&lock);
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = newListener != NULL ? (*env)->NewGlobalRef(env, newListener) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeDisconnectAll(JNIEnv *env, jclass cls) {
    for (int i = 0; i < MAX_STREAMS; i++) stop_stream(env, &streams[i]);
    return 0;
}

JNIEXPORT void JNICALL Java_com_tencent_trro_control_ControlNative_nativeDestroy(JNIEnv *env, jclass cls) {
    Java_com_tencent_trro_control_ControlNative_nativeDisconnectAll(env, cls);
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = NULL;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeConnect(JNIEnv *env, jclass cls, jstring peerId, jstring pairs, jint streamType, jintArray streamIds, jintArray connFds) {
    char peer[128];
    copy_string(env, peerId, peer, sizeof peer);
    if (peer[0] == 0 || streamIds == NULL || connFds == NULL) return -1;
    jsize count = (*env)->GetArrayLength(env, streamIds);
    if ((*env)->GetArrayLength(env, connFds) < count) return -1;
    jint *ids = (*env)->GetIntArrayElements(env, streamIds, NULL);
    jint *fds = (*env)->GetIntArrayElements(env, connFds, NULL);
    int ret = 0;
    for (jsize i = 0; i < count && ret == 0; i++) {
        for (int j = 0; j < MAX_STREAMS; j++) {
            if (streams[j].used && streams[j].connFd == fds[i]) stop_stream(env, &streams[j]);
        }
        pthread_mutex_lock(&lock);
        struct stream *s = NULL;
        for (int j = 0; j < MAX_STREAMS && s == NULL; j++) {
            if (!streams[j].used) s = &streams[j];
        }
        struct peer *p = find_peer(peer);
        if (p == NULL && peerCount < MAX_PEERS) {
            p = &peers[peerCount++];
            snprintf(p->id, sizeof p->id, "%s", peer);
        }
        if (s == NULL || p == NULL) {
            pthread_mutex_unlock(&lock);
            ret = -1;
            break;
        }
        s->used = 1;
        s->connFd = fds[i];
        s->streamId = ids[i];
        s->frames = 0;
        snprintf(s->peer, sizeof s->peer, "%s", peer);
        p->streams++;
        p->since = now_ms();
        s->running = 1;
        s->hasThread = getenv("TRRO_REMOTE_VIDEO") != NULL && listener != NULL
                       && pthread_create(&s->thread, NULL, video_main, s) == 0;
        pthread_mutex_unlock(&lock);
        log_line("connect", peer);
        on_state(env, peer, ids[i], fds[i], STATE_CONNECTED);
    }
    (*env)->ReleaseIntArrayElements(env, streamIds, ids, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, connFds, fds, JNI_ABORT);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeDisconnect(JNIEnv *env, jclass cls, jintArray connFds, jint len) {
    jint *fds = (*env)->GetIntArrayElements(env, connFds, NULL);
    for (jint i = 0; i < len; i++) {
        for (int j = 0; j < MAX_STREAMS; j++) {
            if (streams[j].used && streams[j].connFd == fds[i]) stop_stream(env, &streams[j]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, connFds, fds, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeRequestPermission(JNIEnv *env, jclass cls, jstring peerId, jint reqType) {
    if (listener == NULL) return 0;
    char payload[512];
    snprintf(payload, sizeof payload, "{\"permission\":%d,\"token\":\"%s\"}", reqType, token);
    jstring jpayload = (*env)->NewStringUTF(env, payload);
    (*env)->CallVoidMethod(env, listener, listener_method(env, listener, "onOperationPermissionState", "(Ljava/lang/String;ILjava/lang/String;)V"),
                           peerId, reqType, jpayload);
    (*env)->DeleteLocalRef(env, jpayload);
    return 0;
}

/* Audio sent to the device is counted for its peer; every 50 frames the count of all goes out
 * (onAudioMediaStateInfo). */
JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSendExternalAudioData(JNIEnv *env, jclass cls, jstring peerId, jbyteArray bits, jint length, jint timestamp) {
    if (listener == NULL) return 0;
    char peer[128];
    copy_string(env, peerId, peer, sizeof peer);
    pthread_mutex_lock(&lock);
    struct peer *p = find_peer(peer);
    if (p != NULL) p->audio++;
    pthread_mutex_unlock(&lock);
    if (++audioFrames % 50 == 0) {
        jclass stateClass = (*env)->FindClass(env, "com/tencent/trro/api/TrroMediaState");
        jobject state = (*env)->NewObject(env, stateClass, (*env)->GetMethodID(env, stateClass, "<init>", "()V"));
        (*env)->CallVoidMethod(env, listener, listener_method(env, listener, "onAudioMediaStateInfo", "(ILcom/tencent/trro/api/TrroMediaState;)V"),
                               (jint) audioFrames, state);
        (*env)->DeleteLocalRef(env, state);
        (*env)->DeleteLocalRef(env, stateClass);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSendControlData(JNIEnv *env, jclass cls, jstring peerId, jbyteArray bits, jint length, jint rtnCode) {
    if (listener == NULL) return 0;
    (*env)->CallVoidMethod(env, listener, listener_method(env, listener, "onReportData", "(Ljava/lang/String;[BI)V"), peerId, bits, length);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeDiagRequest(JNIEnv *env, jclass cls, jstring peerId) {
    char peer[128], report[MAX_STREAMS * 80 + 256] = "";
    copy_string(env, peerId, peer, sizeof peer);
    log_line("diag", peer);
    if (listener == NULL) return 0;
    pthread_mutex_lock(&lock);
    struct peer *known = find_peer(peer);
    if (known) {
        int n = snprintf(report, sizeof report, "{\"peer\":\"%s\",\"audio\":%ld,\"streams\":[", peer, known->audio);
        for (int i = 0, first = 1; i < MAX_STREAMS; i++) {
            if (!streams[i].used || strcmp(streams[i].peer, peer) != 0) continue;
            n += snprintf(report + n, sizeof report - n, "%s{\"streamId\":%d,\"connFd\":%d,\"frames\":%ld}",
                          first ? "" : ",", streams[i].streamId, streams[i].connFd, streams[i].frames);
            first = 0;
        }
        snprintf(report + n, sizeof report - n, "]}");
    }
    pthread_mutex_unlock(&lock);
    jstring jname = (*env)->NewStringUTF(env, "diag");
    jstring jreport = (*env)->NewStringUTF(env, report);
    (*env)->CallVoidMethod(env, listener, listener_method(env, listener, "onDiagReport", "(Ljava/lang/String;ILjava/lang/String;)V"),
                           jname, known ? 0 : -1, jreport);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, jreport);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeFieldDeviceEncodeConfig(JNIEnv *env, jclass cls, jstring peerId, jint streamId, jstring encodeConfig) {
    char text[512];
    copy_string(env, encodeConfig, text, sizeof text);
    log_line("encode config", text);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetSessionPermissionToken(JNIEnv *env, jclass cls, jstring peerId, jstring newToken) {
    copy_string(env, newToken, token, sizeof token);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeAudioMute(JNIEnv *env, jclass cls, jstring peerId, jboolean mute) {
    playbackMuted = mute;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeSetWindows(JNIEnv *env, jclass cls, jint connFd, jobject window, jboolean multiMode) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_trro_control_ControlNative_nativeResetWindows(JNIEnv *env, jclass cls, jint connFd, jobject window, jboolean multiMode) {
    return 0;
}

static void gateway_json(char *out, size_t size, const struct peer *p) {
    snprintf(out, size, "\"deviceID\":\"%s\",\"name\":\"%s\",\"type\":\"field\",\"status\":\"%s\",\"streams\":%d,"
             "\"timestamp\":%lld,\"version\":\"stand-in\"", p->id, p->id, p->streams > 0 ? "online" : "offline", p->streams, p->since);
}

JNIEXPORT jstring JNICALL Java_com_tencent_trro_control_ControlNative_nativeGetGwList(JNIEnv *env, jclass cls) {
    char json[MAX_PEERS * 520 + 128], entry[512];
    pthread_mutex_lock(&lock);
    int n = snprintf(json, sizeof json, "{\"ret\":0,\"msg\":\"ok\",\"count\":%d,\"gateways\":[", peerCount);
    for (int i = 0; i < peerCount; i++) {
        gateway_json(entry, sizeof entry, &peers[i]);
        n += snprintf(json + n, sizeof json - n, "%s{%s}", i ? "," : "", entry);
    }
    pthread_mutex_unlock(&lock);
    snprintf(json + n, sizeof json - n, "]}");
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jstring JNICALL Java_com_tencent_trro_control_ControlNative_nativeGetGwInfo(JNIEnv *env, jclass cls, jstring id) {
    char peer[128], json[1024], entry[512], sdkMode[64] = "";
    copy_string(env, id, peer, sizeof peer);
    /* sdk_mode comes from the options given to nativeInitJson. */
    const char *mode = strstr(config, "\"sdk_mode\":\"");
    if (mode != NULL) sscanf(mode + 12, "%63[^\"]", sdkMode);
    pthread_mutex_lock(&lock);
    struct peer *p = find_peer(peer);
    if (p != NULL) gateway_json(entry, sizeof entry, p);
    pthread_mutex_unlock(&lock);
    if (p == NULL) return (*env)->NewStringUTF(env, "");
    snprintf(json, sizeof json, "{\"ret\":0,\"msg\":\"ok\",%s,\"sdk_mode\":\"%s\",\"ability\":0,\"licenseExpire\":0}", entry, sdkMode);
    return (*env)->NewStringUTF(env, json);
}
