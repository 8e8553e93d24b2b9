/*
 * Stand-in for the card detector zcardany, another vendor's native library that no registry
 * serves: the native members of zallenix.zcard.zcardany that the project calls. It finds the card
 * in a photo and crops it to a given height, keeping the card's shape.
 */
#include "cvlibbase.h"

static cv_state state;

JNIEXPORT void JNICALL Java_zallenix_zcard_zcardany_create(JNIEnv *env, jobject self) {
    cv_reset(&state);
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zcardany_release(JNIEnv *env, jobject self) {
    cv_reset(&state);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_detectBuffer(JNIEnv *env, jobject self, jintArray data, jint width, jint height) {
    return cv_detect(&state, env, data, width, height);
}

/* The card scaled to the given height. */
JNIEXPORT jintArray JNICALL Java_zallenix_zcard_zcardany_crop(JNIEnv *env, jobject self, jint height) {
    int width = state.card.height > 0 ? (int) ((long) state.card.width * height / state.card.height) : 0;
    return cv_crop(&state, env, width, height);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_getCropWidth(JNIEnv *env, jobject self) {
    return state.crop_width;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zcardany_getCropHeight(JNIEnv *env, jobject self) {
    return state.crop_height;
}
