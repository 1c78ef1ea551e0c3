/*
 * Stand-in for the agent's native libraries, which drive hardware and Windows facilities:
 * IFTNRC (QuadeFen.NRC: the RAID controllers and the host's SCSI devices), IFTHBAAPI
 * (QuadeFen.HBAAPI: Fibre Channel HBAs), CommFunc (QuadeFen.SnapshotAgent: host volumes),
 * VdsRaid (QuadeFen.VdsRaid: Windows VDS) and Syslog (QuadeFen.Syslog: the event log).
 * The build compiles this one source under each of those names. The simulated host is the text
 * file named by STUB_HOST (default host.txt in the working directory), read again whenever it
 * changes; stubs/host.txt shows its lines.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <syslog.h>
#include <time.h>

#define MAXC 30
#define MAXE 4096
#define MAXV 64
#define MAXH 8
#define MAXP 8
#define STR 64
#define TEXT 116 /* event data is 128 bytes, the text starts at 12 */

typedef struct { int sn; char pw[STR], name[STR], model[STR]; } ctl_t;
typedef struct { int sn, sev; long long t; char text[TEXT + 1]; } evt_t;
typedef struct { int disk, type; long long id; char name[STR]; } vol_t;
typedef struct { unsigned char node[8], port[8], fc4[2][32], fabric[8]; char s[9][STR]; } port_t;
typedef struct { char s[11][STR]; unsigned char wwn[8]; int nports; port_t port[MAXP]; } hba_t;
typedef struct { unsigned char *b; int n; } buf_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static ctl_t ctl[MAXC];
static evt_t evt[MAXE];
static vol_t vol[MAXV];
static hba_t hba[MAXH];
static long long locked[MAXV];
static int nctl, nevt, nvol, nhba, nlocked, initialized;
static struct timespec stamp;
static long long stsize = -1, started;

static char *tok(char **save) {
    char *t = strtok_r(NULL, " \t\r\n", save);
    return t ? t : "";
}

static void str(char *dst, char **save) { snprintf(dst, STR, "%s", tok(save)); }

static void hex(unsigned char *dst, int n, const char *s) {
    for (int i = 0; i < n && s[0] && s[1]; i++, s += 2) {
        char two[3] = {s[0], s[1], 0};
        dst[i] = (unsigned char)strtoul(two, NULL, 16);
    }
}

/* Reads the host file when it changed since the last read (always when force is set). */
static void load(int force) {
    const char *path = getenv("STUB_HOST");
    struct stat st;
    char line[1024];
    if (!started) started = time(NULL);
    if (!path || !*path) path = "host.txt";
    if (stat(path, &st) != 0) {
        nctl = nevt = nvol = nhba = 0;
        stsize = -1;
        return;
    }
    if (!force && st.st_size == stsize && st.st_mtim.tv_sec == stamp.tv_sec
        && st.st_mtim.tv_nsec == stamp.tv_nsec)
        return;
    FILE *f = fopen(path, "r");
    if (!f) return;
    stamp = st.st_mtim;
    stsize = st.st_size;
    nctl = nevt = nvol = nhba = 0;
    while (fgets(line, sizeof line, f)) {
        char *save, *kind = strtok_r(line, " \t\r\n", &save);
        if (!kind || *kind == '#') continue;
        if (!strcmp(kind, "controller") && nctl < MAXC) {
            ctl_t *c = &ctl[nctl++];
            c->sn = (int)strtol(tok(&save), NULL, 0);
            str(c->pw, &save);
            str(c->name, &save);
            str(c->model, &save);
        } else if (!strcmp(kind, "event") && nevt < MAXE) {
            evt_t *e = &evt[nevt++];
            e->sn = (int)strtol(tok(&save), NULL, 0);
            e->sev = atoi(tok(&save));
            e->t = strtoll(tok(&save), NULL, 0);
            while (*save == ' ' || *save == '\t') save++;
            save[strcspn(save, "\r\n")] = 0;
            snprintf(e->text, sizeof e->text, "%s", save);
        } else if (!strcmp(kind, "volume") && nvol < MAXV) {
            vol_t *v = &vol[nvol++];
            v->disk = atoi(tok(&save));
            v->type = atoi(tok(&save));
            v->id = (long long)strtoull(tok(&save), NULL, 0);
            str(v->name, &save);
        } else if (!strcmp(kind, "hba") && nhba < MAXH) {
            hba_t *h = &hba[nhba++];
            h->nports = 0;
            for (int i = 0; i < 11; i++) {
                if (i == 4) hex(h->wwn, 8, tok(&save));
                str(h->s[i], &save);
            }
        } else if (!strcmp(kind, "port") && nhba > 0 && hba[nhba - 1].nports < MAXP) {
            port_t *p = &hba[nhba - 1].port[hba[nhba - 1].nports++];
            hex(p->node, 8, tok(&save));
            hex(p->port, 8, tok(&save));
            for (int i = 0; i < 9; i++) {
                if (i == 4) {
                    hex(p->fc4[0], 32, tok(&save));
                    hex(p->fc4[1], 32, tok(&save));
                }
                str(p->s[i], &save);
            }
            hex(p->fabric, 8, tok(&save));
        }
    }
    fclose(f);
}

