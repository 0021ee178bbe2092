/*
 * qmsh_kernel_stand_in.c -- a plain stand-in for the missing native kernel library
 * (libqmsh-ndk-lib.so). It is NOT the QMSH language: it does not evaluate scripts and
 * builds no CSG geometry. It only honours the file contract the Java side relies on
 * (see the project's GUIDE, section 4, and the kernel gap notes, section 4):
 *
 *   parse    : strips comments, splits the script into top-level statements and sorts
 *              them into the seven tagged sections that ScriptParser reads;
 *   assemble : checks the "1; { ... };" framing and writes one grey box per logic
 *              statement (height taken from the numeric parameters) in the minimal
 *              binary mesh layout that KERNEL.MeshFileReader.readMesh reads;
 *   abort    : sets an atomic flag that the running assembly checks before writing.
 *
 * Plain C with libc and jni.h only. Build:
 *   gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       stubs/qmsh_kernel_stand_in.c -o target/jni/libqmsh-ndk-lib.so
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* The only global state: set by QMSHKernelAbort, cleared and checked by assemble.
 * (GCC/Clang atomic builtins, so C99 needs no <stdatomic.h>.) */
static int abort_flag = 0;

/*------------------------------------------------------------------------------------*
 *   GROWABLE BYTE BUFFER                                                             *
 *------------------------------------------------------------------------------------*/
typedef struct { char *p; size_t n, cap; } Buf;

static void buf_add(Buf *b, const void *src, size_t len)
{
    if (b->n + len + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->n + len + 1 > cap) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;                 /* out of memory: the text is cut short */
        b->p = p; b->cap = cap;
    }
    memcpy(b->p + b->n, src, len);
    b->n += len;
    b->p[b->n] = '\0';
}

static void buf_str(Buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_printf(Buf *b, const char *fmt, ...)
{
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) buf_add(b, tmp, (size_t) n < sizeof tmp ? (size_t) n : sizeof tmp - 1);
}

static const char *buf_text(Buf *b) { return b->p ? b->p : ""; }

/*------------------------------------------------------------------------------------*
 *   FILES                                                                            *
 *------------------------------------------------------------------------------------*/
static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    Buf b = {0};
    char chunk[8192];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) buf_add(&b, chunk, n);
    fclose(f);
    if (!b.p) buf_add(&b, "", 0);
    return b.p;
}

/* "wb" truncates, so a larger old file at the same path leaves no tail. */
static int write_file(const char *path, const void *data, size_t len)
{
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    size_t w = fwrite(data, 1, len, f);
    return (fclose(f) == 0) && w == len;
}

/*------------------------------------------------------------------------------------*
 *   STATEMENT SPLITTING                                                              *
 *------------------------------------------------------------------------------------*/
enum { DIRECTIVE, PARAMETER, FUNCTION, OPERATION, SECTION_KINDS };
static const char *const TAGS[] = {"DIRECTIVES", "PARAMETERS", "FUNCTIONS", "OPERATIONS",
                                   "ERRORS", "WARNINGS", "NOTES"};

typedef struct { char *text; int kind; } Stmt;
typedef struct { Stmt *v; int n, cap; Buf errors; int error_count; } Split;

static void add_error(Split *sp, const char *fmt, ...)
{
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_str(&sp->errors, tmp);
    buf_str(&sp->errors, "\n");
    sp->error_count++;
}

/* Replaces // and block comments outside quotes with spaces, keeping newlines so that
 * line numbers stay right. */
static void strip_comments(char *s)
{
    char q = 0;
    for (size_t i = 0; s[i]; i++) {
        char c = s[i];
        if (q) {
            if (c == '\\' && s[i + 1]) i++;
            else if (c == q) q = 0;
        } else if (c == '"' || c == '\'') {
            q = c;
        } else if (c == '/' && s[i + 1] == '/') {
            while (s[i] && s[i] != '\n') s[i++] = ' ';
            if (!s[i]) return;
        } else if (c == '/' && s[i + 1] == '*') {
            s[i] = s[i + 1] = ' ';
            for (i += 2; s[i] && !(s[i] == '*' && s[i + 1] == '/'); i++)
                if (s[i] != '\n') s[i] = ' ';
            if (!s[i]) return;
            s[i] = s[i + 1] = ' ';
            i++;
        }
    }
}

