/*
 * Stand-in for the passport detector zpassportany, another vendor's native library that no
 * registry serves: the native members of zallenix.zcard.zpassportany that the project calls. It
 * finds the passport page in a photo, from pixels or from an image file, and crops it to the width
 * given as the length type, keeping the page's shape.
 */
#include "cvlibbase.h"

static cv_state state;
static int length_type;

JNIEXPORT void JNICALL Java_zallenix_zcard_zpassportany_create(JNIEnv *env, jobject self) {
    cv_reset(&state);
}

JNIEXPORT void JNICALL Java_zallenix_zcard_zpassportany_release(JNIEnv *env, jobject self) {
    cv_reset(&state);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_detect(JNIEnv *env, jobject self, jintArray data, jint width, jint height, jint lengthType) {
    length_type = lengthType;
    return cv_detect(&state, env, data, width, height);
}

/* Decodes the file with android.graphics.BitmapFactory, then detects in its pixels. */
JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_detectFromFile(JNIEnv *env, jobject self, jstring filePath, jint lengthType) {
    cv_reset(&state);
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (factory == NULL || bitmapClass == NULL) {
        return 0;
    }
    jmethodID decodeFile = (*env)->GetStaticMethodID(env, factory, "decodeFile", "(Ljava/lang/String;)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, factory, decodeFile, filePath);
    if ((*env)->ExceptionCheck(env) || bitmap == NULL) {
        return 0;
    }
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
            pixels, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    return Java_zallenix_zcard_zpassportany_detect(env, self, pixels, width, height, lengthType);
}

/* The page scaled to the length type's width. */
JNIEXPORT jintArray JNICALL Java_zallenix_zcard_zpassportany_crop(JNIEnv *env, jobject self) {
    int height = state.card.width > 0 ? (int) ((long) state.card.height * length_type / state.card.width) : 0;
    return cv_crop(&state, env, length_type, height);
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_getCropWidth(JNIEnv *env, jobject self) {
    return state.crop_width;
}

JNIEXPORT jint JNICALL Java_zallenix_zcard_zpassportany_getCropHeight(JNIEnv *env, jobject self) {
    return state.crop_height;
}