static ctl_t *controller(int sn) {
    for (int i = 0; i < nctl; i++)
        if (ctl[i].sn == sn) return &ctl[i];
    return NULL;
}

/* The controller's time at tick 0: when this library started, or its oldest event if older. */
static long long boot(int sn) {
    long long t = started;
    for (int i = 0; i < nevt; i++)
        if (evt[i].sn == sn && evt[i].t < t) t = evt[i].t;
    return t;
}

static void put(buf_t r, int off, long long v, int len) {
    for (int i = 0; i < len && off + i < r.n; i++, v >>= 8) r.b[off + i] = (unsigned char)v;
}

static void putb(buf_t r, int off, const void *src, int len) {
    if (off < r.n) memcpy(r.b + off, src, len < r.n - off ? len : r.n - off);
}

static long long get(const unsigned char *b, int n, int off, int len) {
    unsigned long long v = 0;
    for (int i = len - 1; i >= 0; i--) v = v << 8 | (off + i < n ? b[off + i] : 0);
    return (long long)v;
}

static unsigned crc32(const unsigned char *p, int n) {
    unsigned c = 0xFFFFFFFF;
    while (n-- > 0) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = c & 1 ? (c >> 1) ^ 0xEDB88320 : c >> 1;
    }
    return ~c;
}

static jobjectArray strings(JNIEnv *env, char s[][STR], int n) {
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, s[i]));
    return a;
}

static void setBytes(JNIEnv *env, jbyteArray a, const unsigned char *src, int n) {
    if (!a) return;
    int len = (*env)->GetArrayLength(env, a);
    (*env)->SetByteArrayRegion(env, a, 0, n < len ? n : len, (const jbyte *)src);
}

