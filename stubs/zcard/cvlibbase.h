/*
 * Stand-in for the card detectors' shared native library, another vendor's binary that no
 * registry serves: what zcardany and zpassportany share. It finds a card in a photo's ARGB pixels
 * and crops it, scaled.
 */
#ifndef CVLIBBASE_H
#define CVLIBBASE_H

#include <jni.h>

typedef struct {
    int left;
    int top;
    int width;
    int height;
} cv_box;

/* A photo being worked on and the crop made from it. */
typedef struct {
    jint *pixels;
    int width;
    int height;
    cv_box card;
    int found;
    int crop_width;
    int crop_height;
} cv_state;

/* Forgets the photo, the card and the crop. */
void cv_reset(cv_state *state);

/*
 * Keeps a copy of the photo and looks for the card: the box of the pixels that differ clearly
 * from the colour of the photo's border. Returns 1 when that box is card sized, else 0.
 */
int cv_detect(cv_state *state, JNIEnv *env, jintArray pixels, int width, int height);

/* The card, scaled to the given size, as a new Java int array; NULL when no card was found. */
jintArray cv_crop(cv_state *state, JNIEnv *env, int width, int height);

#endif
