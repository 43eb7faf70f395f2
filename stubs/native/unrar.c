/*
 * Stand-in for the native library "unrar" behind org.openintents.unrar.RarService (the original
 * library cannot be had). It implements the same JNI entry points (init0, list0, extract0) and
 * calls back onList, onTotalSize, onExtract, onContent, onGetPassword and onMissingVolume as the
 * Java side expects, handing the reading of RAR (4 and 5, also multi-volume) to libarchive.
 * Results are the unrar error codes of RarErrorCode. libarchive reads no encrypted RAR data and
 * no archive comment: an encrypted entry asks for the password and then ends with UNKNOWN (21),
 * or with MISSING_PASSWORD (22) when there is none; onComment is never called.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

enum { SUCCESS = 0, BAD_DATA = 12, BAD_ARCHIVE = 13, EOPEN = 15, UNKNOWN = 21, MISSING_PASSWORD = 22 };
enum { FLAG_ENCRYPTED = 4, FLAG_DIRECTORY = 32 };
#define MAX_VOLUMES 999

static jmethodID onList, onTotalSize, onExtract, onContent, onGetPassword, onMissingVolume;

JNIEXPORT void JNICALL Java_org_openintents_unrar_RarService_init0(JNIEnv *env, jclass cls) {
    onList = (*env)->GetMethodID(env, cls, "onList", "(Ljava/lang/String;IJI)V");
    onTotalSize = (*env)->GetMethodID(env, cls, "onTotalSize", "(J)V");
    onExtract = (*env)->GetMethodID(env, cls, "onExtract", "(Ljava/lang/String;IJI)Z");
    onContent = (*env)->GetMethodID(env, cls, "onContent", "(Ljava/nio/ByteBuffer;)V");
    onGetPassword = (*env)->GetMethodID(env, cls, "onGetPassword", "()Ljava/lang/String;");
    onMissingVolume = (*env)->GetMethodID(env, cls, "onMissingVolume", "(Ljava/lang/String;)V");
}

/* ---- volumes ---- */

typedef struct {
    char *names[MAX_VOLUMES + 1]; /* NULL-terminated list of the volumes found */
    int count;
    char missing[PATH_MAX];       /* name of the volume after the last one found */
} volumes;

static uint32_t le(const unsigned char *p, int n) {
    uint32_t v = 0;
    while (n--) v = v << 8 | p[n];
    return v;
}

/* Reads a RAR5 variable-length number at *p, moving *p past it. */
static uint64_t vint(const unsigned char **p, const unsigned char *end) {
    uint64_t v = 0;
    for (int shift = 0; *p < end && shift < 64; shift += 7) {
        unsigned char b = *(*p)++;
        v |= (uint64_t) (b & 0x7f) << shift;
        if (!(b & 0x80)) break;
    }
    return v;
}

/*
 * Walks the block headers of one volume. *volume tells whether it is part of a volume set and
 * *newNumbering whether volumes are named "name.partN.rar". Returns 1 when another volume
 * follows, as the end-of-archive block says (or, without one, as the volume flag says).
 */
static int scan_volume(const char *path, int *volume, int *newNumbering) {
    unsigned char h[64];
    int more = -1;
    *volume = *newNumbering = 0;
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    size_t n = fread(h, 1, 8, f);
    if (n >= 7 && !memcmp(h, "Rar!\x1a\x07\x00", 7)) {
        for (uint64_t pos = 7; more < 0; ) {
            if (fseeko(f, (off_t) pos, SEEK_SET) || fread(h, 1, 36, f) < 7) break;
            unsigned type = h[2], flags = le(h + 3, 2), size = le(h + 5, 2);
            uint64_t add = flags & 0x8000 ? le(h + 7, 4) : 0;
            if ((type == 0x74 || type == 0x7a) && (flags & 0x100)) add += (uint64_t) le(h + 32, 4) << 32;
            if (type == 0x73) {
                *volume = flags & 1;
                *newNumbering = (flags & 0x10) != 0;
                if (flags & 0x80) break; /* encrypted headers */
            }
            if (type == 0x7b) more = flags & 1;
            if (size < 7) break;
            pos += size + add;
        }
    } else if (n == 8 && !memcmp(h, "Rar!\x1a\x07\x01\x00", 8)) {
        *newNumbering = 1;
        for (uint64_t pos = 8; more < 0; ) {
            if (fseeko(f, (off_t) pos, SEEK_SET) || (n = fread(h, 1, sizeof h, f)) < 7) break;
            const unsigned char *p = h + 4, *end = h + n;
            uint64_t headerSize = vint(&p, end);
            uint64_t next = pos + (uint64_t) (p - h) + headerSize;
            uint64_t type = vint(&p, end), flags = vint(&p, end), data = 0;
            if (flags & 1) vint(&p, end);
            if (flags & 2) data = vint(&p, end);
            if (type == 1) *volume = vint(&p, end) & 1;
            else if (type == 4) break; /* encrypted headers */
            else if (type == 5) more = vint(&p, end) & 1;
            if (headerSize == 0) break;
            pos = next + data;
        }
    }
    fclose(f);
    return more < 0 ? *volume : more;
}

