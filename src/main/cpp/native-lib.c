/*
 * native-lib: the JNI natives loaded by Main (System.loadLibrary("native-lib")).
 *   Util.jpgCorruptDetection / pngCorruptDetection  - end-of-image scan of one file chunk
 *   LibJPEG.rgbYccConvert                            - ARGB bitmap to NV21 (math of LibJPEG.rgb_ycc_convert)
 *   ImagePreview.basicFilter / specialFilter         - photo filters, in place
 * Pixels go through Bitmap.getPixels/setPixels, so the same code runs on Android and under Robolectric.
 * No mutable global state: callers use these from several threads.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CLAMP(v) ((v) < 0 ? 0 : (v) > 255 ? 255 : (v))
#define BAND_PIXELS 262144 /* pixels moved per getPixels/setPixels call */

/* ---------- Util: corrupt-file scans. prev is the last byte of the previous chunk, -1 for the first ---------- */

/* JPEG end-of-image marker FF D9 anywhere in prev+data. */
static int jpg_has_eoi(const uint8_t *d, int n, int prev) {
    for (int i = 0; i < n; prev = d[i++])
        if (prev == 0xFF && d[i] == 0xD9) return 1;
    return 0;
}

/* PNG IEND chunk type followed by its fixed CRC. */
static const uint8_t IEND[8] = {'I', 'E', 'N', 'D', 0xAE, 0x42, 0x60, 0x82};

/* "IEND" in prev+data; or, when the chunk boundary split the type after "IE" or "IEN" (only one earlier
 * byte is known), that byte plus the rest of the type and at least two bytes of the fixed IEND CRC at the
 * chunk start. */
static int png_has_iend(const uint8_t *d, int n, int prev) {
    for (int i = -1; i + 4 <= n; i++) {
        int k = 0;
        while (k < 4 && (i + k < 0 ? prev : d[i + k]) == IEND[k]) k++;
        if (k == 4) return 1;
    }
    for (int k = 1; k <= 2; k++)
        if (n >= k + 2 && prev == IEND[3 - k] && !memcmp(d, IEND + 4 - k, (size_t)(n < k + 4 ? n : k + 4))) return 1;
    return 0;
}

static jboolean scan(JNIEnv *env, jbyteArray data, jint prev, int png) {
    if (!data) return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, data);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    if (!d) return JNI_FALSE;
    int r = png ? png_has_iend((const uint8_t *)d, n, prev) : jpg_has_eoi((const uint8_t *)d, n, prev);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_tw_com_valreto_valreto_libs_Util_jpgCorruptDetection(JNIEnv *env, jclass cls, jbyteArray data, jint prev) {
    (void)cls;
    return scan(env, data, prev, 0);
}

JNIEXPORT jboolean JNICALL Java_tw_com_valreto_valreto_libs_Util_pngCorruptDetection(JNIEnv *env, jclass cls, jbyteArray data, jint prev) {
    (void)cls;
    return scan(env, data, prev, 1);
}

/* ---------- Bitmap access through its Java methods ---------- */

typedef struct { JNIEnv *env; jobject bmp; jmethodID get, set; int w, h; } Bmp;