static int is_ident_start(char c) { return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'; }
static int is_ident(char c) { return is_ident_start(c) || (c >= '0' && c <= '9'); }

/* ^(INT|DBL|LNG|BLN|CHR|STR)[ ]+[A-Za-z_]\w*[ ]*[=(] with no '{' anywhere (tabs are spaces
 * by now). Returns the offset of the name, or 0 if the statement is no parameter. */
static size_t parameter_name_at(const char *s)
{
    static const char *const types[] = {"INT", "DBL", "LNG", "BLN", "CHR", "STR"};
    int typed = 0;
    for (int i = 0; i < 6; i++) if (strncmp(s, types[i], 3) == 0) typed = 1;
    if (!typed || s[3] != ' ' || strchr(s, '{')) return 0;
    size_t i = 3, name;
    while (s[i] == ' ') i++;
    if (!is_ident_start(s[i])) return 0;
    name = i;
    while (is_ident(s[i])) i++;
    while (s[i] == ' ') i++;
    return (s[i] == '=' || s[i] == '(') ? name : 0;
}

static int classify(const char *s)
{
    size_t len = strlen(s);             /* s ends with ';' */
    if (s[0] == '#') return DIRECTIVE;
    if (parameter_name_at(s)) return PARAMETER;
    const char *brace = strchr(s, '{'), *eq = strchr(s, '=');
    if (len >= 2 && s[len - 2] == '}' && brace && (!eq || brace < eq) && strncmp(s, "return", 6) != 0)
        return FUNCTION;
    return OPERATION;
}

/* One statement: \r \n \t become spaces, the ends are trimmed, ';' is put back, and a
 * parameter gets exactly one space between type and name. */
static void emit(Split *sp, const char *from, size_t len)
{
    while (len && (*from == ' ' || *from == '\t' || *from == '\r' || *from == '\n')) from++, len--;
    while (len && (from[len - 1] == ' ' || from[len - 1] == '\t' || from[len - 1] == '\r' || from[len - 1] == '\n')) len--;
    if (len == 0) return;
    char *t = malloc(len + 2);
    if (!t) return;
    for (size_t i = 0; i < len; i++) t[i] = (from[i] == '\r' || from[i] == '\n' || from[i] == '\t') ? ' ' : from[i];
    t[len] = ';';
    t[len + 1] = '\0';
    size_t name = parameter_name_at(t);
    if (name > 4) memmove(t + 4, t + name, strlen(t + name) + 1);
    if (sp->n == sp->cap) {
        int cap = sp->cap ? sp->cap * 2 : 32;
        Stmt *v = realloc(sp->v, (size_t) cap * sizeof *v);
        if (!v) { free(t); return; }
        sp->v = v; sp->cap = cap;
    }
    sp->v[sp->n].text = t;
    sp->v[sp->n].kind = classify(t);
    sp->n++;
}

static char opener_of(char c) { return c == ')' ? '(' : c == ']' ? '[' : '{'; }

/* Splits s (comments already stripped) at ';' outside quotes and ()[]{} nesting.
 * first_line is the line number of s[0]. */
#define MAX_DEPTH 256
static void split_statements(const char *s, int first_line, Split *sp)
{
    char stack[MAX_DEPTH];
    int stack_line[MAX_DEPTH];
    int depth = 0, line = first_line, quote_line = 0;
    char q = 0;
    size_t start = 0;

    for (size_t i = 0; s[i]; i++) {
        char c = s[i];
        if (c == '\n') line++;
        if (q) {
            if (c == '\\' && s[i + 1]) { if (s[i + 1] == '\n') line++; i++; }
            else if (c == q) q = 0;
        } else if (c == '"' || c == '\'') {
            q = c; quote_line = line;
        } else if (c == '(' || c == '[' || c == '{') {
            if (depth < MAX_DEPTH) { stack[depth] = c; stack_line[depth] = line; }
            depth++;
        } else if (c == ')' || c == ']' || c == '}') {
            if (depth == 0) {
                add_error(sp, "LINE %d : UNEXPECTED '%c';", line, c);
            } else {
                depth--;
                if (depth < MAX_DEPTH && stack[depth] != opener_of(c))
                    add_error(sp, "LINE %d : MISMATCHED '%c' FOR '%c' OPENED AT LINE %d;", line, c, stack[depth], stack_line[depth]);
            }
        } else if (c == ';' && depth == 0) {
            emit(sp, s + start, i - start);
            start = i + 1;
        }
    }
    if (q) {
        add_error(sp, "LINE %d : UNTERMINATED QUOTE %c;", quote_line, q);
    } else if (depth > 0) {
        for (int d = 0; d < depth && d < MAX_DEPTH; d++)
            add_error(sp, "LINE %d : UNCLOSED '%c';", stack_line[d], stack[d]);
    } else {
        /* non-blank text after the last ';' */
        int l = first_line;
        for (size_t i = 0; i < start; i++) if (s[i] == '\n') l++;
        for (size_t i = start; s[i]; i++) {
            if (s[i] == '\n') l++;
            else if (s[i] != ' ' && s[i] != '\t' && s[i] != '\r') {
                add_error(sp, "LINE %d : MISSING ';';", l);
                break;
            }
        }
    }
}

static void free_split(Split *sp)
{
    for (int i = 0; i < sp->n; i++) free(sp->v[i].text);
    free(sp->v);
    free(sp->errors.p);
}

/*------------------------------------------------------------------------------------*
 *   PARSE                                                                            *
 *------------------------------------------------------------------------------------*/
/* Writes the seven sections in ScriptParser.SECTIONS order, one statement per line.
 * Returns a short summary (the Java side ignores it). */
static void parse_file(const char *ipath, const char *opath, Buf *summary)
{
    Split sp = {0};
    char *src = read_file(ipath);
    if (src) {
        strip_comments(src);
        split_statements(src, 1, &sp);
    } else {
        add_error(&sp, "LINE 0 : CANNOT READ THE SCRIPT FILE;");
    }
    int counts[SECTION_KINDS] = {0};
    Buf out = {0};
    for (int k = 0; k < 7; k++) {
        buf_printf(&out, "<%s>\n", TAGS[k]);
        if (k < SECTION_KINDS) {
            for (int i = 0; i < sp.n; i++)
                if (sp.v[i].kind == k) { buf_str(&out, sp.v[i].text); buf_str(&out, "\n"); counts[k]++; }
        } else if (k == 4) {
            buf_str(&out, buf_text(&sp.errors));
        }
        buf_printf(&out, "</%s>\n", TAGS[k]);
    }
    if (!write_file(opath, out.p, out.n)) add_error(&sp, "LINE 0 : CANNOT WRITE THE PARSE FILE;");
    buf_printf(summary, "STAND-IN PARSE : %d DIRECTIVE(S), %d PARAMETER(S), %d FUNCTION(S), %d OPERATION(S), %d ERROR(S);",
               counts[DIRECTIVE], counts[PARAMETER], counts[FUNCTION], counts[OPERATION], sp.error_count);
    free(out.p);
    free(src);
    free_split(&sp);
}

/*------------------------------------------------------------------------------------*
 *   MESH (MINIMAL LAYOUT READ BY KERNEL.MeshFileReader.readMesh)                     *
 *------------------------------------------------------------------------------------*/
/* N boxes of 1 x h x 1, box i at x = 1.5 i, each 24 vertices (4 per face, so every face
 * has its own normal) and 12 triangles, wound counter-clockwise seen from outside.
 * Layout: title 1, 34 header ints, then positions f64[3V], indices u16[3T], normals
 * f64[3V], colour table f64[4], colour map u8[V], stats f64[15], group ids u16[3T] (the
 * same triangles), normal flags i8[V], then the viewer's wire lists as u16 index pairs:
 * P (edges) each face's outline u16[2V], T (selections) and G (lines) each face's outline
 * and diagonal u16[5V/2] each; size 292 + 64 V + 12 T bytes, native byte order. */
static int write_boxes(const char *path, int boxes, double h)
{
    const int V = 24 * boxes, T = 12 * boxes;
    double *pos = malloc(sizeof(double) * 3 * V), *nrm = malloc(sizeof(double) * 3 * V);
    uint16_t *idx = malloc(sizeof(uint16_t) * 3 * T), *wire = malloc(sizeof(uint16_t) * 5 * V / 2);
    if (!pos || !nrm || !idx || !wire) { free(pos); free(nrm); free(idx); free(wire); return 0; }

    const double size[3] = {1.0, h, 1.0};
    int v = 0, t = 0;
    for (int b = 0; b < boxes; b++) {
        const double origin[3] = {1.5 * b, 0.0, 0.0};
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = 1; sign >= -1; sign -= 2) {
                /* u x w points along +axis; swapped for the face on the negative side */
                int u = (axis + 1) % 3, w = (axis + 2) % 3;
                if (sign < 0) { int tmp = u; u = w; w = tmp; }
                for (int c = 0; c < 4; c++) {
                    double p[3] = {0, 0, 0};
                    p[axis] = sign > 0 ? 1 : 0;
                    if (c == 1 || c == 2) p[u] = 1;
                    if (c == 2 || c == 3) p[w] = 1;
                    for (int k = 0; k < 3; k++) {
                        pos[3 * (v + c) + k] = origin[k] + p[k] * size[k];
                        nrm[3 * (v + c) + k] = (k == axis) ? sign : 0;
                    }
                }
                const int tri[6] = {0, 1, 2, 0, 2, 3};
                for (int k = 0; k < 6; k++) idx[t * 3 + k] = (uint16_t) (v + tri[k]);
                /* outline 0-1, 1-2, 2-3, 3-0, then the diagonal 0-2 */
                const int line[10] = {0, 1, 1, 2, 2, 3, 3, 0, 0, 2};
                for (int k = 0; k < 10; k++) wire[v / 4 * 10 + k] = (uint16_t) (v + line[k]);
                v += 4;
                t += 2;
            }
        }
    }

    /* stats: min, max, centre, average, extent (one xyz block each) */
    double stats[15];
    for (int k = 0; k < 3; k++) {
        double lo = pos[k], hi = pos[k], sum = 0;
        for (int i = 0; i < V; i++) {
            double x = pos[3 * i + k];
            if (x < lo) lo = x;
            if (x > hi) hi = x;
            sum += x;
        }
        stats[k] = lo; stats[3 + k] = hi; stats[6 + k] = (lo + hi) / 2;
        stats[9 + k] = sum / V; stats[12 + k] = hi - lo;
    }
    const double grey[4] = {0.6, 0.6, 0.6, 1.0};

    int32_t head[35] = {0};
    head[0] = 1;            /* title */
    head[1] = 3 * V;        /* vertexCount: doubles in positions */
    head[2] = 3 * T;        /* verticiesCount: index entries */
    head[3] = 3;            /* facesCount: vertices per face */
    head[4] = 3;            /* side: doubles per vertex */
    head[5] = 3 * V;        /* normalsCount */
    head[6] = 4;            /* colorsCount: one RGBA colour */
    head[7] = 15;           /* statsCount */
    head[12] = 3 * T;       /* groupIdsCount */
    head[13] = V;           /* texCoordCount: normal triples, none flipped */
    head[15] = 2 * V;       /* edgesCount: P, 4 lines a face */
    head[16] = 5 * V / 2;   /* selectionsCount: T, 5 lines a face */
    head[17] = 5 * V / 2;   /* linesCount: G, as T (flags 0: u16 lists) */

    Buf out = {0};
    buf_add(&out, head, sizeof head);
    buf_add(&out, pos, sizeof(double) * 3 * V);
    buf_add(&out, idx, sizeof(uint16_t) * 3 * T);
    buf_add(&out, nrm, sizeof(double) * 3 * V);
    buf_add(&out, grey, sizeof grey);
    for (int i = 0; i < V; i++) buf_add(&out, "\0", 1);     /* colour map: all colour 0 */
    buf_add(&out, stats, sizeof stats);
    buf_add(&out, idx, sizeof(uint16_t) * 3 * T);
    for (int i = 0; i < V; i++) buf_add(&out, "\0", 1);     /* normal flags: none flipped */
    for (int f = 0; f < V / 4; f++) buf_add(&out, wire + 10 * f, sizeof(uint16_t) * 8);
    buf_add(&out, wire, sizeof(uint16_t) * 5 * V / 2);
    buf_add(&out, wire, sizeof(uint16_t) * 5 * V / 2);

    int ok = out.n == 292 + 64 * (size_t) V + 12 * (size_t) T && write_file(path, out.p, out.n);
    free(out.p); free(pos); free(nrm); free(idx); free(wire);
    return ok;
}

