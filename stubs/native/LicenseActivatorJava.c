/*
 * Stand-in for the native activator library LicenseActivatorJava, which can't be had here.
 * Written from its Java caller, com.solsavex.license.Activator. The licence check stays in
 * force: no activation code is ever accepted, so no licence is ever activated.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* Same order as com.solsavex.license.ActivatorError: Java takes the value by ordinal. */
enum { NoError, NotInitialized, CanNotReadDeviceCode, NotReadyToActivate, IncorrectCode, SystemError };

struct activator {
    int last_error;
    int device_code_made;
};

static jfieldID object_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "object", "J");
}

static struct activator *get(JNIEnv *env, jobject self) {
    return (struct activator *) (intptr_t) (*env)->GetLongField(env, self, object_field(env, self));
}

static jobject error_value(JNIEnv *env, int code) {
    jclass cls = (*env)->FindClass(env, "com/solsavex/license/ActivatorError");
    jmethodID values = (*env)->GetStaticMethodID(env, cls, "values", "()[Lcom/solsavex/license/ActivatorError;");
    jobjectArray all = (jobjectArray) (*env)->CallStaticObjectMethod(env, cls, values);
    return (*env)->GetObjectArrayElement(env, all, code);
}

/* A new ActivatorBool or ActivatorString; the error is stored as the object's last error. */
static jobject answer(JNIEnv *env, const char *name, struct activator *a, int code, const char *string) {
    jclass cls = (*env)->FindClass(env, name);
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (a != NULL) {
        a->last_error = code;
    }
    (*env)->SetBooleanField(env, result, (*env)->GetFieldID(env, cls, "result", "Z"), code == NoError);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "last_error",
            "Lcom/solsavex/license/ActivatorError;"), error_value(env, code));
    if (string != NULL) {
        (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, cls, "string", "Ljava/lang/String;"),
                (*env)->NewStringUTF(env, string));
    }
    return result;
}

#define BOOL "com/solsavex/license/ActivatorBool"
#define STRING "com/solsavex/license/ActivatorString"

/* Writes a digest (64-bit FNV-1a) of /etc/machine-id as 16 hex digits; 0 when it can't be read. */
static int device_code(char code[17]) {
    FILE *f = fopen("/etc/machine-id", "rb");
    uint64_t hash = 14695981039346656037ULL;
    int c;
    if (f == NULL) {
        return 0;
    }
    while ((c = fgetc(f)) != EOF) {
        hash = (hash ^ (unsigned char) c) * 1099511628211ULL;
    }
    fclose(f);
    snprintf(code, 17, "%016llX", (unsigned long long) hash);
    return 1;
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_Initialize(JNIEnv *env, jobject self) {
    struct activator *a = get(env, self);
    if (a == NULL) {
        a = calloc(1, sizeof *a);
        if (a == NULL) {
            return answer(env, BOOL, NULL, SystemError, NULL);
        }
        (*env)->SetLongField(env, self, object_field(env, self), (jlong) (intptr_t) a);
    }
    return answer(env, BOOL, a, NoError, NULL);
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_Deinitialize(JNIEnv *env, jobject self) {
    struct activator *a = get(env, self);
    if (a == NULL) {
        return answer(env, BOOL, NULL, NotInitialized, NULL);
    }
    free(a);
    (*env)->SetLongField(env, self, object_field(env, self), 0);
    return answer(env, BOOL, NULL, NoError, NULL);
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_CreateDeviceCode(JNIEnv *env, jobject self) {
    struct activator *a = get(env, self);
    char code[17];
    if (a == NULL) {
        return answer(env, STRING, NULL, NotInitialized, NULL);
    }
    if (!device_code(code)) {
        return answer(env, STRING, a, CanNotReadDeviceCode, NULL);
    }
    a->device_code_made = 1;
    return answer(env, STRING, a, NoError, code);
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_ActivateDevice(JNIEnv *env, jobject self, jstring license) {
    struct activator *a = get(env, self);
    if (a == NULL) {
        return answer(env, BOOL, NULL, NotInitialized, NULL);
    }
    return answer(env, BOOL, a, a->device_code_made ? IncorrectCode : NotReadyToActivate, NULL);
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_GetLicensesInfo(JNIEnv *env, jobject self) {
    struct activator *a = get(env, self);
    char code[17];
    char info[64];
    if (a == NULL) {
        return answer(env, STRING, NULL, NotInitialized, NULL);
    }
    if (!device_code(code)) {
        return answer(env, STRING, a, CanNotReadDeviceCode, NULL);
    }
    snprintf(info, sizeof info, "Device %s: no licences activated", code);
    return answer(env, STRING, a, NoError, info);
}

JNIEXPORT jobject JNICALL Java_com_solsavex_license_Activator_GetLastError(JNIEnv *env, jobject self) {
    struct activator *a = get(env, self);
    return error_value(env, a == NULL ? NotInitialized : a->last_error);
}
