/*
 * Stand-in for the card detectors' shared native library, another vendor's binary that no
 * registry serves: what zcardany and zpassportany share. It finds a card in a photo's ARGB pixels
 * and crops it, scaled.
 */
#include <stdlib.h>
#include <string.h>

#include "cvlibbase.h"

/* How far, summed over R, G and B, a pixel must be from the border colour to be part of the card. */
#define DIFFERENCE 96
/* The smallest share of the photo, in percent of each side, that a card covers. */
#define MIN_SIDE_PERCENT 20

void cv_reset(cv_state *state) {
    free(state->pixels);
    memset(state, 0, sizeof(*state));
}

static int channel(jint argb, int shift) {
    return (argb >> shift) & 0xff;
}

static int differs(jint argb, const int border[3]) {
    int d = abs(channel(argb, 16) - border[0]) + abs(channel(argb, 8) - border[1]) + abs(channel(argb, 0) - border[2]);
    return d > DIFFERENCE;
}

/* The average colour of the photo's outermost rows and columns. */
static void border_colour(const jint *p, int w, int h, int border[3]) {
    long sum[3] = {0, 0, 0};
    long n = 0;
    for (int x = 0; x < w; x++) {
        for (int c = 0; c < 3; c++) {
            sum[c] += channel(p[x], 16 - 8 * c) + channel(p[(h - 1) * w + x], 16 - 8 * c);
        }
        n += 2;
    }
    for (int y = 0; y < h; y++) {
        for (int c = 0; c < 3; c++) {
            sum[c] += channel(p[y * w], 16 - 8 * c) + channel(p[y * w + w - 1], 16 - 8 * c);
        }
        n += 2;
    }
    for (int c = 0; c < 3; c++) {
        border[c] = (int) (sum[c] / n);
    }
}

/*
 * The first and last index whose count reaches the threshold, so that a few stray pixels of noise
 * don't widen the box.
 */
static int span(const int *counts, int n, int threshold, int *first, int *last) {
    *first = -1;
    for (int i = 0; i < n; i++) {
        if (counts[i] >= threshold) {
            if (*first < 0) {
                *first = i;
            }
            *last = i;
        }
    }
    return *first >= 0;
}

int cv_detect(cv_state *state, JNIEnv *env, jintArray pixels, int width, int height) {
    cv_reset(state);
    if (pixels == NULL || width < 3 || height < 3 || (*env)->GetArrayLength(env, pixels) < width * height) {
        return 0;
    }
    state->pixels = malloc(sizeof(jint) * (size_t) width * height);
    state->width = width;
    state->height = height;
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, state->pixels);

    int border[3];
    border_colour(state->pixels, width, height, border);
    int *rows = calloc(height, sizeof(int));
    int *columns = calloc(width, sizeof(int));
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (differs(state->pixels[y * width + x], border)) {
                rows[y]++;
                columns[x]++;
            }
        }
    }
    int top, bottom, left, right;
    int found = span(rows, height, width / 50 + 1, &top, &bottom) && span(columns, width, height / 50 + 1, &left, &right);
    free(rows);
    free(columns);
    if (!found) {
        return 0;
    }
    cv_box card = {left, top, right - left + 1, bottom - top + 1};
    state->card = card;
    state->found = card.width * 100 >= width * MIN_SIDE_PERCENT && card.height * 100 >= height * MIN_SIDE_PERCENT;
    return state->found;
}

/* Bilinear sample of the photo at (x, y). */
static jint sample(const cv_state *state, float x, float y) {
    int x0 = (int) x, y0 = (int) y;
    int x1 = x0 + 1 < state->width ? x0 + 1 : x0;
    int y1 = y0 + 1 < state->height ? y0 + 1 : y0;
    float fx = x - x0, fy = y - y0;
    const jint *p = state->pixels;
    jint a = p[y0 * state->width + x0], b = p[y0 * state->width + x1];
    jint c = p[y1 * state->width + x0], d = p[y1 * state->width + x1];
    jint out = (jint) 0xff000000;
    for (int shift = 0; shift <= 16; shift += 8) {
        float top = channel(a, shift) * (1 - fx) + channel(b, shift) * fx;
        float bottom = channel(c, shift) * (1 - fx) + channel(d, shift) * fx;
        out |= ((jint) (top * (1 - fy) + bottom * fy + 0.5f) & 0xff) << shift;
    }
    return out;
}

jintArray cv_crop(cv_state *state, JNIEnv *env, int width, int height) {
    if (!state->found || width <= 0 || height <= 0) {
        state->crop_width = 0;
        state->crop_height = 0;
        return NULL;
    }
    jint *out = malloc(sizeof(jint) * (size_t) width * height);
    const cv_box *card = &state->card;
    for (int y = 0; y < height; y++) {
        float sy = card->top + (y + 0.5f) * card->height / height - 0.5f;
        sy = sy < card->top ? card->top : sy;
        for (int x = 0; x < width; x++) {
            float sx = card->left + (x + 0.5f) * card->width / width - 0.5f;
            sx = sx < card->left ? card->left : sx;
            out[y * width + x] = sample(state, sx, sy);
        }
    }
    jintArray result = (*env)->NewIntArray(env, width * height);
    (*env)->SetIntArrayRegion(env, result, 0, width * height, out);
    free(out);
    state->crop_width = width;
    state->crop_height = height;
    return result;
}