/*------------------------------------------------------------------------------------*
 *   ASSEMBLE (SHARED BY THE KERNEL AND THE PARALLEL VARIANT)                         *
 *------------------------------------------------------------------------------------*/
typedef struct { int ok, aborted, boxes; } Assembly;

static double now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1.0e6;
}

/* Reads the framed input "1; { ... };", leaves the file untouched on an error (so
 * readMesh returns null), otherwise overwrites it with the mesh. The text for the Java
 * side (result or error, never a '<') goes into msg. */
static Assembly assemble_file(const char *ipath, const char *opath, int profile, Buf *msg)
{
    Assembly a = {0, 0, 0};
    double t0 = now_ms();
    __atomic_store_n(&abort_flag, 0, __ATOMIC_SEQ_CST);

    char *src = read_file(ipath);
    if (!src) { buf_str(msg, "LINE 0 : CANNOT READ THE ASSEMBLY FILE;"); return a; }
    strip_comments(src);

    char *s = src;
    while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
    size_t len = strlen(s);
    while (len && (s[len - 1] == ' ' || s[len - 1] == '\t' || s[len - 1] == '\r' || s[len - 1] == '\n')) len--;
    char *open = strchr(s, '{');
    if (len < 4 || strncmp(s, "1;", 2) != 0 || !open || s[len - 1] != ';' || s[len - 2] != '}' || open > s + len - 2) {
        buf_str(msg, "LINE 1 : MALFORMED ASSEMBLY FRAME, EXPECTED '1; { ... };';");
        free(src);
        return a;
    }
    int first_line = 1;
    for (char *p = src; p <= open; p++) if (*p == '\n') first_line++;
    s[len - 2] = '\0';                  /* the body lies between the first '{' and the last '}' */

    Split sp = {0};
    split_statements(open + 1, first_line, &sp);
    if (sp.error_count > 0) {
        buf_add(msg, sp.errors.p, sp.errors.n - 1);        /* drop the last newline */
        free_split(&sp);
        free(src);
        return a;
    }

    int logic = 0, params = 0, numeric = 0;
    double h = 0;
    for (int i = 0; i < sp.n; i++) {
        const char *t = sp.v[i].text;
        if (sp.v[i].kind == DIRECTIVE) continue;
        if (sp.v[i].kind != PARAMETER) { logic++; continue; }
        params++;
        /* numeric parameters in assignment form, the form KERNEL writes: TYPE name = v; */
        const char *eq = strchr(t, '='), *paren = strchr(t, '(');
        if ((strncmp(t, "INT", 3) == 0 || strncmp(t, "DBL", 3) == 0 || strncmp(t, "LNG", 3) == 0)
                && eq && (!paren || eq < paren)) {
            char *end;
            double value = strtod(eq + 1, &end);
            if (end != eq + 1) { h += value < 0 ? -value : value; numeric++; }
        }
    }
    if (numeric == 0) h = 1;
    if (h < 0.1) h = 0.1;
    if (h > 100) h = 100;
    a.boxes = logic < 1 ? 1 : logic > 64 ? 64 : logic;
    free_split(&sp);
    free(src);

    if (__atomic_load_n(&abort_flag, __ATOMIC_SEQ_CST)) {
        a.aborted = 1;
        buf_str(msg, "ABORTED;");
        return a;
    }
    if (!write_boxes(opath, a.boxes, h)) {
        buf_str(msg, "LINE 0 : CANNOT WRITE THE MESH FILE;");
        return a;
    }
    a.ok = 1;
    buf_printf(msg, "STAND-IN ASSEMBLY : %d STATEMENT(S), %d PARAMETER(S), %d VERTICES, %d TRIANGLES;",
               logic, params, 24 * a.boxes, 12 * a.boxes);
    if (profile) buf_printf(msg, " ELAPSED : %.3f MS;", now_ms() - t0);
    return a;
}

