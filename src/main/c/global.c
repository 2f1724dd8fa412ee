/* IsecGlobal natives and the helpers that every native file uses. */
#include <stdarg.h>
#include <stdio.h>
#include <openssl/provider.h>
#include "isec.h"

#define SDK_VERSION "1.0.0"

int isec_openssl_enabled;
static FILE *logfile;
static OSSL_PROVIDER *providers[2];
/* The texts of the codes 0x0A<group><index> of IsecDef, by group and index. */
static const char *texts[7][13] = {
	{NULL, "failed", "try again", "busy", "unknown failure", "internal error", "not supported", "invalid parameters",
		"out of memory", "buffer too small", "network request failed", "bad network response", "no context"},
	{NULL, "PIN incorrect"}, {"user does not exist"}, {"device does not exist"},
	{"key pair does not exist", "key pair generation failed", "key pair does not match", "key id does not exist"},
	{"certificate does not exist", "certificate does not match", "certificate not yet valid", "certificate expired",
		"certificate frozen", "certificate revoked"},
	{"hash failed", "HMAC failed", "encoding failed", "decoding failed", "encryption failed", "decryption failed",
		"signing failed", "verification failed"}};

static const char *error_text(int code) {
	unsigned group = (code >> 16) & 0xFF, index = code & 0xFFFF;
	const char *t = (code >> 24) == 0x0A && group < 7 && index < 13 ? texts[group][index] : NULL;
	return !code ? "success" : t ? t : "unknown error";
}

void isec_log(const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	if (logfile) {
		vfprintf(logfile, fmt, ap);
		fputc('\n', logfile);
		fflush(logfile);
	}
	va_end(ap);
}

/* Sets obj.errCode, and obj.errMsg where the class has one, logs the failure and gives code. */
int isec_fail(JNIEnv *env, jobject obj, int code, const char *where, const char *msg) {
	msg = msg ? msg : error_text(code);
	isec_log("%s: 0x%08X %s", where, (unsigned)code, msg);
	SET_INT(obj, "errCode", code);
	jfieldID f = FIELD(obj, "errMsg", "Ljava/lang/String;");
	if (f)
		(*env)->SetObjectField(env, obj, f, (*env)->NewStringUTF(env, msg));
	(*env)->ExceptionClear(env);
	return code;
}

/* A malloc'd copy of a byte[] with a NUL after it, or NULL for null. */
u8 *jbytes(JNIEnv *env, jbyteArray a, int *len) {
	*len = a ? (*env)->GetArrayLength(env, a) : 0;
	u8 *p = a ? malloc(*len + 1) : NULL;
	if (p) {
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
		p[*len] = 0;
	}
	return p;
}

jbyteArray newbytes(JNIEnv *env, const void *p, int len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
	return a;
}

/* A malloc'd UTF-8 copy of a String, or NULL for null. */
char *jstr(JNIEnv *env, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *r = c ? strdup(c) : NULL;
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* A String of a malloc'd C string, which it frees; null for NULL. */
jstring take_string(JNIEnv *env, char *s) {
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return r;
}

NATIVE(jint, sdk_IsecGlobal, initNative, jstring logPath, jboolean enableOpenssl) {
	char *path = jstr(env, logPath);
	FILE *f = path && *path ? fopen(path, "a") : NULL;
	int bad = path && *path && !f;
	free(path);
	if (bad)
		return ISEC_ERR_PARAMS;
	if (f)
		logfile = f;
	if ((isec_openssl_enabled = enableOpenssl)) {
		providers[0] = OSSL_PROVIDER_load(NULL, "default");
		providers[1] = OSSL_PROVIDER_load(NULL, "legacy");
		OPENSSL_init_ssl(0, NULL);
	}
	isec_log("init: SDK %s, OpenSSL %s", SDK_VERSION, enableOpenssl ? "enabled" : "disabled");
	return ISEC_ERR_NONE;
}

NATIVE(jint, sdk_IsecGlobal, cleanupNative) {
	isec_log("cleanup");
	for (int i = 0; i < 2; i++)
		if (providers[i] && OSSL_PROVIDER_unload(providers[i]))
			providers[i] = NULL;
	isec_openssl_enabled = 0;
	if (logfile)
		fclose(logfile);
	logfile = NULL;
	return ISEC_ERR_NONE;
}

NATIVE(jstring, sdk_IsecGlobal, getVersionNative) {
	char v[256];
	snprintf(v, sizeof(v), "IsecJSDK %s (%s)", SDK_VERSION, OpenSSL_version(OPENSSL_VERSION));
	return (*env)->NewStringUTF(env, v);
}

NATIVE(jstring, sdk_IsecGlobal, getErrorStringNative, jint code) {
	return (*env)->NewStringUTF(env, error_text(code));
}
