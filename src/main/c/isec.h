/* Shared helpers of the native library behind cn.com.brivotia.utils. */
#ifndef ISEC_H
#define ISEC_H
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/ssl.h>

enum { ISEC_ERR_NONE, ISEC_ERR_FAIL = 0x0A000001, ISEC_ERR_AGAIN, ISEC_ERR_NOT_SUPPORT = 0x0A000006, ISEC_ERR_PARAMS,
	ISEC_ERR_NETWORK_REQUEST = 0x0A00000A, ISEC_ERR_NETWORK_RESPONSE, ISEC_ERR_CONTEXT,
	ISEC_ERR_PIN_INCORRECT = 0x0A010001, ISEC_ERR_KEYPAIR_NOT_EXIST = 0x0A040000, ISEC_ERR_KEYPAIR_GENERATE,
	ISEC_ERR_CERT_NOT_EXIST = 0x0A050000, ISEC_ERR_CERT_NOT_YET_VALID = 0x0A050002, ISEC_ERR_CERT_EXPIRED,
	ISEC_ERR_HASH_FAIL = 0x0A060000, ISEC_ERR_DECODE_FAIL = 0x0A060003, ISEC_ERR_ENCRYPT_FAIL, ISEC_ERR_DECRYPT_FAIL,
	ISEC_ERR_VERIFY_FAIL = 0x0A060007 };

/* A native method of class cls (under cn.com.brivotia.utils, '.' written '_') on self. */
#define NATIVE(type, cls, name, ...) \
	JNIEXPORT type JNICALL Java_cn_com_brivotia_utils_##cls##_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
/* Records a failure of the running native method on self; gives code. */
#define FAIL(code) isec_fail(env, self, code, __func__, NULL)
#define FIELD(o, name, sig) (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig)
#define GET_INT(o, name) (*env)->GetIntField(env, o, FIELD(o, name, "I"))
#define SET_INT(o, name, v) (*env)->SetIntField(env, o, FIELD(o, name, "I"), v)
#define GET_BOOL(o, name) (*env)->GetBooleanField(env, o, FIELD(o, name, "Z"))
#define SET_BOOL(o, name, v) (*env)->SetBooleanField(env, o, FIELD(o, name, "Z"), v)
#define GET_OBJECT(o, name, sig) (*env)->GetObjectField(env, o, FIELD(o, name, sig))
#define GET_STRING(o, name) jstr(env, GET_OBJECT(o, name, "Ljava/lang/String;"))
#define GET_BYTES(o, name, len) jbytes(env, GET_OBJECT(o, name, "[B"), len)
/* A native handle kept in a long field. */
#define GET_HANDLE(type, o, name) ((type *)(intptr_t)(*env)->GetLongField(env, o, FIELD(o, name, "J")))
#define SET_HANDLE(o, name, p) (*env)->SetLongField(env, o, FIELD(o, name, "J"), (jlong)(intptr_t)(p))

typedef unsigned char u8;

/* global.c */
extern int isec_openssl_enabled;
void isec_log(const char *fmt, ...);
int isec_fail(JNIEnv *env, jobject obj, int code, const char *where, const char *msg);
u8 *jbytes(JNIEnv *env, jbyteArray a, int *len);
jbyteArray newbytes(JNIEnv *env, const void *p, int len);
char *jstr(JNIEnv *env, jstring s);
jstring take_string(JNIEnv *env, char *s);

/* crypto.c: the Base64, cipher, certificate and envelope helpers */
char *b64enc(const u8 *p, int n);
u8 *b64dec(const char *s, int *n);
char *der_b64(const void *obj, i2d_of_void *i2d);
EVP_CIPHER_CTX *cipher_start(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv, int ivl,
		int *err);
u8 *cipher_step(EVP_CIPHER_CTX *c, const u8 *in, int n, int fin, int *outl, int *err);
X509 *load_cert(const u8 *p, int n);
char *envelope_seal(X509 *cert, int alg, int bits, const u8 *data, int n, int *err);

/* net.c */
int net_connect(const char *host, int port, const char **msg);
int fd_valid(int fd);

/* ssl.c */
SSL_CTX *ssl_ctx_from(JNIEnv *env, jobject cfg, int *err);

/* mauth.c */
int mauth_credentials(JNIEnv *env, jobject mAuth, jstring name, SSL_CTX *ctx);

#endif