/* ---- IFTNRC ---- */

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcInitialize(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    int rc = initialized;
    initialized = 1;
    load(0);
    pthread_mutex_unlock(&mu);
    return rc;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcTerminate(JNIEnv *env, jobject o) {
    initialized = 0;
    return 0;
}

JNIEXPORT void JNICALL Java_QuadeFen_NRC_ScanScsiBus(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    load(1);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetInfo(JNIEnv *env, jobject o, jintArray buf, jint cap) {
    pthread_mutex_lock(&mu);
    load(0);
    int n = nctl, len = (*env)->GetArrayLength(env, buf);
    if (n > cap) n = cap;
    if (n > len) n = len;
    for (int i = 0; i < n; i++) (*env)->SetIntArrayRegion(env, buf, i, 1, &ctl[i].sn);
    pthread_mutex_unlock(&mu);
    return n;
}

/* The handle is the controller's serial number. */
JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcOpenComm(JNIEnv *env, jobject o, jint adapter, jint sn, jint lun) {
    pthread_mutex_lock(&mu);
    load(0);
    int h = controller(sn) ? sn : -1;
    pthread_mutex_unlock(&mu);
    return h;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcCloseComm(JNIEnv *env, jobject o, jint handle) {
    pthread_mutex_lock(&mu);
    int rc = controller(handle) ? 0 : 1;
    pthread_mutex_unlock(&mu);
    return rc;
}

static void passThru(ctl_t *c, const unsigned char *q, int qn, buf_t r) {
    int op = (int)get(q, qn, 2, 2);
    unsigned sub = (unsigned)get(q, qn, 4, 1) << 24 | (unsigned)get(q, qn, 5, 1) << 16
                   | (unsigned)get(q, qn, 6, 1) << 8 | (unsigned)get(q, qn, 7, 1);
    if (op == 1 && sub == 0x00010000) {
        put(r, 40, 0, 4); /* clock tick value 0: one tick a second */
    } else if (op == 1 && sub == 0x00000108) {
        int nl = strlen(c->name), ml = strlen(c->model);
        put(r, 18, nl, 2);
        put(r, 20, 40, 2);
        put(r, 36, ml, 2);
        put(r, 38, 40 + nl, 2);
        putb(r, 52, c->name, nl);
        putb(r, 52 + nl, c->model, ml);
    } else if (op == 1 && sub == 0x0000010A) {
        put(r, 16, 0x100, 4); /* bit 8 set: no slot-based assignment */
    } else if (op == 41) {
        put(r, 10, 0x80, 1);
    } else if (op == 5) {
        put(r, 8, boot(c->sn), 4);
        put(r, 20, 0, 1);
    } else if (op == 0xFFFF) {
        put(r, 4, 1, 2); /* data update pull is not supported */
    } else if (op == 0xFFFE) {
        putb(r, 0, q, qn);
        put(r, 8 + 16, 350, 2);
        int len = (int)get(r.b, r.n, 8 + 20, 4) + 44;
        if (len >= 48 && 8 + len <= r.n && 8 + len <= qn) put(r, 8 + len - 4, crc32(r.b + 8, len - 4), 4);
    } else if (op == 0x81) {
        int want = (int)get(q, qn, 8, 4), k = 0;
        if (want == 0) want = 1;
        for (int i = 0; i < nevt; i++) {
            if (evt[i].sn != c->sn || ++k != want) continue;
            int tl = strlen(evt[i].text);
            put(r, 9, evt[i].sev, 1);
            put(r, 12, want, 4);
            put(r, 24, evt[i].t - boot(c->sn), 8);
            put(r, 32 + 8, tl, 2);
            put(r, 32 + 10, 12, 2);
            putb(r, 32 + 12, evt[i].text, tl);
            break;
        }
    } else if (op == 8 && get(q, qn, 4, 1) == 0x11) {
        int n = (int)get(q, qn, 11, 1);
        int same = n == (int)strlen(c->pw) && 12 + n <= qn && !memcmp(q + 12, c->pw, n);
        put(r, 4, same ? 0 : 0xFF, 1);
    } else if (op != 0x82) {
        putb(r, 0, q, qn);
        put(r, 4, 0, 2);
    }
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcPassThru(JNIEnv *env, jobject o, jint handle, jbyteArray cmd,
                                                     jint cmdLen, jbyteArray reply, jint replyLen, jint flags) {
    int qn = (*env)->GetArrayLength(env, cmd), rn = (*env)->GetArrayLength(env, reply);
    if (cmdLen < qn) qn = cmdLen;
    if (replyLen < rn) rn = replyLen;
    if (qn < 0 || rn < 0) return -1;
    unsigned char *q = calloc(qn + 1, 1), *b = calloc(rn + 1, 1);
    (*env)->GetByteArrayRegion(env, cmd, 0, qn, (jbyte *)q);
    pthread_mutex_lock(&mu);
    load(0);
    ctl_t *c = controller(handle);
    if (c) passThru(c, q, qn, (buf_t){b, rn});
    pthread_mutex_unlock(&mu);
    if (c) (*env)->SetByteArrayRegion(env, reply, 0, rn, (jbyte *)b);
    free(q);
    free(b);
    return c ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceNo(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    load(0);
    int n = nctl;
    pthread_mutex_unlock(&mu);
    return n;
}

/* One storage-controller device per controller, on path 0 with the controller's position as id. */
JNIEXPORT jint JNICALL Java_QuadeFen_NRC_NrcGetAllDeviceInfo(JNIEnv *env, jobject o, jintArray path, jintArray id,
                                                             jintArray lun, jintArray type, jobjectArray inquiry) {
    static const unsigned char ift[4] = {0x6A, 0x1E, 0xA0, 0x18};
    pthread_mutex_lock(&mu);
    int n = nctl, zero = 0, storage = 0x0c;
    if (n > (*env)->GetArrayLength(env, path)) n = (*env)->GetArrayLength(env, path);
    for (int i = 0; i < n; i++) {
        unsigned char b[256];
        buf_t r = {b, sizeof b};
        memset(b, ' ', sizeof b);
        memset(b, 0, 8);
        memset(b + 32, 0, sizeof b - 32);
        put(r, 0, storage, 1);
        put(r, 4, 0xEF, 1);
        putb(r, 8, ctl[i].name, strlen(ctl[i].name) < 8 ? strlen(ctl[i].name) : 8);
        putb(r, 16, ctl[i].model, strlen(ctl[i].model) < 16 ? strlen(ctl[i].model) : 16);
        putb(r, 240, ift, 4);
        (*env)->SetIntArrayRegion(env, path, i, 1, &zero);
        (*env)->SetIntArrayRegion(env, id, i, 1, &i);
        (*env)->SetIntArrayRegion(env, lun, i, 1, &zero);
        (*env)->SetIntArrayRegion(env, type, i, 1, &storage);
        setBytes(env, (*env)->GetObjectArrayElement(env, inquiry, i), b, sizeof b);
    }
    pthread_mutex_unlock(&mu);
    return 0;
}

/* ---- IFTHBAAPI ---- */

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Initialize(JNIEnv *env, jobject o) {
    pthread_mutex_lock(&mu);
    load(0);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_Terminate(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfAdapters(JNIEnv *env, jobject o) { return nhba; }

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_OpenHBA(JNIEnv *env, jobject o, jint index) {
    return index >= 0 && index < nhba ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_CloseHBA(JNIEnv *env, jobject o, jint index) {
    return index >= 0 && index < nhba ? 0 : 4;
}

JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetHBAAttr(JNIEnv *env, jobject o, jint index, jbyteArray wwn) {
    if (index < 0 || index >= nhba) return NULL;
    setBytes(env, wwn, hba[index].wwn, 8);
    return strings(env, hba[index].s, 11);
}

JNIEXPORT jint JNICALL Java_QuadeFen_HBAAPI_GetNumberOfPorts(JNIEnv *env, jobject o, jint index) {
    return index >= 0 && index < nhba ? hba[index].nports : 0;
}

JNIEXPORT jobjectArray JNICALL Java_QuadeFen_HBAAPI_GetPortsAttr(JNIEnv *env, jobject o, jint adapter, jint index,
                                                                 jbyteArray node, jbyteArray port, jbyteArray supported,
                                                                 jbyteArray active, jbyteArray fabric) {
    if (adapter < 0 || adapter >= nhba || index < 0 || index >= hba[adapter].nports) return NULL;
    port_t *p = &hba[adapter].port[index];
    setBytes(env, node, p->node, 8);
    setBytes(env, port, p->port, 8);
    setBytes(env, supported, p->fc4[0], 32);
    setBytes(env, active, p->fc4[1], 32);
    setBytes(env, fabric, p->fabric, 8);
    return strings(env, p->s, 9);
}

/* ---- CommFunc ---- */

JNIEXPORT jint JNICALL Java_QuadeFen_SnapshotAgent_Initialize(JNIEnv *env, jobject o, jint platform) {
    pthread_mutex_lock(&mu);
    load(0);
    pthread_mutex_unlock(&mu);
    return 0;
}

JNIEXPORT void JNICALL Java_QuadeFen_SnapshotAgent_Uninitialize(JNIEnv *env, jobject o) {}

static int lockedAt(long long id) {
    for (int i = 0; i < nlocked; i++)
        if (locked[i] == id) return i;
    return -1;
}

/* Replies start with 0xFDFA0000, the length at 4, the command at 6, rc at 8 and status at 10. */
JNIEXPORT jbyteArray JNICALL Java_QuadeFen_SnapshotAgent_CmdHandler(JNIEnv *env, jobject o, jbyteArray cmd, jint max) {
    static unsigned char b[16 + 32 * MAXV];
    int qn = (*env)->GetArrayLength(env, cmd), n = 12, rc = 0;
    unsigned char *q = calloc(qn + 1, 1);
    buf_t r = {b, sizeof b};
    (*env)->GetByteArrayRegion(env, cmd, 0, qn, (jbyte *)q);
    pthread_mutex_lock(&mu);
    load(0);
    memset(b, 0, sizeof b);
    int op = (int)get(q, qn, 6, 2);
    if (op == 2) {
        put(r, 12, nvol, 4);
        for (int i = 0; i < nvol; i++) {
            put(r, 16 + 32 * i, vol[i].disk, 4);
            put(r, 16 + 32 * i + 8, vol[i].type, 1);
            put(r, 16 + 32 * i + 24, vol[i].id, 8);
        }
        n = 16 + 32 * nvol;
    } else if (op == 0x14) {
        int disk = (int)get(q, qn, 16, 4), i = 0;
        while (i < nvol && vol[i].disk != disk) i++;
        if (i < nvol) {
            int len = strlen(vol[i].name);
            put(r, 12, 16, 4); /* the name's offset counts from byte 4 */
            put(r, 16, len, 4);
            putb(r, 20, vol[i].name, len);
            n = 20 + len;
        } else
            rc = 0xFFFF;
    } else if (op == 0x10) {
        long long id = get(q, qn, 62, 8);
        int i = 0;
        while (i < nvol && vol[i].id != id) i++;
        if (i == nvol)
            rc = 0xFFFF;
        else if (lockedAt(id) >= 0)
            rc = 0xFFFC;
        else if (nlocked < MAXV)
            locked[nlocked++] = id;
    } else if (op == 0x11) {
        int at = lockedAt(get(q, qn, 64 + 4 * (int)get(q, qn, 60, 4), 8));
        if (at < 0)
            rc = 0xFFFF;
        else
            locked[at] = locked[--nlocked];
    }
    pthread_mutex_unlock(&mu);
    free(q);
    put(r, 0, 0xFDFA0000LL, 4);
    put(r, 4, n - 4, 2);
    put(r, 6, op, 2);
    put(r, 8, rc, 2);
    if (n > max) n = max < 0 ? 0 : max;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)b);
    return a;
}

/* ---- VdsRaid ---- */

JNIEXPORT jint JNICALL Java_QuadeFen_VdsRaid_Initialize(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT void JNICALL Java_QuadeFen_VdsRaid_Uninitialize(JNIEnv *env, jobject o) {}

/* Answers with the command and reports it as one change notification through onNotify. */
JNIEXPORT jbyteArray JNICALL Java_QuadeFen_VdsRaid_CmdHandler(JNIEnv *env, jobject o, jbyteArray cmd, jint max) {
    int qn = (*env)->GetArrayLength(env, cmd);
    jbyte *q = (*env)->GetByteArrayElements(env, cmd, NULL);
    int n = qn < max ? qn : (max < 0 ? 0 : max), note = qn < 128 ? qn : 128;
    jbyteArray reply = (*env)->NewByteArray(env, n), data = (*env)->NewByteArray(env, note);
    (*env)->SetByteArrayRegion(env, reply, 0, n, q);
    (*env)->SetByteArrayRegion(env, data, 0, note, q);
    (*env)->ReleaseByteArrayElements(env, cmd, q, JNI_ABORT);
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z"), data);
    jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "onNotify", "(JLjava/util/ArrayList;)V");
    (*env)->CallVoidMethod(env, o, notify, (jlong)0, list);
    return reply;
}

/* ---- Syslog ---- */

static char *cstring(JNIEnv *env, jbyteArray a) {
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = calloc(n + 1, 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    return s;
}

JNIEXPORT void JNICALL Java_QuadeFen_Syslog_Writelog(JNIEnv *env, jobject o, jbyteArray source, jshort type,
                                                     jint category, jshort id, jshort reserved, jbyteArray text) {
    char *ident = cstring(env, source), *msg = cstring(env, text);
    openlog(ident, 0, LOG_USER);
    syslog(type == 1 ? LOG_ERR : type == 2 ? LOG_WARNING : LOG_INFO, "%s", msg);
    closelog();
    printf("%s: %s\n", ident, msg);
    fflush(stdout);
    free(ident);
    free(msg);
}