static int bmp_open(JNIEnv *env, jobject bmp, Bmp *b) {
    if (!bmp) return 0;
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID gw = (*env)->GetMethodID(env, c, "getWidth", "()I");
    jmethodID gh = gw ? (*env)->GetMethodID(env, c, "getHeight", "()I") : NULL;
    b->get = gh ? (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V") : NULL;
    b->set = b->get ? (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V") : NULL;
    (*env)->DeleteLocalRef(env, c);
    if (!b->set) return 0;
    b->env = env;
    b->bmp = bmp;
    b->w = (*env)->CallIntMethod(env, bmp, gw);
    b->h = (*env)->CallIntMethod(env, bmp, gh);
    return !(*env)->ExceptionCheck(env) && b->w > 0 && b->h > 0;
}

/* Reads (write=0) or writes rows [y, y+rows) x [x, x+w) between px and the bitmap; 0 on a Java exception. */
static int bmp_io(Bmp *b, jintArray arr, jint *px, int x, int y, int w, int rows, int write) {
    JNIEnv *env = b->env;
    if (write) {
        (*env)->SetIntArrayRegion(env, arr, 0, w * rows, px);
        (*env)->CallVoidMethod(env, b->bmp, b->set, arr, 0, w, x, y, w, rows);
    } else {
        (*env)->CallVoidMethod(env, b->bmp, b->get, arr, 0, w, x, y, w, rows);
        if (!(*env)->ExceptionCheck(env)) (*env)->GetIntArrayRegion(env, arr, 0, w * rows, px);
    }
    return !(*env)->ExceptionCheck(env);
}

typedef void (*PixFn)(jint *px, int n, const void *ctx);

/* Applies fn to the pixels of the rectangle (clamped to the bitmap), band by band, in place. */
static void bmp_filter(JNIEnv *env, jobject bmp, int x, int y, int w, int h, PixFn fn, const void *ctx) {
    Bmp b;
    if (!bmp_open(env, bmp, &b)) return;
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    if (w > b.w - x) w = b.w - x;
    if (h > b.h - y) h = b.h - y;
    if (w <= 0 || h <= 0) return;
    int band = BAND_PIXELS / w > 0 ? BAND_PIXELS / w : 1;
    if (band > h) band = h;
    jintArray arr = (*env)->NewIntArray(env, w * band);
    jint *px = malloc(sizeof(jint) * (size_t)w * band);
    if (arr && px)
        for (int r = y; r < y + h; r += band) {
            int rows = y + h - r < band ? y + h - r : band;
            if (!bmp_io(&b, arr, px, x, r, w, rows, 0)) break;
            fn(px, w * rows, ctx);
            if (!bmp_io(&b, arr, px, x, r, w, rows, 1)) break;
        }
    free(px);
    if (arr) (*env)->DeleteLocalRef(env, arr);
}

/* ---------- LibJPEG: ARGB to NV21, fixed point with 16 fractional bits as in rgb_ycc_convert ---------- */

#define FIX(x) ((int)((x) * 65536 + 0.5))
#define ONE_HALF (1 << 15)
#define CBCR_OFFSET (128 << 16)

/* One row of rgb_ycc_convert: Y for every pixel; Cr,Cb on even rows at even pass counts. */
static void ycc_row(const jint *col, int w, int y_idx, uint8_t *ycc, int *y_i, int *cbcr_i, int *pass, int size) {
    for (int x = 0; x < w; x++, (*pass)++) {
        int r = (col[x] >> 16) & 0xFF, g = (col[x] >> 8) & 0xFF, b = col[x] & 0xFF;
        ycc[(*y_i)++] = (uint8_t)((FIX(0.299) * r + FIX(0.587) * g + FIX(0.114) * b + ONE_HALF) >> 16);
        if (y_idx % 2 == 0 && *pass % 2 == 0 && *cbcr_i + 1 < size) {
            ycc[(*cbcr_i)++] = (uint8_t)((FIX(0.5) * r - FIX(0.418687589) * g - FIX(0.081312411) * b + CBCR_OFFSET + ONE_HALF - 1) >> 16);
            ycc[(*cbcr_i)++] = (uint8_t)((-FIX(0.168735892) * r - FIX(0.331264108) * g + FIX(0.5) * b + CBCR_OFFSET + ONE_HALF - 1) >> 16);
        }
    }
}

JNIEXPORT jbyteArray JNICALL Java_tw_com_valreto_valreto_libs_LibJPEG_rgbYccConvert(JNIEnv *env, jclass cls, jobject bmp, jint w, jint h) {
    (void)cls;
    Bmp b;
    if (w <= 0 || h <= 0 || !bmp_open(env, bmp, &b)) return NULL;
    int size = w * h * 3 / 2, y_i = 0, cbcr_i = w * h, pass = 0;
    int band = BAND_PIXELS / w > 0 ? BAND_PIXELS / w : 1;
    if (band > h) band = h;
    uint8_t *ycc = calloc((size_t)size, 1);
    jint *px = malloc(sizeof(jint) * (size_t)w * band);
    jintArray arr = (*env)->NewIntArray(env, w * band);
    jbyteArray out = NULL;
    if (ycc && px && arr) {
        int r;
        for (r = 0; r < h; r += band) {
            int rows = h - r < band ? h - r : band;
            if (!bmp_io(&b, arr, px, 0, r, w, rows, 0)) break;
            for (int i = 0; i < rows; i++) ycc_row(px + i * w, w, r + i, ycc, &y_i, &cbcr_i, &pass, size);
        }
        if (r >= h && (out = (*env)->NewByteArray(env, size)) != NULL)
            (*env)->SetByteArrayRegion(env, out, 0, size, (const jbyte *)ycc);
    }
    free(ycc);
    free(px);
    if (arr) (*env)->DeleteLocalRef(env, arr);
    return out;
}

/* ---------- ImagePreview.basicFilter: each value 0..256, 128 neutral ---------- */

typedef struct { uint8_t lut[256]; int sat, warm; } Basic;

static void basic_init(Basic *p, int bright, int contrast, int sat, int temp) {
    int off = bright - 128;                                                       /* -128..+128 */
    int con = contrast >= 128 ? 256 + (contrast - 128) * 2 : 256 - (128 - contrast) * 3 / 2; /* x0.25..x2 */
    for (int v = 0; v < 256; v++) {
        int y = (v + off - 128) * con / 256 + 128;
        p->lut[v] = (uint8_t)CLAMP(y);
    }
    p->sat = sat * 2;                  /* x0..x2 of the distance from grey */
    p->warm = (temp - 128) * 40 / 128; /* red up and blue down (warm) or the reverse (cool) */
}

static void basic_px(jint *px, int n, const void *ctx) {
    const Basic *p = ctx;
    for (int i = 0; i < n; i++) {
        int c = px[i], r = p->lut[(c >> 16) & 0xFF], g = p->lut[(c >> 8) & 0xFF], b = p->lut[c & 0xFF];
        int l = (77 * r + 150 * g + 29 * b) >> 8;
        r = l + (r - l) * p->sat / 256 + p->warm;
        g = l + (g - l) * p->sat / 256;
        b = l + (b - l) * p->sat / 256 - p->warm;
        px[i] = (jint)((c & 0xFF000000u) | (uint32_t)CLAMP(r) << 16 | (uint32_t)CLAMP(g) << 8 | (uint32_t)CLAMP(b));
    }
}

JNIEXPORT void JNICALL Java_tw_com_valreto_valreto_views_photo_ImagePreview_basicFilter(JNIEnv *env, jobject thiz, jobject bmp,
        jint bright, jint contrast, jint sat, jint temp, jobject ctx) {
    (void)thiz; (void)ctx;
    if (bright == 128 && contrast == 128 && sat == 128 && temp == 128) return;
    Basic p;
    basic_init(&p, bright, contrast, sat, temp);
    bmp_filter(env, bmp, 0, 0, 0x7FFFFFFF, 0x7FFFFFFF, basic_px, &p);
}

/* ---------- ImagePreview.specialFilter: named presets ---------- */

/* Colour matrix (/256, rows R,G,B), then per-channel curve v*gain/256+off, then contrast around 128 (/256). */
typedef struct { const char *names; short m[9], gain[3], off[3], con; } Preset;

#define ID_M {256, 0, 0, 0, 256, 0, 0, 0, 256}
static const Preset PRESETS[] = {
    {"mono|grey|gray|bw", {77, 150, 29, 77, 150, 29, 77, 150, 29}, {256, 256, 256}, {0, 0, 0}, 256},
    {"sepia", {101, 197, 48, 89, 176, 43, 70, 137, 34}, {256, 256, 256}, {0, 0, 0}, 256},
    {"warm", ID_M, {276, 256, 226}, {10, 4, -10}, 256},
    {"cool", ID_M, {230, 250, 276}, {-8, 0, 12}, 256},
    {"vintage", {184, 60, 12, 31, 213, 12, 31, 60, 165}, {240, 225, 190}, {28, 22, 18}, 215},
    {"vivid", {346, -75, -15, -38, 309, -15, -38, -75, 369}, {256, 256, 256}, {0, 0, 0}, 300},
    {"fade", {202, 45, 9, 23, 224, 9, 23, 45, 188}, {256, 256, 256}, {20, 20, 20}, 180},
    {"lomo", {295, -60, -11, -31, 276, -11, -31, -60, 347}, {250, 262, 222}, {0, 4, -6}, 330},
};
#define NPRESET ((int)(sizeof PRESETS / sizeof PRESETS[0]))
#define NO_FILTER "thumb|none|original"

/* Map returned to the caller and fed back: 'V','F', preset, 0, name hash (4 bytes), then 3x256 curves. */
#define MAP_HEAD 8
#define MAP_LEN (MAP_HEAD + 768)

static int name_match(const char *names, const char *s) {
    size_t n = strlen(s);
    for (const char *p = names; *p; p += *p == '|') {
        size_t k = strcspn(p, "|");
        if (k == n) {
            size_t i = 0;
            while (i < n && (p[i] | 0x20) == (s[i] | 0x20)) i++;
            if (i == n) return 1;
        }
        p += k;
    }
    return 0;
}

static uint32_t name_hash(const char *s) {
    uint32_t h = 2166136261u;
    while (*s) h = (h ^ (uint8_t)*s++) * 16777619u;
    return h;
}

/* Preset index for a filter name; -1 for the unfiltered type. A name not listed still gets a fixed preset. */
static int preset_of(const char *s) {
    if (name_match(NO_FILTER, s)) return -1;
    for (int i = 0; i < NPRESET; i++)
        if (name_match(PRESETS[i].names, s)) return i;
    return (int)(name_hash(s) % NPRESET);
}

static void map_build(uint8_t *map, int idx, uint32_t hash) {
    const Preset *p = &PRESETS[idx];
    map[0] = 'V'; map[1] = 'F'; map[2] = (uint8_t)idx; map[3] = 0;
    for (int i = 0; i < 4; i++) map[4 + i] = (uint8_t)(hash >> (8 * i));
    for (int c = 0; c < 3; c++)
        for (int v = 0; v < 256; v++) {
            int y = (v * p->gain[c] / 256 + p->off[c] - 128) * p->con / 256 + 128;
            map[MAP_HEAD + c * 256 + v] = (uint8_t)CLAMP(y);
        }
}

static int map_valid(const uint8_t *map, int len, int idx, uint32_t hash) {
    if (len != MAP_LEN || map[0] != 'V' || map[1] != 'F' || map[2] != idx) return 0;
    for (int i = 0; i < 4; i++)
        if (map[4 + i] != (uint8_t)(hash >> (8 * i))) return 0;
    return 1;
}

typedef struct { const Preset *p; const uint8_t *map; int strength; } Special;

static void special_px(jint *px, int n, const void *ctx) {
    const Special *s = ctx;
    const short *m = s->p->m;
    const uint8_t *lut = s->map + MAP_HEAD;
    for (int i = 0; i < n; i++) {
        int c = px[i], o[3] = {(c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF}, f[3];
        for (int k = 0; k < 3; k++) {
            int v = (m[3 * k] * o[0] + m[3 * k + 1] * o[1] + m[3 * k + 2] * o[2]) / 256;
            f[k] = lut[k * 256 + CLAMP(v)];
            f[k] = o[k] + (f[k] - o[k]) * s->strength / 256;
        }
        px[i] = (jint)((c & 0xFF000000u) | (uint32_t)f[0] << 16 | (uint32_t)f[1] << 8 | (uint32_t)f[2]);
    }
}

/* Called as (bitmap, filter type name, strength 0..256, x, y, width, height, map, context). */
JNIEXPORT jbyteArray JNICALL Java_tw_com_valreto_valreto_views_photo_ImagePreview_specialFilter(JNIEnv *env, jobject thiz, jobject bmp,
        jstring type, jint strength, jint x, jint y, jint w, jint h, jbyteArray map, jobject ctx) {
    (void)thiz; (void)ctx;
    if (!type) return map;
    const char *s = (*env)->GetStringUTFChars(env, type, NULL);
    if (!s) return map;
    int idx = preset_of(s);
    uint32_t hash = name_hash(s);
    (*env)->ReleaseStringUTFChars(env, type, s);
    if (idx < 0) return map;
    uint8_t buf[MAP_LEN];
    int len = map ? (*env)->GetArrayLength(env, map) : 0;
    if (len == MAP_LEN) (*env)->GetByteArrayRegion(env, map, 0, MAP_LEN, (jbyte *)buf);
    if (!map_valid(buf, len, idx, hash)) {
        map_build(buf, idx, hash);
        map = (*env)->NewByteArray(env, MAP_LEN);
        if (!map) return NULL;
        (*env)->SetByteArrayRegion(env, map, 0, MAP_LEN, (const jbyte *)buf);
    }
    Special sp = {&PRESETS[idx], buf, strength < 0 ? 0 : strength > 256 ? 256 : strength};
    if (sp.strength > 0) bmp_filter(env, bmp, x, y, w, h, special_px, &sp);
    return map;
}
