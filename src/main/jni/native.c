/*
 * The stitching core behind algorithm/JNI.java: reads PNG and JPEG, writes PNG, and finds where two
 * screenshots of one scrolled page overlap.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define STB_IMAGE_IMPLEMENTATION
#define STBI_ONLY_PNG
#define STBI_ONLY_JPEG
#include "stb_image.h"
#define STB_IMAGE_WRITE_IMPLEMENTATION
#include "stb_image_write.h"

/* Mean grey difference per pixel under which two rows count as the same. */
#define SAME_ROW 4.0
/* Mean grey difference per sample under which an overlap counts as found. */
#define MATCH_LIMIT 12.0
/* Fewest scaled rows that an overlap may have. */
#define MIN_OVERLAP 8

typedef struct {
    int w, h;
    unsigned char *rgba;
} Image;

static int load(JNIEnv *env, jstring path, Image *img) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int n;
    img->rgba = stbi_load(p, &img->w, &img->h, &n, 4);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return img->rgba != NULL;
}

static int write_png(JNIEnv *env, jstring path, int w, int h, const unsigned char *rgba, int stride) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = w > 0 && h > 0 && stbi_write_png(p, w, h, 4, rgba, stride);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return ok;
}

/* Writes rows [top, top + length) of input; a negative top counts from the bottom, a length of 0
 * runs to the bottom and a negative one to that many rows above it. */
JNIEXPORT jint JNICALL Java_me_galnetra_android_longscreenshot_algorithm_JNI_crop(
        JNIEnv *env, jclass cls, jstring input, jint fromTop, jint length, jstring output) {
    Image img;
    if (!load(env, input, &img)) {
        return 1;
    }
    int top = fromTop < 0 ? img.h + fromTop : fromTop;
    if (top < 0) top = 0;
    if (top > img.h) top = img.h;
    int bottom = length > 0 ? top + length : img.h + length;
    if (bottom > img.h) bottom = img.h;
    if (bottom < top) bottom = top;
    int ok = write_png(env, output, img.w, bottom - top, img.rgba + (size_t) top * img.w * 4, img.w * 4);
    stbi_image_free(img.rgba);
    return ok ? 0 : 2;
}

/* The inputs top to bottom in one PNG as wide as the widest; narrower ones are left-aligned on
 * transparent pixels. The widths that a caller may pass are those of the inputs themselves. */
JNIEXPORT jint JNICALL Java_me_galnetra_android_longscreenshot_algorithm_JNI_joinVertically(
        JNIEnv *env, jclass cls, jobjectArray inputs, jintArray widths, jstring dest) {
    int count = inputs == NULL ? 0 : (*env)->GetArrayLength(env, inputs);
    if (count == 0) {
        return 1;
    }
    Image *imgs = calloc(count, sizeof(Image));
    int width = 0, height = 0, ret = 0, i;
    for (i = 0; i < count; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, inputs, i);
        int ok = path != NULL && load(env, path, &imgs[i]);
        (*env)->DeleteLocalRef(env, path);
        if (!ok) {
            ret = 1;
            break;
        }
        if (imgs[i].w > width) width = imgs[i].w;
        height += imgs[i].h;
    }
    if (ret == 0) {
        unsigned char *out = calloc((size_t) width * height, 4);
        size_t row = 0;
        for (i = 0; i < count; i++) {
            int y;
            for (y = 0; y < imgs[i].h; y++, row++) {
                memcpy(out + row * width * 4, imgs[i].rgba + (size_t) y * imgs[i].w * 4, (size_t) imgs[i].w * 4);
            }
        }
        ret = write_png(env, dest, width, height, out, width * 4) ? 0 : 2;
        free(out);
    }
    for (i = 0; i < count; i++) {
        stbi_image_free(imgs[i].rgba);
    }
    free(imgs);
    return ret;
}

/* A frame of the screen: RGBA_8888 rows of rowPixels pixels, padding included. */
JNIEXPORT jint JNICALL Java_me_galnetra_android_longscreenshot_algorithm_JNI_save(
        JNIEnv *env, jclass cls, jobject buffer, jint rowPixels, jint width, jint height, jstring output) {
    unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    if (pixels == NULL || rowPixels < width) {
        return 1;
    }
    return write_png(env, output, width, height, pixels, rowPixels * 4) ? 0 : 2;
}

static unsigned char *grey(const Image *img) {
    size_t n = (size_t) img->w * img->h, i;
    unsigned char *g = malloc(n);
    for (i = 0; i < n; i++) {
        const unsigned char *p = img->rgba + i * 4;
        g[i] = (unsigned char) ((p[0] * 77 + p[1] * 150 + p[2] * 29) >> 8);
    }
    return g;
}

/* Box-averaged copy of a grey image at sw x sh. */
static unsigned char *shrink(const unsigned char *g, int w, int h, int sw, int sh) {
    unsigned char *s = malloc((size_t) sw * sh);
    int x, y;
    for (y = 0; y < sh; y++) {
        int y0 = (int) ((long) y * h / sh), y1 = (int) ((long) (y + 1) * h / sh);
        if (y1 <= y0) y1 = y0 + 1;
        for (x = 0; x < sw; x++) {
            int x0 = (int) ((long) x * w / sw), x1 = (int) ((long) (x + 1) * w / sw), xx, yy;
            if (x1 <= x0) x1 = x0 + 1;
            long sum = 0;
            for (yy = y0; yy < y1; yy++)
                for (xx = x0; xx < x1; xx++)
                    sum += g[(size_t) yy * w + xx];
            s[(size_t) y * sw + x] = (unsigned char) (sum / ((long) (y1 - y0) * (x1 - x0)));
        }
    }
    return s;
}

