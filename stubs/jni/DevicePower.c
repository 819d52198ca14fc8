/*
 * Stand-in for the handheld's device-power calls of com.milerio.transport.NdkSupport (module
 * init, RFID and 3.3 V power, LID loading). On the handheld these switch power lines; here
 * there is nothing to power, so each call succeeds (returns 0) and does nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_AH2208Init(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_AH2208UnInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_AH22xxInit(JNIEnv *env, jclass cls, jint mode) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_AH22xxUnInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_M201ModuleInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_M201ModuleUnInit(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_rfidPowerOn(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_rfidPowerOff(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_ex3v3PowerOn(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_ex3v3PowerOff(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_LoadLid(JNIEnv *env, jclass cls, jstring lidFile) { return 0; }
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UnLoadLid(JNIEnv *env, jclass cls, jstring lidFile) { return 0; }