/*------------------------------------------------------------------------------------*
 *   JNI                                                                              *
 *------------------------------------------------------------------------------------*/
/* Calls a static void method of KERNEL (the class of thiz). A Java exception thrown by
 * the callback is printed and cleared, so the assembly still returns its text. */
static void kernel_callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallStaticVoidMethodV(env, cls, m, ap);
        va_end(ap);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (cls) (*env)->DeleteLocalRef(env, cls);
}

/* Runs the assembly with both paths as C strings; kernel != 0 for the KERNEL variant. */
static jstring assemble_jni(JNIEnv *env, jobject thiz, jstring ipath, jstring opath, int display, int profile, int kernel)
{
    if (!ipath || !opath) return (*env)->NewStringUTF(env, "LINE 0 : NO ASSEMBLY PATH;");
    const char *ip = (*env)->GetStringUTFChars(env, ipath, NULL);
    const char *op = (*env)->GetStringUTFChars(env, opath, NULL);
    Buf msg = {0};
    Assembly a = {0, 0, 0};
    if (ip && op) a = assemble_file(ip, op, profile, &msg);
    else buf_str(&msg, "LINE 0 : NO ASSEMBLY PATH;");
    if (ip) (*env)->ReleaseStringUTFChars(env, ipath, ip);
    if (op) (*env)->ReleaseStringUTFChars(env, opath, op);

    if (kernel && !a.ok && !a.aborted) {
        jstring text = (*env)->NewStringUTF(env, buf_text(&msg));
        kernel_callback(env, thiz, "QMSHKernelProcessScriptError", "(Ljava/lang/String;)V", text);
        (*env)->DeleteLocalRef(env, text);
    }
    if (kernel && a.ok && display) {
        kernel_callback(env, thiz, "QMSHKernelUpdateAssemblyProgress", "(II)V", (jint) a.boxes, (jint) a.boxes);
        kernel_callback(env, thiz, "QMSHKernelNotifyAssemblyComplete", "()V");
    }
    jstring result = (*env)->NewStringUTF(env, buf_text(&msg));
    free(msg.p);
    return result;
}