static double row_diff(const unsigned char *a, const unsigned char *b, int w, int step) {
    long sum = 0;
    int x, n = 0;
    for (x = 0; x < w; x += step, n++) {
        sum += abs(a[x] - b[x]);
    }
    return (double) sum / n;
}

/* Mean difference of rows [from + shift, from + shift + rows) of upper against [from, from + rows)
 * of lower; with flat set, how many of those upper rows have any detail. */
static double overlap_diff(const unsigned char *upper, const unsigned char *lower, int w, int from,
                           int shift, int rows, int step, int *detailed) {
    double sum = 0;
    int y, x;
    if (detailed) *detailed = 0;
    for (y = 0; y < rows; y++) {
        const unsigned char *u = upper + (size_t) (from + shift + y) * w;
        sum += row_diff(u, lower + (size_t) (from + y) * w, w, step);
        if (detailed) {
            int lo = 255, hi = 0;
            for (x = 0; x < w; x += step) {
                if (u[x] < lo) lo = u[x];
                if (u[x] > hi) hi = u[x];
            }
            if (hi - lo > 8) (*detailed)++;
        }
    }
    return sum / rows;
}

static void throw_width_mismatch(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "me/galnetra/android/longscreenshot/algorithm/WidthNotMatchException");
    if (cls != NULL) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
        (*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, init));
    }
}

/*
 * Returns "order,a,b" in pixels scaled by scale: order 0 when path2 continues below path1, 1 when
 * it belongs above. The upper image is kept above row a and the lower one from row b, so a - b is
 * the scroll distance. Rows that stay put in both frames (bars, headers, footers) are left out of
 * the matching, and the seam lies midway in the moving part's overlap. With no overlap, the upper
 * image is kept whole and the lower one from 0.
 */
JNIEXPORT jstring JNICALL Java_me_galnetra_android_longscreenshot_algorithm_JNI_stitch(
        JNIEnv *env, jclass cls, jstring path1, jstring path2, jfloat scale) {
    Image img[2];
    char result[96];
    if (!load(env, path1, &img[0])) {
        return NULL;
    }
    if (!load(env, path2, &img[1])) {
        stbi_image_free(img[0].rgba);
        return NULL;
    }
    if (img[0].w != img[1].w) {
        stbi_image_free(img[0].rgba);
        stbi_image_free(img[1].rgba);
        throw_width_mismatch(env);
        return NULL;
    }
    if (scale <= 0 || scale > 1) scale = 1;
    int w = img[0].w, i;
    unsigned char *g[2], *s[2];
    int sh[2], sw = (int) (w * scale + 0.5f);
    if (sw < 1) sw = 1;
    for (i = 0; i < 2; i++) {
        g[i] = grey(&img[i]);
        sh[i] = (int) (img[i].h * scale + 0.5f);
        if (sh[i] < 1) sh[i] = 1;
        s[i] = shrink(g[i], w, img[i].h, sw, sh[i]);
    }

    /* Rows that are the same at the same place in both frames, from the top and from the bottom. */
    int minh = img[0].h < img[1].h ? img[0].h : img[1].h, head = 0, foot = 0;
    while (head < minh && row_diff(g[0] + (size_t) head * w, g[1] + (size_t) head * w, w, 1) < SAME_ROW)
        head++;
    while (foot < minh - head && row_diff(g[0] + (size_t) (img[0].h - 1 - foot) * w,
                                          g[1] + (size_t) (img[1].h - 1 - foot) * w, w, 1) < SAME_ROW)
        foot++;

    /* Coarse search on the scaled frames, both ways round. */
    int shead = (int) ceil(head * scale), sfoot = (int) ceil(foot * scale);
    int step = sw > 128 ? sw / 128 : 1, best_order = -1, best_shift = 0, order, shift;
    double best = MATCH_LIMIT;
    for (order = 0; order < 2; order++) {
        int u = order, l = 1 - order;
        int ru = sh[u] - shead - sfoot, rl = sh[l] - shead - sfoot;
        for (shift = 1; shift <= ru - MIN_OVERLAP; shift++) {
            int rows = ru - shift < rl ? ru - shift : rl, detailed;
            if (rows < MIN_OVERLAP) continue;
            double d = overlap_diff(s[u], s[l], sw, shead, shift, rows, step, &detailed);
            if (d < best && detailed >= 3) {
                best = d;
                best_order = order;
                best_shift = shift;
            }
        }
    }

    if (best_order < 0) {
        snprintf(result, sizeof result, "0,%.6f,0", img[0].h * scale);
    } else {
        /* Refine the scroll distance on the full frames around the coarse one. */
        int u = best_order, l = 1 - best_order;
        int ru = img[u].h - head - foot, rl = img[l].h - head - foot;
        int centre = (int) (best_shift / scale + 0.5f), reach = (int) (2 / scale) + 1, d, shift_full = centre;
        double fine = -1;
        for (d = centre - reach; d <= centre + reach; d++) {
            int rows = ru - d < rl ? ru - d : rl;
            if (d < 1 || rows < 1) continue;
            double diff = overlap_diff(g[u], g[l], w, head, d, rows, 1, NULL);
            if (fine < 0 || diff < fine) {
                fine = diff;
                shift_full = d;
            }
        }
        int rows = ru - shift_full < rl ? ru - shift_full : rl;
        int b = head + rows / 2, a = b + shift_full;
        snprintf(result, sizeof result, "%d,%.6f,%.6f", best_order, a * scale, b * scale);
    }
    for (i = 0; i < 2; i++) {
        free(g[i]);
        free(s[i]);
        stbi_image_free(img[i].rgba);
    }
    return (*env)->NewStringUTF(env, result);
}