/* The name of the volume after cur: "a.part1.rar" -> "a.part2.rar", "a.rar" -> "a.r00" -> "a.r01". */
static void next_volume(const char *cur, char *out, int newNumbering) {
    snprintf(out, PATH_MAX, "%s", cur);
    char *ext = strrchr(out, '.');
    if (!ext) return;
    if (newNumbering) {
        char *d = ext;
        while (d > out && d[-1] >= '0' && d[-1] <= '9') {
            if (*--d != '9') { ++*d; return; }
            *d = '0';
        }
        /* all nines: one more digit */
        memmove(d + 1, d, strlen(d) + 1);
        *d = '1';
    } else if (!strcasecmp(ext, ".rar") || strlen(ext) != 4) {
        strcpy(ext, ".r00");
    } else if (ext[3] != '9') {
        ext[3]++;
    } else {
        ext[3] = '0';
        if (ext[2] != '9') ext[2]++; else { ext[2] = '0'; ext[1]++; }
    }
}

/* Collects the volumes of the set that path starts; returns whether one is still missing. */
static int find_volumes(const char *path, volumes *v) {
    int volume, newNumbering, more = scan_volume(path, &volume, &newNumbering);
    v->count = 0;
    v->names[v->count++] = strdup(path);
    v->missing[0] = 0;
    while (more && v->count < MAX_VOLUMES) {
        int vol, nn;
        next_volume(v->names[v->count - 1], v->missing, newNumbering);
        if (access(v->missing, F_OK) != 0) break;
        v->names[v->count++] = strdup(v->missing);
        v->missing[0] = 0;
        more = scan_volume(v->names[v->count - 1], &vol, &nn);
    }
    v->names[v->count] = NULL;
    return v->missing[0] != 0;
}

static void free_volumes(volumes *v) {
    for (int i = 0; i < v->count; i++) free(v->names[i]);
    v->count = 0;
}

/* ---- entries ---- */

static jstring entry_name(JNIEnv *env, struct archive_entry *e) {
    const wchar_t *w = archive_entry_pathname_w(e);
    const char *s = w ? NULL : archive_entry_pathname(e);
    size_t n = w ? wcslen(w) : s ? strlen(s) : 0;
    jchar *c = malloc((2 * n + 1) * sizeof(jchar)); /* a char above U+FFFF takes two */
    size_t len = 0;
    for (size_t i = 0; i < n; i++) {
        uint32_t ch = w ? (uint32_t) w[i] : (unsigned char) s[i];
        if (ch >= 0x10000) {
            ch -= 0x10000;
            c[len++] = (jchar) (0xd800 + (ch >> 10));
            c[len++] = (jchar) (0xdc00 + (ch & 0x3ff));
        } else {
            c[len++] = (jchar) ch;
        }
    }
    jstring r = (*env)->NewString(env, c, (jsize) len);
    free(c);
    return r;
}

static int entry_flags(struct archive_entry *e) {
    return (archive_entry_is_data_encrypted(e) > 0 ? FLAG_ENCRYPTED : 0)
        | (archive_entry_filetype(e) == AE_IFDIR ? FLAG_DIRECTORY : 0);
}

/* Local time in MS-DOS form, 0 when unknown. */
static jint entry_time(struct archive_entry *e) {
    struct tm tm;
    time_t t = archive_entry_mtime(e);
    if (!archive_entry_mtime_is_set(e) || !localtime_r(&t, &tm) || tm.tm_year < 80) return 0;
    return (jint) ((uint32_t) (tm.tm_year - 80) << 25 | (uint32_t) (tm.tm_mon + 1) << 21 | tm.tm_mday << 16
        | tm.tm_hour << 11 | tm.tm_min << 5 | tm.tm_sec / 2);
}

static jlong entry_size(struct archive_entry *e) {
    return archive_entry_size_is_set(e) ? (jlong) archive_entry_size(e) : 0;
}

/* ---- reading ---- */

typedef struct {
    JNIEnv *env;
    jobject self;
    volumes v;
    int missing;
    struct archive *a;
} session;

