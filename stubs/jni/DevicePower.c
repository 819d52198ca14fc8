/*
 * Stand-in for the handheld's device-power call of com.milerio.transport.NdkSupport that the code
 * makes (AH2208Init). On the handheld it powers up the module; here there is nothing to power, so
 * it succeeds (returns 0) and does nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_AH2208Init(JNIEnv *env, jclass cls) { return 0; }
