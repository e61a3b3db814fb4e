/*
 * Stand-in for the native library SM7agent, and for the storage arrays behind it.
 *
 * No SCSI device or storage array exists here. This implements UTMDevice's native methods
 * over simulated devices: every regular file in the folder named by SM7AGENT_DEVICES is one
 * device, a file of key=value lines ('#' starts a comment):
 *   product     inquiry product id
 *   array       array label (a file without it is a plain disk, not an array volume)
 *   volume      volume label
 *   lun         LUN
 *   id          unique id, in hex
 *   utm         a UTM LUN's LUN status
 *   token       a UTM LUN's token access LBA
 *   maxio       a UTM LUN's max I/O blocks
 *   controller  the ref token of the controller behind the UTM LUN, in hex
 *   wwn         the array's world-wide name, in hex
 * A UTM LUN answers token requests and RPC calls as its controller would: procedure 1 with
 * a DiscoveryResponse holding its own descriptor, any other procedure with its arguments.
 * The token block holds the reply's status and first bytes; the blocks after it hold the rest.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define BLOCK 512
#define MAX_HANDLES 1024
#define SIGNATURE_BLOCK 512
#define DATA 52
#define FIRST_REPLY_BYTES (BLOCK - DATA)
#define COMMAND 184
#define TOKEN_REQUEST "Get UTM Token Value"
#define SIGNATURE "Universal Transport Mechanism LUN"

enum { PRODUCT, ARRAY, VOLUME, LUN, ID, UTM, TOKEN, MAXIO, CONTROLLER, WWN, KEYS };
static const char *KEY_NAMES[KEYS] =
    { "product", "array", "volume", "lun", "id", "utm", "token", "maxio", "controller", "wwn" };
static const char *STAMPS[] = { "hwr4", "fwr4", "swr4" };

typedef struct
{
    char value[KEYS][128];
    int has[KEYS];
} Device;

/* An open device, and the state of its UTM exchange. */
typedef struct
{
    char *path;
    int tokenRequested;
    long token;
    int hostTag;
    int polls;
    unsigned char *reply;
    int replyLength;
} Handle;

static Handle handles[MAX_HANDLES];
static long nextToken = 0x10000;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void fail(JNIEnv *env, const char *message, const char *path)
{
    char text[1024];
    snprintf(text, sizeof text, "%s: %s", message, path);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
}

/* Reads the device file; -1 when it is not there. */
static int loadDevice(const char *path, Device *d)
{
    char line[256], *eq;
    int i;
    FILE *f = fopen(path, "r");

    memset(d, 0, sizeof *d);
    if (f == NULL)
        return -1;
    while (fgets(line, sizeof line, f))
    {
        line[strcspn(line, "#\r\n")] = 0;
        if ((eq = strchr(line, '=')) == NULL)
            continue;
        *eq = 0;
        for (i = 0; i < KEYS; i++)
            if (strcmp(line, KEY_NAMES[i]) == 0)
            {
                snprintf(d->value[i], sizeof d->value[i], "%s", eq + 1);
                d->has[i] = 1;
            }
    }
    fclose(f);
    return 0;
}

static long number(const Device *d, int key)
{
    return strtol(d->value[key], NULL, 0);
}

/* Decodes the hex value into out; returns the byte count. */
static int hex(const char *text, unsigned char *out, int max)
{
    int n = 0;
    unsigned int byte;
    while (n < max && sscanf(text + 2 * n, "%2x", &byte) == 1)
        out[n++] = (unsigned char) byte;
    return n;
}

/* Writes the text as UTF-16BE; returns the byte count. */
static int utf16(const char *text, unsigned char *out, int max)
{
    int n = 0;
    for (; *text && n + 2 <= max; text++, n += 2)
    {
        out[n] = 0;
        out[n + 1] = (unsigned char) *text;
    }
    return n;
}

