/*
 * Native part of com.lanvenor.analytics.utils.Jni: the eMMC card id (CID) of the device, read from
 * sysfs. Returns "" when there is none, and APhoneInfo then falls back to zeros.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jstring JNICALL
Java_com_lanvenor_analytics_utils_Jni_emmcIdGet(JNIEnv *env, jobject thiz)
{
    char cid[128] = "";
    FILE *f = fopen("/sys/block/mmcblk0/device/cid", "r");

    if (f != NULL) {
        if (fgets(cid, sizeof(cid), f) == NULL) {
            cid[0] = '\0';
        }
        fclose(f);
    }
    cid[strcspn(cid, "\r\n")] = '\0';
    return (*env)->NewStringUTF(env, cid);
}
