/*
 * Stand-in for Sand's native POS SDK (libsandPos), which no registry serves. It backs the native
 * methods of com.example.sandpostest.sandPosJni: setFilesDir checks the files folder for sand.ini,
 * and cardTrans sends the request over port 1 of sandPosJni.getSerial().
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

JNIEXPORT void JNICALL
Java_com_example_sandpostest_sandPosJni_setContext(JNIEnv *env, jobject thiz, jobject ctx)
{
}

/* 0 when filesDir (ending in "/") holds a regular file sand.ini, else -1. */
JNIEXPORT jint JNICALL
Java_com_example_sandpostest_sandPosJni_setFilesDir(JNIEnv *env, jobject thiz, jbyteArray filesDir)
{
    jsize len = (*env)->GetArrayLength(env, filesDir);
    char *path = malloc(len + sizeof "sand.ini");
    struct stat st;
    int ok;

    (*env)->GetByteArrayRegion(env, filesDir, 0, len, (jbyte *) path);
    strcpy(path + len, "sand.ini");
    ok = stat(path, &st) == 0 && S_ISREG(st.st_mode);
    free(path);
    return ok ? 0 : -1;
}

/* Opens port 1 of sandPosJni.getSerial() and sends upPackage: 0 when all of it was written. */
JNIEXPORT jint JNICALL
Java_com_example_sandpostest_sandPosJni_cardTrans(JNIEnv *env, jobject thiz, jbyteArray tagKey,
                                                  jbyteArray upPackage)
{
    jclass jni = (*env)->GetObjectClass(env, thiz);
    jmethodID getSerial = (*env)->GetStaticMethodID(env, jni, "getSerial",
                                                    "()Lcom/example/sandpostest/berial;");
    jobject serial = (*env)->CallStaticObjectMethod(env, jni, getSerial);
    jclass cls;
    jint len, ret;

    if (serial == NULL)
        return -1;
    cls = (*env)->GetObjectClass(env, serial);
    ret = (*env)->CallIntMethod(env, serial, (*env)->GetMethodID(env, cls, "open", "(I)I"), 1);
    if ((*env)->ExceptionCheck(env) || ret != 0)
        return -2;
    len = (*env)->GetArrayLength(env, upPackage);
    ret = (*env)->CallIntMethod(env, serial, (*env)->GetMethodID(env, cls, "send", "([BI)I"),
                                upPackage, len);
    if ((*env)->ExceptionCheck(env) || ret != len)
        return -3;
    return 0;
}
