/*
 * Stand-in for RJCBRT.dll, the native half of the RJCB runtime, on a machine with no COM.
 * Its only COM objects are Java objects, and every call on them goes through
 * com.ibm.rjcb.RJCBDispatch. A handle stands for one interface pointer with its own count.
 * The registry is a folder of text files, one row a line, tab-separated: RJCB_REGISTRY,
 * else ~/.rjcb/registry. No lock of ours is held while Java code runs.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <libgen.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define E_NOINTERFACE           0x80004002
#define E_POINTER               0x80004003
#define REGDB_E_CLASSNOTREG     0x80040154
#define CO_E_CLASSSTRING        0x800401F3
#define CO_E_NOTINITIALIZED     0x800401F0
#define CO_E_OBJNOTREG          0x800401FB
#define CO_E_OBJISREG           0x800401FC
#define MK_E_UNAVAILABLE        0x800401E3
#define DISP_E_UNKNOWNNAME      0x80020006
#define DISP_E_EXCEPTION        0x80020009
#define CONNECT_E_NOCONNECTION  0x80040200
#define CONNECT_E_CANNOTCONNECT 0x80040202
#define E_INVALIDARG            0x80070057
#define E_FILENOTFOUND          0x80070002

#define IID_IUNKNOWN     "00000000-0000-0000-C000-000000000046"
#define IID_IDISPATCH    "00020400-0000-0000-C000-000000000046"
#define IID_IENUMVARIANT "00020404-0000-0000-C000-000000000046"

#define PROXY "com/ibm/rjcb/ComObjectProxy"
#define DISPATCH "com/ibm/rjcb/RJCBDispatch"

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static __thread int com_ready;  /* COM initialized on this thread */
static int multithreaded;       /* mode recorded by EnableMultithreadingSupport */

/* ---- JNI helpers: each does nothing while an exception is pending ---- */

#define PENDING ((*env)->ExceptionCheck(env))

static jstring jstr(JNIEnv *env, const char *s)
{
    return (!s || PENDING) ? NULL : (*env)->NewStringUTF(env, s);
}