static void put32(unsigned char *p, unsigned long v)
{
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static unsigned long get32(const unsigned char *p)
{
    return (unsigned long) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int putOpaque(unsigned char *p, const char *hexText)
{
    int n = hex(hexText, p + 4, 64);
    put32(p, n);
    return 4 + ((n + 3) & ~3);
}

/* Answers the RPC call as the controller: the call's xid, accepted, SUCCESS, then the results. */
static void answer(Handle *h, const Device *d, const unsigned char *call, long length)
{
    long at = 24, out = 24;
    int i;

    for (i = 0; i < 2 && at + 8 <= length; i++)       /* the credential and the verifier */
        at += 8 + ((get32(call + at + 4) + 3) & ~3UL);
    if (at > length)
        at = length;
    free(h->reply);
    h->reply = calloc(length + 200, 1);
    memcpy(h->reply, call, 4);
    put32(h->reply + 4, 1);
    if (length >= 24 && get32(call + 20) == 1)
    {
        put32(h->reply + out, 1);
        out += 4;
        out += putOpaque(h->reply + out, d->value[CONTROLLER]);
        out += putOpaque(h->reply + out, d->value[WWN]);
    }
    else
    {
        memcpy(h->reply + out, call + at, length - at);
        out += length - at;
    }
    h->replyLength = out;
}

static Handle *handle(JNIEnv *env, jint h, Device *d)
{
    if (h < 0 || h >= MAX_HANDLES || handles[h].path == NULL)
    {
        fail(env, "Bad handle", "");
        return NULL;
    }
    if (loadDevice(handles[h].path, d) < 0)
    {
        fail(env, "Device lost", handles[h].path);
        return NULL;
    }
    return &handles[h];
}

static jobjectArray listDevices(JNIEnv *env)
{
    const char *dir = getenv("SM7AGENT_DEVICES");
    struct dirent **entries;
    struct stat st;
    char path[4096];
    jobjectArray result;
    int n, i, count = 0;
    char **paths;

    if (dir == NULL || (n = scandir(dir, &entries, NULL, alphasort)) < 0)
    {
        fail(env, "No device folder", dir ? dir : "SM7AGENT_DEVICES is not set");
        return NULL;
    }
    paths = calloc(n + 1, sizeof *paths);
    for (i = 0; i < n; i++)
    {
        snprintf(path, sizeof path, "%s/%s", dir, entries[i]->d_name);
        if (stat(path, &st) == 0 && S_ISREG(st.st_mode))
            paths[count++] = strdup(path);
        free(entries[i]);
    }
    free(entries);
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < count; i++)
    {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, paths[i]));
        free(paths[i]);
    }
    free(paths);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices(JNIEnv *env, jclass c)
{
    return listDevices(env);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates(JNIEnv *env, jclass c)
{
    return listDevices(env);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(JNIEnv *env, jobject self, jstring name)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    struct stat st;
    int h = -1, i;

    pthread_mutex_lock(&lock);
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode))
        fail(env, "Cannot open", path);
    else
    {
        for (i = 0; i < MAX_HANDLES && h < 0; i++)
            if (handles[i].path == NULL)
                h = i;
        if (h < 0)
            fail(env, "Too many open devices", path);
        else
            handles[h].path = strdup(path);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return h;
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeClose(JNIEnv *env, jobject self, jint h)
{
    pthread_mutex_lock(&lock);
    if (h >= 0 && h < MAX_HANDLES)
    {
        free(handles[h].path);
        free(handles[h].reply);
        memset(&handles[h], 0, sizeof handles[h]);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry(JNIEnv *env, jobject self,
    jint h, jbyteArray cdb, jbyteArray inqData, jint inqDataLength)
{
    unsigned char c[6] = {0}, data[256] = {0};
    Device d;
    int n = (*env)->GetArrayLength(env, cdb);

    (*env)->GetByteArrayRegion(env, cdb, 0, n < 6 ? n : 6, (jbyte *) c);
    pthread_mutex_lock(&lock);
    if (handle(env, h, &d) == NULL)
    {
        pthread_mutex_unlock(&lock);
        return;
    }
    pthread_mutex_unlock(&lock);
    if (!(c[1] & 1))
    {
        memset(data + 16, ' ', 16);
        memcpy(data + 16, d.value[PRODUCT], strnlen(d.value[PRODUCT], 16));
    }
    else if (d.has[ARRAY])
    {
        data[1] = c[2];
        if (c[2] >= 0xC0 && c[2] <= 0xC2)
            memcpy(data + 4, STAMPS[c[2] - 0xC0], 4);
        else if (c[2] == 0xC8)
        {
            data[11] = hex(d.value[ID], data + 12, 16);
            data[28] = utf16(d.value[VOLUME], data + 29, 76);
            data[106] = utf16(d.value[ARRAY], data + 107, 60);
            put32(data + 171, number(&d, LUN));
        }
    }
    n = (*env)->GetArrayLength(env, inqData);
    (*env)->SetByteArrayRegion(env, inqData, 0, c[4] < n ? c[4] : n, (jbyte *) data);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeRead(JNIEnv *env, jobject self,
    jint h, jlong block, jbyteArray buffer, jint length)
{
    int size = length * BLOCK, n = (*env)->GetArrayLength(env, buffer);
    unsigned char *data = calloc(size, 1);
    Device d;
    Handle *u;

    pthread_mutex_lock(&lock);
    if ((u = handle(env, h, &d)) != NULL)
    {
        if (u->tokenRequested && d.has[TOKEN] && block == number(&d, TOKEN))
        {
            u->tokenRequested = 0;
            u->token = nextToken++;
            put32(data + 40, 2);
            put32(data + DATA, u->token);
        }
        else if (u->reply != NULL && block == u->token)
        {
            put32(data + 32, u->hostTag);
            put32(data + 40, u->polls == 0 ? 1 : 0);    /* in progress, then complete */
            if (u->polls++ >= 1)
            {
                put32(data + 48, u->replyLength);
                memcpy(data + DATA, u->reply, u->replyLength < FIRST_REPLY_BYTES ? u->replyLength : FIRST_REPLY_BYTES);
            }
        }
        else if (u->reply != NULL && block == u->token + 1 && u->replyLength > FIRST_REPLY_BYTES)
            memcpy(data, u->reply + FIRST_REPLY_BYTES,
                   u->replyLength - FIRST_REPLY_BYTES < size ? u->replyLength - FIRST_REPLY_BYTES : size);
        else if (block == SIGNATURE_BLOCK && d.has[UTM])
        {
            memcpy(data + DATA, SIGNATURE, strlen(SIGNATURE));
            put32(data + 89, number(&d, UTM));
            put32(data + 93, number(&d, TOKEN));
            put32(data + 97, number(&d, MAXIO));
        }
    }
    pthread_mutex_unlock(&lock);
    if (u != NULL)
        (*env)->SetByteArrayRegion(env, buffer, 0, size < n ? size : n, (jbyte *) data);
    free(data);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeWrite(JNIEnv *env, jobject self,
    jint h, jlong block, jbyteArray buffer, jint length)
{
    int size = length * BLOCK, n = (*env)->GetArrayLength(env, buffer);
    unsigned char *data = calloc(size, 1);
    Device d;
    Handle *u;
    long messageLength;

    (*env)->GetByteArrayRegion(env, buffer, 0, size < n ? size : n, (jbyte *) data);
    pthread_mutex_lock(&lock);
    if ((u = handle(env, h, &d)) != NULL && size > COMMAND)
    {
        if (d.has[TOKEN] && block == number(&d, TOKEN)
            && memcmp(data + COMMAND, TOKEN_REQUEST, strlen(TOKEN_REQUEST)) == 0)
            u->tokenRequested = 1;
        else if (u->token != 0 && block == u->token)
        {
            messageLength = data[132] << 8 | data[133];
            if (messageLength > size - COMMAND)
                messageLength = size - COMMAND;
            answer(u, &d, data + COMMAND, messageLength);
            u->hostTag = get32(data + 160);
            u->polls = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    free(data);
}