static int open_archive(session *s, JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return EOPEN;
    s->env = env;
    s->self = self;
    int exists = access(p, R_OK) == 0;
    s->missing = exists && find_volumes(p, &s->v);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!exists) return EOPEN;
    s->a = archive_read_new();
    archive_read_support_format_rar(s->a);
    archive_read_support_format_rar5(s->a);
    if (archive_read_open_filenames(s->a, (const char **) s->v.names, 65536) != ARCHIVE_OK) {
        int code = archive_errno(s->a) == ENOENT ? EOPEN : BAD_ARCHIVE;
        archive_read_free(s->a);
        free_volumes(&s->v);
        return code;
    }
    return SUCCESS;
}

static void close_archive(session *s) {
    archive_read_free(s->a);
    free_volumes(&s->v);
}

/* The result of a run that stopped with code: a missing volume first reports its name. */
static int finish(session *s, int code) {
    if ((*s->env)->ExceptionCheck(s->env)) return SUCCESS; /* the exception is the result */
    if (s->missing) {
        jstring name = (*s->env)->NewStringUTF(s->env, s->v.missing);
        (*s->env)->CallVoidMethod(s->env, s->self, onMissingVolume, name);
        return EOPEN;
    }
    return code;
}

/* Asks for the password of an encrypted entry, which libarchive cannot decrypt. */
static int password_result(session *s) {
    jstring pw = (jstring) (*s->env)->CallObjectMethod(s->env, s->self, onGetPassword);
    if ((*s->env)->ExceptionCheck(s->env)) return SUCCESS;
    int empty = pw == NULL || (*s->env)->GetStringLength(s->env, pw) == 0;
    return empty ? MISSING_PASSWORD : UNKNOWN;
}

static int header_error(session *s) {
    return archive_read_has_encrypted_entries(s->a) > 0 ? password_result(s) : BAD_ARCHIVE;
}

JNIEXPORT jint JNICALL Java_org_openintents_unrar_RarService_list0(JNIEnv *env, jobject self, jstring path) {
    session s;
    struct archive_entry *e;
    int r, code = SUCCESS;
    if ((r = open_archive(&s, env, self, path)) != SUCCESS) return r;
    while ((r = archive_read_next_header(s.a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
        jstring name = entry_name(env, e);
        (*env)->CallVoidMethod(env, self, onList, name, entry_flags(e), entry_size(e), entry_time(e));
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env)) break;
    }
    if (r != ARCHIVE_EOF && !(*env)->ExceptionCheck(env)) code = header_error(&s);
    code = finish(&s, code);
    close_archive(&s);
    return code;
}

JNIEXPORT jint JNICALL Java_org_openintents_unrar_RarService_extract0(JNIEnv *env, jobject self, jstring path) {
    session s;
    struct archive_entry *e;
    int r, code = SUCCESS;
    jlong total = 0;
    /* first pass: the total size for progress */
    if ((r = open_archive(&s, env, self, path)) != SUCCESS) return r;
    while ((r = archive_read_next_header(s.a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) total += entry_size(e);
    close_archive(&s);
    (*env)->CallVoidMethod(env, self, onTotalSize, total);
    if ((*env)->ExceptionCheck(env)) return SUCCESS;

    if ((r = open_archive(&s, env, self, path)) != SUCCESS) return r;
    size_t size = 1 << 16;
    char *buf = malloc(size);
    while (code == SUCCESS && ((r = archive_read_next_header(s.a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN)) {
        jstring name = entry_name(env, e);
        jboolean wanted = (*env)->CallBooleanMethod(env, self, onExtract, name, entry_flags(e), entry_size(e), entry_time(e));
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env)) break;
        if (!wanted) continue; /* the next header skips the data */
        if (archive_entry_is_data_encrypted(e) > 0) {
            code = password_result(&s);
            break;
        }
        la_ssize_t n;
        while ((n = archive_read_data(s.a, buf, size)) > 0) {
            jobject bb = (*env)->NewDirectByteBuffer(env, buf, n);
            (*env)->CallVoidMethod(env, self, onContent, bb);
            (*env)->DeleteLocalRef(env, bb);
            if ((*env)->ExceptionCheck(env)) break;
        }
        if ((*env)->ExceptionCheck(env)) break;
        if (n < 0) code = BAD_DATA;
    }
    if (code == SUCCESS && r != ARCHIVE_EOF && r != ARCHIVE_OK && r != ARCHIVE_WARN && !(*env)->ExceptionCheck(env)) code = header_error(&s);
    free(buf);
    if (code != MISSING_PASSWORD && code != UNKNOWN) code = finish(&s, code);
    close_archive(&s);
    return code;
}
