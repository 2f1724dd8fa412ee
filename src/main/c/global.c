/* IsecGlobal natives and the helpers that every native file uses. */
#include <stdarg.h>
#include <stdio.h>
#include <time.h>
#include <openssl/provider.h>
#include <openssl/crypto.h>
#include "isec.h"

#define SDK_VERSION "1.0.0"

int isec_openssl_enabled;
static FILE *logfile;
static OSSL_PROVIDER *providers[2];

static const struct { int code; const char *text; } errors[] = {
	{0x00000000, "success"}, {0x0A000001, "operation failed"}, {0x0A000002, "try again"},
	{0x0A000003, "busy"}, {0x0A000004, "unknown failure"}, {0x0A000005, "internal error"},
	{0x0A000006, "not supported"}, {0x0A000007, "invalid parameters"}, {0x0A000008, "out of memory"},
	{0x0A000009, "buffer too small"}, {0x0A00000A, "network request failed"},
	{0x0A00000B, "bad network response"}, {0x0A00000C, "no context"}, {0x0A010001, "PIN incorrect"},
	{0x0A020000, "user does not exist"}, {0x0A030000, "device does not exist"},
	{0x0A040000, "key pair does not exist"}, {0x0A040001, "key pair generation failed"},
	{0x0A040002, "key pair does not match"}, {0x0A040003, "key id does not exist"},
	{0x0A050000, "certificate does not exist"}, {0x0A050001, "certificate does not match"},
	{0x0A050002, "certificate not yet valid"}, {0x0A050003, "certificate expired"},
	{0x0A050004, "certificate frozen"}, {0x0A050005, "certificate revoked"}, {0x0A060000, "hash failed"},
	{0x0A060001, "HMAC failed"}, {0x0A060002, "encoding failed"}, {0x0A060003, "decoding failed"},
	{0x0A060004, "encryption failed"}, {0x0A060005, "decryption failed"}, {0x0A060006, "signing failed"},
	{0x0A060007, "verification failed"},
};

static const char *error_text(int code) {
	for (size_t i = 0; i < sizeof(errors) / sizeof(errors[0]); i++)
		if (errors[i].code == code)
			return errors[i].text;
	return "unknown error";
}

void isec_log(const char *fmt, ...) {
	if (!logfile)
		return;
	char when[32];
	time_t now = time(NULL);
	strftime(when, sizeof(when), "%Y-%m-%d %H:%M:%S", localtime(&now));
	fprintf(logfile, "%s ", when);
	va_list ap;
	va_start(ap, fmt);
	vfprintf(logfile, fmt, ap);
	va_end(ap);
	fputc('\n', logfile);
	fflush(logfile);
}

/* Sets obj.errCode, and obj.errMsg where the class has one, to code; logs it; returns code. */
int isec_fail(JNIEnv *env, jobject obj, int code, const char *where, const char *msg) {
	if (!msg)
		msg = error_text(code);
	isec_log("%s: 0x%08X %s", where, (unsigned)code, msg);
	if (!obj)
		return code;
	setint(env, obj, "errCode", code);
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, "errMsg", "Ljava/lang/String;");
	if (f)
		(*env)->SetObjectField(env, obj, f, (*env)->NewStringUTF(env, msg));
	else
		(*env)->ExceptionClear(env);
	return code;
}

/* A malloc'd copy of a byte[] with a NUL after it, or NULL for null. */
u8 *jbytes(JNIEnv *env, jbyteArray a, int *len) {
	*len = 0;
	if (!a)
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	u8 *p = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
	p[*len] = 0;
	return p;
}

jbyteArray newbytes(JNIEnv *env, const void *p, int len) {
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a && len > 0)
		(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
	return a;
}

/* A malloc'd UTF-8 copy of a String, or NULL for null. */
char *jstr(JNIEnv *env, jstring s) {
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

jlong getlong(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetLongField(env, o, field(env, o, name, "J"));
}

void setlong(JNIEnv *env, jobject o, const char *name, jlong v) {
	(*env)->SetLongField(env, o, field(env, o, name, "J"), v);
}

jint getint(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetIntField(env, o, field(env, o, name, "I"));
}

void setint(JNIEnv *env, jobject o, const char *name, jint v) {
	(*env)->SetIntField(env, o, field(env, o, name, "I"), v);
}

jboolean getbool(JNIEnv *env, jobject o, const char *name) {
	return (*env)->GetBooleanField(env, o, field(env, o, name, "Z"));
}

void setbool(JNIEnv *env, jobject o, const char *name, jboolean v) {
	(*env)->SetBooleanField(env, o, field(env, o, name, "Z"), v);
}

jobject getobj(JNIEnv *env, jobject o, const char *name, const char *sig) {
	return (*env)->GetObjectField(env, o, field(env, o, name, sig));
}

char *getstr(JNIEnv *env, jobject o, const char *name) {
	return jstr(env, getobj(env, o, name, "Ljava/lang/String;"));
}

u8 *getbytes(JNIEnv *env, jobject o, const char *name, int *len) {
	return jbytes(env, getobj(env, o, name, "[B"), len);
}

JNIEXPORT jint SDK(IsecGlobal, initNative)(JNIEnv *env, jclass self, jstring logPath, jboolean enableOpenssl) {
	char *path = jstr(env, logPath);
	if (path && *path && !(logfile = fopen(path, "a"))) {
		free(path);
		return ISEC_ERR_PARAMS;
	}
	free(path);
	if (enableOpenssl) {
		providers[0] = OSSL_PROVIDER_load(NULL, "default");
		providers[1] = OSSL_PROVIDER_load(NULL, "legacy");
		OPENSSL_init_ssl(0, NULL);
	}
	isec_openssl_enabled = enableOpenssl;
	isec_log("init: SDK %s, OpenSSL %s", SDK_VERSION, enableOpenssl ? "enabled" : "disabled");
	return ISEC_ERR_NONE;
}

JNIEXPORT jint SDK(IsecGlobal, cleanupNative)(JNIEnv *env, jclass self) {
	isec_log("cleanup");
	for (int i = 0; i < 2; i++) {
		if (providers[i])
			OSSL_PROVIDER_unload(providers[i]);
		providers[i] = NULL;
	}
	isec_openssl_enabled = 0;
	if (logfile)
		fclose(logfile);
	logfile = NULL;
	return ISEC_ERR_NONE;
}

JNIEXPORT jstring SDK(IsecGlobal, getVersionNative)(JNIEnv *env, jclass self) {
	char v[256];
	snprintf(v, sizeof(v), "IsecJSDK %s (%s)", SDK_VERSION, OpenSSL_version(OPENSSL_VERSION));
	return (*env)->NewStringUTF(env, v);
}

JNIEXPORT jstring SDK(IsecGlobal, getErrorStringNative)(JNIEnv *env, jclass self, jint code) {
	return (*env)->NewStringUTF(env, error_text(code));
}
