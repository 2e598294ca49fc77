/*
 * Stand-in for the native mp4Parser-lib of com.solnevo.camera.gpsparser.GPSParser: it reads no
 * file and finds no GPS track (hasGPS 0, parserGPS null), so the app's own scan of the GPS block
 * at the file's end runs. Built by scripts/android-prepare.sh into target/native.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_hasGPS(JNIEnv *env, jobject self, jstring path, jint ts) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_parserGPS__Ljava_lang_String_2I(JNIEnv *env, jobject self, jstring path, jint ts) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_solnevo_camera_gpsparser_GPSParser_parserGPS__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring path) {
    return NULL;
}
