/*
 * Stand-in for libGamesir, the controller maker's native library, which can't be had here.
 * It holds just the two functions BluetoothBLeService calls: setBTMac keeps the pad's MAC,
 * and decryJoyData hands a 16-byte report back unchanged, as the stand-in controller sends
 * its reports plain. The real library's decoding is not known and not rebuilt.
 */
#include <jni.h>
#include <string.h>

static jbyte bt_mac[6];

JNIEXPORT void JNICALL Java_com_xj_gamesir_sdk_bluetooth_ble_Gamesir_setBTMac(JNIEnv *env, jclass clazz, jbyteArray mac)
{
    jsize len = (*env)->GetArrayLength(env, mac);
    memset(bt_mac, 0, sizeof(bt_mac));
    (*env)->GetByteArrayRegion(env, mac, 0, len < 6 ? len : 6, bt_mac);
}

JNIEXPORT jintArray JNICALL Java_com_xj_gamesir_sdk_bluetooth_ble_Gamesir_decryJoyData(JNIEnv *env, jclass clazz, jintArray datas)
{
    jsize len = (*env)->GetArrayLength(env, datas);
    jintArray out = (*env)->NewIntArray(env, len);
    jint buf[64];
    if (len > 64) {
        len = 64;
    }
    (*env)->GetIntArrayRegion(env, datas, 0, len, buf);
    (*env)->SetIntArrayRegion(env, out, 0, len, buf);
    return out;
}
