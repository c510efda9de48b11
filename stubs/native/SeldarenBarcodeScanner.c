/*
 * Stand-in for the host's native add-in library SeldarenBarcodeScanner: only the native method
 * that ScannerDriverClass calls. It prints what it receives through Java's System.out.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_BrisaNia_ScannerDriverLib_ScannerDriverClass_OnBarcodeScanned(
        JNIEnv *env, jclass cls, jlong handle, jstring barcode)
{
    const char *chars = (*env)->GetStringUTFChars(env, barcode, NULL);
    char line[1024];
    snprintf(line, sizeof line, "SeldarenBarcodeScanner: OnBarcodeScanned handle=%lld barcode=%s",
             (long long) handle, chars);
    (*env)->ReleaseStringUTFChars(env, barcode, chars);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}