/* malloc'd copy of a Java string, NULL for null */
static char *cstr(JNIEnv *env, jstring s)
{
    const char *u;
    char *r;
    if (!s || PENDING) return NULL;
    u = (*env)->GetStringUTFChars(env, s, NULL);
    r = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static jboolean isa(JNIEnv *env, jobject o, const char *cls)
{
    jclass c;
    if (!o || PENDING) return JNI_FALSE;
    c = (*env)->FindClass(env, cls);
    return c && (*env)->IsInstanceOf(env, o, c);
}

/* call an instance method of obj, or a static one of class cls when cls is given */
static jvalue jcall(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig, ...)
{
    jvalue r;
    jclass c;
    jmethodID m;
    va_list ap;
    char t = strchr(sig, ')')[1];
    r.j = 0;
    if (PENDING || (!cls && !obj)) return r;
    c = cls ? (*env)->FindClass(env, cls) : (*env)->GetObjectClass(env, obj);
    m = !c ? NULL : cls ? (*env)->GetStaticMethodID(env, c, name, sig) : (*env)->GetMethodID(env, c, name, sig);
    if (!m) return r;
    va_start(ap, sig);
    if (cls) {
        if (t == 'Z') r.z = (*env)->CallStaticBooleanMethodV(env, c, m, ap);
        else if (t == 'V') (*env)->CallStaticVoidMethodV(env, c, m, ap);
        else r.l = (*env)->CallStaticObjectMethodV(env, c, m, ap);
    } else {
        if (t == 'Z') r.z = (*env)->CallBooleanMethodV(env, obj, m, ap);
        else if (t == 'I') r.i = (*env)->CallIntMethodV(env, obj, m, ap);
        else if (t == 'J') r.j = (*env)->CallLongMethodV(env, obj, m, ap);
        else if (t == 'V') (*env)->CallVoidMethodV(env, obj, m, ap);
        else r.l = (*env)->CallObjectMethodV(env, obj, m, ap);
    }
    va_end(ap);
    return r;
}

static jobject jnew(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c;
    jmethodID m;
    jobject r = NULL;
    va_list ap;
    if (PENDING) return NULL;
    c = (*env)->FindClass(env, cls);
    m = c ? (*env)->GetMethodID(env, c, "<init>", sig) : NULL;
    if (!m) return NULL;
    va_start(ap, sig);
    r = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return r;
}

static void throw_com(JNIEnv *env, jint hr, jstring source, jstring message)
{
    jobject e = jnew(env, "com/ibm/rjcb/ComException", "(ILjava/lang/String;Ljava/lang/String;)V", hr, source, message);
    if (e) (*env)->Throw(env, e);
}

/* throw ComException(hr, "RJCBRT", message) */
static void fail(JNIEnv *env, jint hr, const char *fmt, ...)
{
    char msg[1024];
    va_list ap;
    if (PENDING) return;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    throw_com(env, hr, jstr(env, "RJCBRT"), jstr(env, msg));
}

/* a pending exception other than a ComException becomes ComException(hr, its class name, its message) */
static void convert(JNIEnv *env, jint hr)
{
    jthrowable t = (*env)->ExceptionOccurred(env);
    jobject name;
    if (!t) return;
    (*env)->ExceptionClear(env);
    if (isa(env, t, "com/ibm/rjcb/ComException")) {
        (*env)->Throw(env, t);
        return;
    }
    name = jcall(env, jcall(env, t, NULL, "getClass", "()Ljava/lang/Class;").l, NULL, "getName", "()Ljava/lang/String;").l;
    throw_com(env, hr, name, jcall(env, t, NULL, "getMessage", "()Ljava/lang/String;").l);
}

static int ready(JNIEnv *env)
{
    if (!com_ready) fail(env, CO_E_NOTINITIALIZED, "CoInitialize has not been called on this thread");
    return com_ready;
}

/* GUIDs compare without braces and case */
static int same_id(const char *a, const char *b)
{
    size_t n;
    if (!a || !b) return 0;
    if (*a == '{') a++;
    if (*b == '{') b++;
    n = strcspn(a, "}");
    return n == strcspn(b, "}") && strncasecmp(a, b, n) == 0;
}

/* ---- registry: one file a kind, one row a line, fields split by tabs ---- */

static void reg_file(char *buf, const char *kind)
{
    const char *dir = getenv("RJCB_REGISTRY");
    char home[PATH_MAX], *p;
    if (!dir || !*dir) {
        snprintf(home, sizeof home, "%s/.rjcb/registry", getenv("HOME") ? getenv("HOME") : ".");
        dir = home;
    }
    snprintf(buf, PATH_MAX, "%s/", dir);
    for (p = strchr(buf + 1, '/'); p; p = strchr(p + 1, '/')) {
        *p = 0;
        mkdir(buf, 0755);
        *p = '/';
    }
    strncat(buf, kind, PATH_MAX - strlen(buf) - 1);
}

/* the rows of a registry file; the caller frees each and the array */
static char **reg_rows(const char *kind, int *n)
{
    char path[PATH_MAX], *line = NULL, **rows = NULL;
    size_t cap = 0;
    ssize_t len;
    FILE *f;
    *n = 0;
    reg_file(path, kind);
    if (!(f = fopen(path, "r"))) return NULL;
    while ((len = getline(&line, &cap, f)) > 0) {
        if (line[len - 1] == '\n') line[len - 1] = 0;
        if (!*line) continue;
        rows = realloc(rows, (*n + 1) * sizeof *rows);
        rows[(*n)++] = strdup(line);
    }
    free(line);
    fclose(f);
    return rows;
}

static void free_rows(char **rows, int n)
{
    while (n > 0) free(rows[--n]);
    free(rows);
}

/* split a row in place; returns the number of fields */
static int split(char *row, char **f, int max)
{
    int n = 0;
    while (n < max) {
        f[n++] = row;
        if (!(row = strchr(row, '\t'))) break;
        *row++ = 0;
    }
    return n;
}

/* copy of the row whose field col is key, or NULL */
static char *reg_find(const char *kind, int col, const char *key)
{
    char **rows, *r = NULL, *f[64], *copy;
    int n, i;
    LOCK;
    rows = reg_rows(kind, &n);
    UNLOCK;
    for (i = 0; i < n && !r && key; i++) {
        copy = strdup(rows[i]);
        if (split(copy, f, 64) > col && same_id(f[col], key)) r = strdup(rows[i]);
        free(copy);
    }
    free_rows(rows, n);
    return r;
}

/* rewrites a registry file without the row of key, adding row when given; 1 when key was there */
static int reg_write(const char *kind, const char *key, const char *row)
{
    char path[PATH_MAX], tmp[PATH_MAX + 4], **rows;
    int n, i, found = 0;
    size_t k = strlen(key);
    FILE *f;
    LOCK;
    rows = reg_rows(kind, &n);
    reg_file(path, kind);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    if ((f = fopen(tmp, "w"))) {
        for (i = 0; i < n; i++) {
            if (strncasecmp(rows[i], key, k) == 0 && (rows[i][k] == 0 || rows[i][k] == '\t')) found = 1;
            else fprintf(f, "%s\n", rows[i]);
        }
        if (row) fprintf(f, "%s\n", row);
        fclose(f);
        rename(tmp, path);
    }
    UNLOCK;
    free_rows(rows, n);
    return found;
}

/* a row from n strings and the elements of tail, joined by tabs */
static char *join(JNIEnv *env, jstring *s, int n, jobjectArray tail)
{
    size_t len = 1;
    char *r = calloc(1, 1), *v;
    int i, m = tail ? (*env)->GetArrayLength(env, tail) : 0;
    for (i = 0; i < n + m; i++) {
        v = cstr(env, i < n ? s[i] : (jstring) (*env)->GetObjectArrayElement(env, tail, i - n));
        len += (v ? strlen(v) : 0) + 1;
        r = realloc(r, len);
        if (i) strcat(r, "\t");
        if (v) strcat(r, v);
        free(v);
    }
    return r;
}

/* Object[][] of a registry file: the first `strings` fields as Strings (empty is null), then
   the rest as one String[] when tail, then extra as a String when given */
static jobjectArray reg_table(JNIEnv *env, const char *kind, int strings, int tail, const char *extra)
{
    char **rows, *f[64];
    int n, i, j, nf;
    jclass obj = (*env)->FindClass(env, "java/lang/Object"), str = (*env)->FindClass(env, "java/lang/String");
    jobjectArray table, row, rest;
    rows = reg_rows(kind, &n);
    table = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[Ljava/lang/Object;"), NULL);
    for (i = 0; i < n && table; i++) {
        nf = split(rows[i], f, 64);
        row = (*env)->NewObjectArray(env, strings + (tail || extra), obj, NULL);
        for (j = 0; j < strings; j++)
            (*env)->SetObjectArrayElement(env, row, j, j < nf && *f[j] ? jstr(env, f[j]) : NULL);
        if (tail) {
            rest = (*env)->NewObjectArray(env, nf > strings ? nf - strings : 0, str, NULL);
            for (j = strings; j < nf; j++) (*env)->SetObjectArrayElement(env, rest, j - strings, jstr(env, f[j]));
            (*env)->SetObjectArrayElement(env, row, strings, rest);
        }
        if (extra) (*env)->SetObjectArrayElement(env, row, strings, jstr(env, extra));
        (*env)->SetObjectArrayElement(env, table, i, row);
    }
    free_rows(rows, n);
    return table;
}

static const char *self_path(void)
{
    Dl_info info;
    return dladdr((void *) self_path, &info) && info.dli_fname ? info.dli_fname : "RJCBRT.dll";
}

static void reg_put(JNIEnv *env, const char *kind, jstring *s, int n, jobjectArray tail)
{
    char *row = join(env, s, n, tail), *key = strdup(row);
    key[strcspn(key, "\t")] = 0;
    reg_write(kind, key, row);
    free(key);
    free(row);
}

static void reg_remove(JNIEnv *env, const char *kind, const char *what, jstring id)
{
    char *key = cstr(env, id);
    if (!key || !reg_write(kind, key, NULL)) fail(env, E_FILENOTFOUND, "%s \"%s\" is not registered", what, key ? key : "");
    free(key);
}

/* register or unregister a file by its full path; registering needs the file */
static void reg_path(JNIEnv *env, const char *kind, const char *file, int add)
{
    char full[PATH_MAX];
    if (!realpath(file, full)) {
        if (add) {
            fail(env, E_FILENOTFOUND, "The system cannot find the file \"%s\"", file);
            return;
        }
        snprintf(full, sizeof full, "%s", file);
    }
    if (add) reg_write(kind, full, full);
    else if (!reg_write(kind, full, NULL)) fail(env, E_FILENOTFOUND, "\"%s\" is not registered", file);
}

static void reg_jpath(JNIEnv *env, const char *kind, jstring file, int add)
{
    char *s = cstr(env, file);
    reg_path(env, kind, s ? s : "", add);
    free(s);
}

/* ---- RJCBInstallUtilities ---- */

#define INSTALL(name) JNICALL Java_com_ibm_rjcb_RJCBInstallUtilities_##name

JNIEXPORT void INSTALL(registerDllServer)(JNIEnv *env, jclass c, jstring dll)
{
    reg_jpath(env, "dllservers", dll, 1);
}

JNIEXPORT void INSTALL(unregisterDllServer)(JNIEnv *env, jclass c, jstring dll)
{
    reg_jpath(env, "dllservers", dll, 0);
}

JNIEXPORT void INSTALL(registerTypeLibrary)(JNIEnv *env, jclass c, jstring lib)
{
    reg_jpath(env, "typelibs", lib, 1);
}

JNIEXPORT void INSTALL(unregisterTypeLibrary)(JNIEnv *env, jclass c, jstring lib)
{
    reg_jpath(env, "typelibs", lib, 0);
}

/* the path of the DLL's copy in the folder */
static char *installed(JNIEnv *env, jstring dll, jstring folder)
{
    char *d = cstr(env, dll), *f = cstr(env, folder), *r = malloc(PATH_MAX);
    snprintf(r, PATH_MAX, "%s/%s", f ? f : ".", basename(d ? d : ""));
    free(d);
    free(f);
    return r;
}

JNIEXPORT void INSTALL(installDll)(JNIEnv *env, jclass c, jstring dll, jstring folder)
{
    char *src = cstr(env, dll), *dst = installed(env, dll, folder), buf[65536];
    struct stat a, b;   /* a DLL already in the folder is registered where it lies */
    int same = src && !stat(src, &a) && !stat(dst, &b) && a.st_dev == b.st_dev && a.st_ino == b.st_ino;
    FILE *in = src ? fopen(src, "rb") : NULL, *out = in && !same ? fopen(dst, "wb") : NULL;
    size_t n;
    if (!out && !same) fail(env, E_FILENOTFOUND, "Cannot copy \"%s\" to \"%s\"", src ? src : "", dst);
    while (out && (n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    if (in) fclose(in);
    if (out) fclose(out);
    if (out || same) reg_path(env, "dllservers", dst, 1);
    free(src);
    free(dst);
}

JNIEXPORT void INSTALL(uninstallDll)(JNIEnv *env, jclass c, jstring dll, jstring folder)
{
    char *dst = installed(env, dll, folder);
    reg_path(env, "dllservers", dst, 0);
    if (!PENDING) unlink(dst);
    free(dst);
}

JNIEXPORT void INSTALL(registerJavaVM)(JNIEnv *env, jclass c, jstring id, jstring dll, jobjectArray options)
{
    jstring s[2] = { id, dll };
    reg_put(env, "javavms", s, 2, options);
}

JNIEXPORT void INSTALL(unregisterJavaVM)(JNIEnv *env, jclass c, jstring id)
{
    reg_remove(env, "javavms", "Java VM", id);
}

JNIEXPORT jobjectArray INSTALL(getAllRegisteredJavaVMs)(JNIEnv *env, jclass c)
{
    return reg_table(env, "javavms", 2, 1, NULL);
}

JNIEXPORT void INSTALL(registerJavaServer)(JNIEnv *env, jclass c, jstring id, jstring classpath, jobjectArray imports)
{
    jstring s[2] = { id, classpath };
    reg_put(env, "javaservers", s, 2, imports);
}

JNIEXPORT void INSTALL(unregisterJavaServer)(JNIEnv *env, jclass c, jstring id)
{
    reg_remove(env, "javaservers", "Java server", id);
}

JNIEXPORT jobjectArray INSTALL(getAllRegisteredJavaServers)(JNIEnv *env, jclass c)
{
    return reg_table(env, "javaservers", 2, 1, NULL);
}

JNIEXPORT void INSTALL(registerJavaClass)(JNIEnv *env, jclass c, jstring progId, jstring clsid,
                                          jstring classname, jstring jvmId, jstring serverId)
{
    jstring s[5] = { progId, clsid, classname, jvmId, serverId };
    reg_put(env, "javaclasses", s, 5, NULL);
}

JNIEXPORT void INSTALL(unregisterJavaClass)(JNIEnv *env, jclass c, jstring progId)
{
    reg_remove(env, "javaclasses", "Java class", progId);
}

JNIEXPORT jobjectArray INSTALL(getAllRegisteredJavaClasses)(JNIEnv *env, jclass c)
{
    return reg_table(env, "javaclasses", 5, 0, self_path());
}

/* ---- handles ---- */

typedef struct {
    int refs;             /* 0: free */
    int identity;         /* the IUnknown identity of its object */
    jobject obj;          /* the Java object, null for a wrapped class */
    jobject own;          /* the object's own RJCBDispatch */
    jobject disp;         /* this interface's RJCBDispatch; null for an enumerator */
    jobjectArray items;   /* an enumerator's elements */
    int pos;              /* an enumerator's place */
} entry;

static entry *tab;
static jlong ntab, captab;

static jobject gref(JNIEnv *env, jobject o)
{
    return o ? (*env)->NewGlobalRef(env, o) : NULL;
}

static jobject lref(JNIEnv *env, jobject o)
{
    return o ? (*env)->NewLocalRef(env, o) : NULL;
}

static jlong add(JNIEnv *env, jobject obj, jobject own, jobject disp, jobjectArray items, int pos, int identity)
{
    entry e;
    jlong h;
    if (PENDING) return 0;
    e.refs = 1;
    e.identity = identity;
    e.obj = gref(env, obj);
    e.own = gref(env, own);
    e.disp = gref(env, disp);
    e.items = gref(env, items);
    e.pos = pos;
    LOCK;
    if (ntab == captab) tab = realloc(tab, (captab = captab ? 2 * captab : 64) * sizeof *tab);
    tab[ntab++] = e;
    h = ntab;
    UNLOCK;
    return h;
}

static int live(jlong h)
{
    return h > 0 && h <= ntab && tab[h - 1].refs > 0;
}

/* a copy of the entry of h with local references; 0 (and E_POINTER unless quiet) when h is not live */
static int peek(JNIEnv *env, jlong h, entry *e, int quiet)
{
    int ok;
    LOCK;
    if ((ok = live(h))) {
        *e = tab[h - 1];
        e->obj = lref(env, e->obj);
        e->own = lref(env, e->own);
        e->disp = lref(env, e->disp);
        e->items = lref(env, e->items);
    }
    UNLOCK;
    if (!ok && !quiet) fail(env, E_POINTER, "Invalid interface pointer %lld", (long long) h);
    return ok;
}

static void addref(jlong h)
{
    LOCK;
    if (live(h)) tab[h - 1].refs++;
    UNLOCK;
}

static void drop(JNIEnv *env, entry *e)
{
    if (e->obj) (*env)->DeleteGlobalRef(env, e->obj);
    if (e->own) (*env)->DeleteGlobalRef(env, e->own);
    if (e->disp) (*env)->DeleteGlobalRef(env, e->disp);
    if (e->items) (*env)->DeleteGlobalRef(env, e->items);
    memset(e, 0, sizeof *e);
}

/* 0 when h is not live */
static int release(JNIEnv *env, jlong h)
{
    int ok;
    LOCK;
    if ((ok = live(h)) && --tab[h - 1].refs == 0) drop(env, &tab[h - 1]);
    UNLOCK;
    return ok;
}

/* the object's own RJCBDispatch; an RJCBDispatch stands for what it wraps, put in *obj */
static jobject own_disp(JNIEnv *env, jobject *obj)
{
    jobject d = *obj;
    if (isa(env, d, DISPATCH)) {
        *obj = jcall(env, d, NULL, "getWrappedObject", "()Ljava/lang/Object;").l;
        return d;
    }
    return jnew(env, DISPATCH, "(Ljava/lang/Object;Z)V", d, JNI_FALSE);
}

/* the RJCBDispatch of interface iid (own for none, IUnknown and IDispatch), else E_NOINTERFACE */
static jobject iface(JNIEnv *env, jobject own, jstring iid)
{
    char *s = cstr(env, iid);
    jobject d = own;
    if (iid && !same_id(s, IID_IUNKNOWN) && !same_id(s, IID_IDISPATCH))
        d = jcall(env, own, NULL, "queryDispinterface", "(Ljava/lang/String;)L" DISPATCH ";", iid).l;
    convert(env, E_NOINTERFACE);
    if (!d) fail(env, E_NOINTERFACE, "No such interface supported: %s", s ? s : "");
    free(s);
    return d;
}

/* a new handle for interface iid of a Java object */
static jlong wrap(JNIEnv *env, jobject obj, jstring iid)
{
    jobject own, d;
    if (!obj) {
        fail(env, E_POINTER, "No object");
        return 0;
    }
    own = own_disp(env, &obj);
    d = iface(env, own, iid);
    return d ? add(env, obj, own, d, NULL, 0, 0) : 0;
}

/* an enumerator handle over the elements of an Enumeration or an Iterator */
static jlong enumerator(JNIEnv *env, jobject it)
{
    int e = isa(env, it, "java/util/Enumeration");
    jobject list = jnew(env, "java/util/ArrayList", "()V"), x;
    while (jcall(env, it, NULL, e ? "hasMoreElements" : "hasNext", "()Z").z) {
        x = jcall(env, it, NULL, e ? "nextElement" : "next", "()Ljava/lang/Object;").l;
        jcall(env, list, NULL, "add", "(Ljava/lang/Object;)Z", x);
        if (x) (*env)->DeleteLocalRef(env, x);
    }
    return add(env, NULL, NULL, NULL, jcall(env, list, NULL, "toArray", "()[Ljava/lang/Object;").l, 0, 0);
}

static jobject proxy(JNIEnv *env, jlong h)
{
    return h ? jnew(env, PROXY, "(J)V", h) : NULL;
}

/* a value handed back to Java: plain values as they are, other objects as new ComObjectProxy */
static jobject to_variant(JNIEnv *env, jobject r)
{
    static const char *plain[] = { "java/lang/String", "java/lang/Boolean", "java/lang/Character",
        "java/lang/Byte", "java/lang/Short", "java/lang/Integer", "java/lang/Long", "java/lang/Float",
        "java/lang/Double", "java/util/Date", "com/ibm/rjcb/MissingVariant", PROXY, NULL };
    int i;
    if (!r || PENDING) return r;
    for (i = 0; plain[i]; i++)
        if (isa(env, r, plain[i])) return r;
    if (jcall(env, (*env)->GetObjectClass(env, r), NULL, "isArray", "()Z").z) return r;
    if (isa(env, r, "java/util/Enumeration") || isa(env, r, "java/util/Iterator"))
        return proxy(env, enumerator(env, r));
    return proxy(env, wrap(env, r, NULL));
}

/* ---- NativeObject: start and threads ---- */

#define NATIVE(name) JNICALL Java_com_ibm_rjcb_NativeObject_##name

JNIEXPORT void NATIVE(Initialize)(JNIEnv *env, jclass c, jint major, jint minor)
{
    if (major != 2 || minor != 4) fail(env, E_INVALIDARG, "RJCBRT 2.4 cannot serve version %d.%d", major, minor);
    else com_ready = 1;
}

JNIEXPORT void NATIVE(InitializeMainThread)(JNIEnv *env, jclass c)
{
    com_ready = 1;
}

JNIEXPORT void NATIVE(InitializeComThread)(JNIEnv *env, jclass c)
{
    com_ready = 1;
}

JNIEXPORT jboolean NATIVE(IsRjcbInMtaOnly)(JNIEnv *env, jclass c)
{
    return getenv("RJCB_MTA_ONLY") != NULL;
}

JNIEXPORT void NATIVE(EnableMultithreadingSupport)(JNIEnv *env, jclass c)
{
    multithreaded = 1;
}

/* ---- NativeObject: objects and dispatch ---- */

/* the class loader of Java server id: an existing one, else a new RJCBClassLoader */
static jobject server_loader(JNIEnv *env, const char *id)
{
    jobject l = jcall(env, NULL, "com/ibm/rjcb/RJCBClassLoader", "findExistingLoader",
                      "(Ljava/lang/String;)Ljava/lang/ClassLoader;", jstr(env, id)).l;
    char *row, *f[64], *cp[64], *p, *save;
    int n, i, k = 0;
    jobjectArray urls, imports;
    if (l || PENDING) return l;
    if (!(row = reg_find("javaservers", 0, id))) {
        fail(env, REGDB_E_CLASSNOTREG, "Java server \"%s\" is not registered", id);
        return NULL;
    }
    n = split(row, f, 64);   /* serverId, class path, imports */
    for (p = strtok_r(f[1], ":;", &save); p && k < 64; p = strtok_r(NULL, ":;", &save)) cp[k++] = p;
    urls = (*env)->NewObjectArray(env, k, (*env)->FindClass(env, "java/net/URL"), NULL);
    for (i = 0; i < k; i++)
        (*env)->SetObjectArrayElement(env, urls, i, jcall(env, jcall(env, jnew(env, "java/io/File",
            "(Ljava/lang/String;)V", jstr(env, cp[i])), NULL, "toURI", "()Ljava/net/URI;").l, NULL, "toURL", "()Ljava/net/URL;").l);
    imports = (*env)->NewObjectArray(env, n > 2 ? n - 2 : 0, (*env)->FindClass(env, "com/ibm/rjcb/RJCBClassLoader"), NULL);
    for (i = 2; i < n && !PENDING; i++) (*env)->SetObjectArrayElement(env, imports, i - 2, server_loader(env, f[i]));
    l = jcall(env, NULL, "com/ibm/rjcb/RJCBClassLoader", "newInstance", "(Ljava/lang/String;[Ljava/net/URL;"
              "[Lcom/ibm/rjcb/RJCBClassLoader;Ljava/lang/ClassLoader;)Lcom/ibm/rjcb/RJCBClassLoader;",
              jstr(env, id), urls, imports, NULL).l;
    free(row);
    return l;
}

/* a new instance of the named class from loader */
static jobject new_object(JNIEnv *env, const char *name, jobject loader)
{
    jclass c = jcall(env, NULL, "java/lang/Class", "forName", "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;",
                     jstr(env, name), JNI_TRUE, loader).l;
    jmethodID m = c ? (*env)->GetMethodID(env, c, "<init>", "()V") : NULL;
    jobject o = m ? (*env)->NewObject(env, c, m) : NULL;
    convert(env, REGDB_E_CLASSNOTREG);
    return o;
}

/* a new instance of a registered Java class row: progId, clsid, classname, jvmId, serverId */
static jobject create(JNIEnv *env, char *row)
{
    char *f[5] = { "", "", "", "", "" };
    jobject loader;
    split(row, f, 5);
    loader = *f[4] ? server_loader(env, f[4])
                   : jcall(env, NULL, "java/lang/ClassLoader", "getSystemClassLoader", "()Ljava/lang/ClassLoader;").l;
    convert(env, REGDB_E_CLASSNOTREG);
    return loader ? new_object(env, f[2], loader) : NULL;
}

JNIEXPORT jlong NATIVE(NewInstance)(JNIEnv *env, jclass c, jstring clsid, jstring iid, jobject obj)
{
    char *s = cstr(env, clsid), *row = s ? reg_find("javaclasses", 1, s) : NULL;
    jobject o = NULL;
    jlong h = 0;
    if (ready(env)) {
        if (row) o = create(env, row);
        else if (obj && !isa(env, obj, PROXY)) o = obj;
        else fail(env, REGDB_E_CLASSNOTREG, "Class not registered: %s", s ? s : "");
        if (o) h = wrap(env, o, iid);
    }
    free(s);
    free(row);
    return h;
}

JNIEXPORT jlong NATIVE(NewUnknown)(JNIEnv *env, jclass c, jobject obj)
{
    return ready(env) ? wrap(env, obj, NULL) : 0;
}

JNIEXPORT jlong NATIVE(QueryInterface)(JNIEnv *env, jclass c, jlong h, jstring iid)
{
    entry e;
    char *s;
    jobject d;
    if (!ready(env) || !peek(env, h, &e, 0)) return 0;
    if (e.disp) {
        d = iface(env, e.own, iid);
        return d ? add(env, e.obj, e.own, d, NULL, 0, 0) : 0;
    }
    s = cstr(env, iid);
    if (same_id(s, IID_IENUMVARIANT) || same_id(s, IID_IUNKNOWN)) addref(h);
    else fail(env, E_NOINTERFACE, "No such interface supported: %s", s ? s : "");
    free(s);
    return PENDING ? 0 : h;
}

JNIEXPORT jlong NATIVE(QueryUnknown)(JNIEnv *env, jclass c, jlong h)
{
    entry e;
    jobject key;
    jlong i, found = 0;
    if (!ready(env) || !peek(env, h, &e, 0)) return 0;
    if (!e.disp) {
        addref(h);
        return h;
    }
    key = e.obj ? e.obj : e.own;
    LOCK;
    for (i = 0; i < ntab && !found; i++)
        if (tab[i].refs && tab[i].identity && (*env)->IsSameObject(env, tab[i].obj ? tab[i].obj : tab[i].own, key)) {
            tab[i].refs++;
            found = i + 1;
        }
    UNLOCK;
    return found ? found : add(env, e.obj, e.own, e.own, NULL, 0, 1);
}

JNIEXPORT void NATIVE(Release)(JNIEnv *env, jclass c, jlong h)
{
    if (!release(env, h)) fail(env, E_POINTER, "Invalid interface pointer %lld", (long long) h);
}

JNIEXPORT void NATIVE(ReleaseInSTA)(JNIEnv *env, jclass c, jlong h)
{
    release(env, h);
}

JNIEXPORT void NATIVE(ReleaseAll)(JNIEnv *env, jclass c)
{
    jlong i;
    LOCK;
    for (i = 0; i < ntab; i++)
        if (tab[i].refs) drop(env, &tab[i]);
    UNLOCK;
}

JNIEXPORT jobject NATIVE(GetJavaObject)(JNIEnv *env, jclass c, jlong h)
{
    entry e;
    return peek(env, h, &e, 1) ? e.obj : NULL;
}

static char **iids;
static jlong niids;

JNIEXPORT jlong NATIVE(GetDispinterfaceInfo)(JNIEnv *env, jclass c, jstring iid)
{
    char *s = cstr(env, iid);
    jlong i;
    if (!s) return 0;
    LOCK;
    for (i = 0; i < niids && !same_id(iids[i], s); i++);
    if (i == niids) {
        iids = realloc(iids, ++niids * sizeof *iids);
        iids[i] = s;
    } else free(s);
    UNLOCK;
    return i + 1;
}

/* the dispatch of an entry, E_NOINTERFACE for an enumerator */
static jobject dispatch_of(JNIEnv *env, entry *e)
{
    if (!e->disp) fail(env, E_NOINTERFACE, "No such interface supported: IDispatch");
    return e->disp;
}

JNIEXPORT jint NATIVE(GetIdOfName)(JNIEnv *env, jclass c, jlong h, jstring name)
{
    entry e;
    jint id;
    char *s;
    if (!ready(env) || !peek(env, h, &e, 0) || !dispatch_of(env, &e)) return -1;
    id = jcall(env, e.disp, NULL, "getIdOfName", "(Ljava/lang/String;)I", name).i;
    convert(env, DISP_E_UNKNOWNNAME);
    if (id == -1) {
        s = cstr(env, name);
        fail(env, DISP_E_UNKNOWNNAME, "Unknown name \"%s\"", s ? s : "");
        free(s);
    }
    return id;
}

JNIEXPORT jobject NATIVE(Invoke)(JNIEnv *env, jclass c, jlong h, jint id, jint flags, jlong info, jobjectArray args)
{
    entry e, a;
    jobject d, x, r;
    jobjectArray params;
    jsize i, n = args ? (*env)->GetArrayLength(env, args) : 0;
    char *iid = NULL;
    if (!ready(env) || !peek(env, h, &e, 0) || !(d = dispatch_of(env, &e))) return NULL;
    if (info) {
        LOCK;
        if (info > 0 && info <= niids) iid = strdup(iids[info - 1]);
        UNLOCK;
        if (!iid) fail(env, E_INVALIDARG, "Unknown dispinterface info %lld", (long long) info);
        d = iface(env, e.own, jstr(env, iid));
        free(iid);
        if (PENDING) return NULL;
    }
    /* a proxy that stands for a Java object is passed as that object */
    params = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    for (i = 0; i < n && !PENDING; i++) {
        x = (*env)->GetObjectArrayElement(env, args, i);
        if (isa(env, x, PROXY) && peek(env, jcall(env, x, NULL, "nativeObject", "(Ljava/lang/Class;)J", NULL).j, &a, 1) && a.obj)
            x = a.obj;
        (*env)->SetObjectArrayElement(env, params, i, x);
    }
    r = jcall(env, d, NULL, "invoke", "(II[Ljava/lang/Object;)Ljava/lang/Object;", id, flags, params).l;
    convert(env, DISP_E_EXCEPTION);
    return to_variant(env, r);
}

JNIEXPORT jstring NATIVE(CLSIDFromProgID)(JNIEnv *env, jclass c, jstring progId)
{
    char *s = cstr(env, progId), *row = s ? reg_find("javaclasses", 0, s) : NULL, *f[2] = { "", "" };
    jstring r = NULL;
    if (row) {
        split(row, f, 2);
        r = jstr(env, f[1]);
    } else fail(env, CO_E_CLASSSTRING, "Invalid class string \"%s\"", s ? s : "");
    free(s);
    free(row);
    return r;
}

/* ---- enumerators ---- */

JNIEXPORT jobject NATIVE(EnumNext)(JNIEnv *env, jclass c, jlong h)
{
    entry e;
    int pos = 0, ok;
    if (!ready(env) || !peek(env, h, &e, 0)) return NULL;
    if (!e.items) {
        fail(env, E_NOINTERFACE, "No such interface supported: IEnumVARIANT");
        return NULL;
    }
    LOCK;
    if ((ok = live(h)) && (pos = tab[h - 1].pos) < (*env)->GetArrayLength(env, e.items)) tab[h - 1].pos++;
    else ok = 0;
    UNLOCK;
    return ok ? to_variant(env, (*env)->GetObjectArrayElement(env, e.items, pos)) : NULL;
}

JNIEXPORT jlong NATIVE(EnumClone)(JNIEnv *env, jclass c, jlong h)
{
    entry e;
    if (!ready(env) || !peek(env, h, &e, 0)) return 0;
    if (!e.items) fail(env, E_NOINTERFACE, "No such interface supported: IEnumVARIANT");
    LOCK;
    e.pos = live(h) ? tab[h - 1].pos : 0;
    UNLOCK;
    return add(env, NULL, NULL, NULL, e.items, e.pos, 0);
}

/* ---- events ---- */

typedef struct {
    jint cookie;
    jobject source;   /* the event source object */
    jlong listener;   /* the listener's handle, one reference kept */
    jclass type;      /* the listener's interface */
} sink;

static sink *sinks;
static int nsinks;
static jint cookies;

/* calls the source's public <verb><simple name of type>(listener) */
static void listen(JNIEnv *env, jobject source, const char *verb, jclass type, jobject listener)
{
    char name[512], *simple;
    jobject m;
    jobjectArray types;
    if (PENDING) return;
    simple = cstr(env, jcall(env, type, NULL, "getSimpleName", "()Ljava/lang/String;").l);
    snprintf(name, sizeof name, "%s%s", verb, simple ? simple : "");
    free(simple);
    types = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/Class"), type);
    m = jcall(env, source, NULL, "getClass", "()Ljava/lang/Class;").l;
    m = jcall(env, m, NULL, "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", jstr(env, name), types).l;
    if (!m) {
        (*env)->ExceptionClear(env);
        fail(env, CONNECT_E_CANNOTCONNECT, "The event source has no method %s", name);
        return;
    }
    (*env)->CallVoidMethod(env, source, (*env)->FromReflectedMethod(env, m), listener);
    convert(env, DISP_E_EXCEPTION);
}

JNIEXPORT jint NATIVE(RegisterEventListener)(JNIEnv *env, jclass c, jlong source, jlong listener, jstring iid)
{
    entry s, l;
    jobject type;
    sink k;
    if (!ready(env) || !peek(env, source, &s, 0) || !peek(env, listener, &l, 0) || !dispatch_of(env, &l)) return 0;
    type = jcall(env, iface(env, l.own, iid), NULL, "getWrappedClass", "()Ljava/lang/Class;").l;
    if (!s.obj) fail(env, CONNECT_E_CANNOTCONNECT, "The event source is not an object");
    listen(env, s.obj, "add", type, l.obj);
    if (PENDING) return 0;
    k.source = gref(env, s.obj);
    k.type = gref(env, type);
    k.listener = listener;
    addref(listener);
    LOCK;
    k.cookie = ++cookies;
    sinks = realloc(sinks, (nsinks + 1) * sizeof *sinks);
    sinks[nsinks++] = k;
    UNLOCK;
    return k.cookie;
}

JNIEXPORT void NATIVE(UnregisterEventListener)(JNIEnv *env, jclass c, jlong source, jint cookie, jstring iid)
{
    entry s, l;
    sink k;
    int i, found = 0;
    if (!ready(env) || !peek(env, source, &s, 0)) return;
    LOCK;
    for (i = 0; i < nsinks && !found; i++)
        if (sinks[i].cookie == cookie && (*env)->IsSameObject(env, sinks[i].source, s.obj)) {
            k = sinks[i];
            sinks[i] = sinks[--nsinks];
            found = 1;
        }
    UNLOCK;
    if (!found) {
        fail(env, CONNECT_E_NOCONNECTION, "No connection for cookie %d", cookie);
        return;
    }
    if (peek(env, k.listener, &l, 0)) listen(env, k.source, "remove", k.type, l.obj);
    release(env, k.listener);
    (*env)->DeleteGlobalRef(env, k.source);
    (*env)->DeleteGlobalRef(env, k.type);
}

/* ---- global interface table ---- */

static jlong *git;   /* pairs: cookie, handle */
static int ngit;
static jlong gitcookies;

/* the handle of cookie, removed from the table when revoke; 0 after E_INVALIDARG */
static jlong git_find(JNIEnv *env, jlong cookie, int revoke)
{
    jlong h = 0;
    int i;
    LOCK;
    for (i = 0; i < ngit && !h; i++)
        if (git[2 * i] == cookie) {
            h = git[2 * i + 1];
            if (revoke) {
                git[2 * i] = git[2 * (ngit - 1)];
                git[2 * i + 1] = git[2 * (ngit - 1) + 1];
                ngit--;
            }
        }
    UNLOCK;
    if (!h) fail(env, E_INVALIDARG, "No interface for cookie %lld in the global interface table", (long long) cookie);
    return h;
}

JNIEXPORT jlong NATIVE(RegisterInterfaceInGlobal)(JNIEnv *env, jclass c, jlong h)
{
    entry e;
    jlong cookie;
    if (!ready(env) || !peek(env, h, &e, 0)) return 0;
    addref(h);
    LOCK;
    git = realloc(git, 2 * (ngit + 1) * sizeof *git);
    git[2 * ngit] = cookie = ++gitcookies;
    git[2 * ngit++ + 1] = h;
    UNLOCK;
    return cookie;
}

JNIEXPORT jlong NATIVE(GetInterfaceFromGlobal)(JNIEnv *env, jclass c, jlong cookie)
{
    entry e;
    jlong h = ready(env) ? git_find(env, cookie, 0) : 0;
    return h && peek(env, h, &e, 0) ? add(env, e.obj, e.own, e.disp, e.items, e.pos, 0) : 0;
}

JNIEXPORT void NATIVE(RevokeInterfaceFromGlobal)(JNIEnv *env, jclass c, jlong cookie)
{
    jlong h = ready(env) ? git_find(env, cookie, 1) : 0;
    if (h) release(env, h);
}

/* ---- running servers ---- */

typedef struct {
    char *clsid;
    jobject loader;
    jobject obj;      /* the running object, created at the first GetObject */
} running;

static running *servers;
static int nservers;

static int server_index(const char *clsid)
{
    int i;
    for (i = 0; i < nservers; i++)
        if (same_id(servers[i].clsid, clsid)) return i;
    return -1;
}

JNIEXPORT void NATIVE(RegisterRunningServer)(JNIEnv *env, jclass c, jstring clsid, jobject loader, jboolean force)
{
    char *s = cstr(env, clsid);
    jobject g = gref(env, loader);
    running old = { NULL, NULL, NULL };
    int i;
    LOCK;
    i = server_index(s);
    if (i >= 0 && force) {
        old = servers[i];
        servers[i].loader = g;
        servers[i].obj = NULL;
    } else if (i < 0) {
        servers = realloc(servers, (nservers + 1) * sizeof *servers);
        servers[nservers].clsid = strdup(s ? s : "");
        servers[nservers].loader = g;
        servers[nservers++].obj = NULL;
    }
    UNLOCK;
    if (i >= 0 && !force) {
        (*env)->DeleteGlobalRef(env, g);
        fail(env, CO_E_OBJISREG, "A server is already running for %s", s ? s : "");
    }
    if (old.loader) (*env)->DeleteGlobalRef(env, old.loader);
    if (old.obj) (*env)->DeleteGlobalRef(env, old.obj);
    free(s);
}

JNIEXPORT void NATIVE(UnregisterRunningServer)(JNIEnv *env, jclass c, jstring clsid)
{
    char *s = cstr(env, clsid);
    running old = { NULL, NULL, NULL };
    int i;
    LOCK;
    if ((i = server_index(s)) >= 0) {
        old = servers[i];
        servers[i] = servers[--nservers];
    }
    UNLOCK;
    if (i < 0) fail(env, CO_E_OBJNOTREG, "No server is running for %s", s ? s : "");
    else {
        free(old.clsid);
        (*env)->DeleteGlobalRef(env, old.loader);
        if (old.obj) (*env)->DeleteGlobalRef(env, old.obj);
    }
    free(s);
}

JNIEXPORT jobject NATIVE(GetObject)(JNIEnv *env, jclass c, jstring moniker)
{
    char *s = cstr(env, moniker), *row = s ? reg_find("javaclasses", 0, s) : NULL, *f[3] = { "", "", "" };
    jobject loader = NULL, obj = NULL, made;
    int i = -1;
    if (row) split(row, f, 3);
    LOCK;
    if (row && (i = server_index(f[1])) >= 0) {
        loader = lref(env, servers[i].loader);
        obj = lref(env, servers[i].obj);
    }
    UNLOCK;
    if (ready(env) && i < 0) fail(env, MK_E_UNAVAILABLE, "Operation unavailable: no running object for \"%s\"", s ? s : "");
    if (!obj && !PENDING && (made = new_object(env, f[2], loader))) {
        LOCK;
        if ((i = server_index(f[1])) >= 0 && !servers[i].obj) servers[i].obj = gref(env, made);
        obj = i >= 0 ? lref(env, servers[i].obj) : made;
        UNLOCK;
    }
    free(s);
    free(row);
    return PENDING ? NULL : proxy(env, wrap(env, obj, NULL));
}

/* ---- bridges ---- */

typedef struct {
    char *name;
    int ready;   /* InitializeUniDirBridge was called */
} bridge;

static bridge *bridges;
static int nbridges;

JNIEXPORT jstring NATIVE(LoadRJCBridge)(JNIEnv *env, jclass c, jstring name, jstring id, jstring version)
{
    char *s = cstr(env, name), **rows, *p;
    int n, i, found = -1;
    jstring r = NULL;
    rows = reg_rows("dllservers", &n);
    for (i = 0; i < n && found < 0 && s; i++) {
        p = strrchr(rows[i], '/');
        if (strcasecmp(p ? p + 1 : rows[i], s) == 0) found = i;
    }
    if (found >= 0) {
        LOCK;
        bridges = realloc(bridges, (nbridges + 1) * sizeof *bridges);
        bridges[nbridges].name = strdup(s);
        bridges[nbridges++].ready = 0;
        UNLOCK;
        r = jstr(env, rows[found]);
    } else fail(env, E_FILENOTFOUND, "The system cannot find the file \"%s\"", s ? s : "");
    free_rows(rows, n);
    free(s);
    return r;
}

JNIEXPORT void NATIVE(InitializeUniDirBridge)(JNIEnv *env, jclass c, jlong handle, jstring name, jstring id, jstring version)
{
    char *s = cstr(env, name);
    int i, found = 0;
    LOCK;
    for (i = 0; i < nbridges && s; i++)
        if (strcasecmp(bridges[i].name, s) == 0) found = bridges[i].ready = 1;
    UNLOCK;
    if (!found) fail(env, E_INVALIDARG, "The bridge \"%s\" is not loaded", s ? s : "");
    free(s);
}