JNIEXPORT jstring JNICALL Java_qmsh_android_editor_KERNEL_QMSHKernelParse(JNIEnv *env, jobject thiz, jstring ipath, jstring opath)
{
    (void) thiz;
    if (!ipath || !opath) return (*env)->NewStringUTF(env, "LINE 0 : NO PARSE PATH;");
    const char *ip = (*env)->GetStringUTFChars(env, ipath, NULL);
    const char *op = (*env)->GetStringUTFChars(env, opath, NULL);
    Buf summary = {0};
    if (ip && op) parse_file(ip, op, &summary);
    if (ip) (*env)->ReleaseStringUTFChars(env, ipath, ip);
    if (op) (*env)->ReleaseStringUTFChars(env, opath, op);
    jstring result = (*env)->NewStringUTF(env, buf_text(&summary));
    free(summary.p);
    return result;
}

JNIEXPORT jstring JNICALL Java_qmsh_android_editor_KERNEL_QMSHKernelAssemble(JNIEnv *env, jobject thiz, jstring ipath, jstring opath, jboolean display, jboolean snap)
{
    return assemble_jni(env, thiz, ipath, opath, display, snap, 1);
}

JNIEXPORT void JNICALL Java_qmsh_android_editor_KERNEL_QMSHKernelAbort(JNIEnv *env, jobject thiz)
{
    (void) env; (void) thiz;
    __atomic_store_n(&abort_flag, 1, __ATOMIC_SEQ_CST);
}

/* Runs in a service process without an editor: it calls no callbacks. */
JNIEXPORT jstring JNICALL Java_qmsh_android_editor_QMSHParallel_QMSHKernelAssemble(JNIEnv *env, jobject thiz, jstring iopath, jstring meshpath, jboolean checkCCW, jboolean checkAuto)
{
    (void) checkCCW;
    return assemble_jni(env, thiz, iopath, meshpath, 0, checkAuto, 0);
}
