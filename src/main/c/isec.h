/* Shared helpers of the native library behind cn.com.brivotia.utils. */
#ifndef ISEC_H
#define ISEC_H

#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/ssl.h>

#define ISEC_ERR_NONE 0x00000000
#define ISEC_ERR_FAIL 0x0A000001
#define ISEC_ERR_AGAIN 0x0A000002
#define ISEC_ERR_NOT_SUPPORT 0x0A000006
#define ISEC_ERR_PARAMS 0x0A000007
#define ISEC_ERR_MEMORY 0x0A000008
#define ISEC_ERR_NETWORK_REQUEST 0x0A00000A
#define ISEC_ERR_NETWORK_RESPONSE 0x0A00000B
#define ISEC_ERR_CONTEXT 0x0A00000C
#define ISEC_ERR_PIN_INCORRECT 0x0A010001
#define ISEC_ERR_USER_NOT_EXIST 0x0A020000
#define ISEC_ERR_DEVICE_NOT_EXIST 0x0A030000
#define ISEC_ERR_KEYPAIR_NOT_EXIST 0x0A040000
#define ISEC_ERR_KEYPAIR_GENERATE 0x0A040001
#define ISEC_ERR_KEY_ID_NOT_EXIST 0x0A040003
#define ISEC_ERR_CERT_NOT_EXIST 0x0A050000
#define ISEC_ERR_CERT_NOT_YET_VALID 0x0A050002
#define ISEC_ERR_CERT_EXPIRED 0x0A050003
#define ISEC_ERR_HASH_FAIL 0x0A060000
#define ISEC_ERR_DECODE_FAIL 0x0A060003
#define ISEC_ERR_ENCRYPT_FAIL 0x0A060004
#define ISEC_ERR_DECRYPT_FAIL 0x0A060005
#define ISEC_ERR_SIGN_FAIL 0x0A060006
#define ISEC_ERR_VERIFY_FAIL 0x0A060007

#define JNI(cls, name) JNICALL Java_cn_com_brivotia_utils_##cls##_##name
#define SDK(cls, name) JNI(sdk_##cls, name)
/* Records a failure of the running native method on self. */
#define FAIL(code) isec_fail(env, self, code, __func__, NULL)

typedef unsigned char u8;

/* global.c */
extern int isec_openssl_enabled;
void isec_log(const char *fmt, ...);
int isec_fail(JNIEnv *env, jobject obj, int code, const char *where, const char *msg);
u8 *jbytes(JNIEnv *env, jbyteArray a, int *len);
jbyteArray newbytes(JNIEnv *env, const void *p, int len);
char *jstr(JNIEnv *env, jstring s);
jlong getlong(JNIEnv *env, jobject o, const char *name);
void setlong(JNIEnv *env, jobject o, const char *name, jlong v);
jint getint(JNIEnv *env, jobject o, const char *name);
void setint(JNIEnv *env, jobject o, const char *name, jint v);
jboolean getbool(JNIEnv *env, jobject o, const char *name);
void setbool(JNIEnv *env, jobject o, const char *name, jboolean v);
jobject getobj(JNIEnv *env, jobject o, const char *name, const char *sig);
char *getstr(JNIEnv *env, jobject o, const char *name);
u8 *getbytes(JNIEnv *env, jobject o, const char *name, int *len);

/* crypto.c */
char *b64enc(const u8 *p, int n);
u8 *b64dec(const char *s, int *n);
const EVP_MD *md_of(int alg);
EVP_MD_CTX *md_start(int alg, const u8 *key, int klen, int *err);
int md_finish(EVP_MD_CTX *c, u8 *out, unsigned int *outl);
EVP_CIPHER_CTX *cipher_start(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv, int ivl,
		int *err);
u8 *cipher_once(int enc, int alg, int mode, int padding, const u8 *key, int klen, const u8 *iv, int ivl,
		const u8 *in, int n, int *outl, int *err);
X509 *load_cert(const u8 *p, int n);
char *envelope_seal(X509 *cert, int alg, int bits, const u8 *data, int n, int *err);
char *der_b64(const void *obj, i2d_of_void *i2d);

/* net.c */
int net_connect(const char *host, int port, const char **msg);
int fd_valid(int fd);

/* ssl.c */
SSL_CTX *ssl_ctx_from(JNIEnv *env, jobject cfg, int *err);

/* mauth.c */
int mauth_credentials(JNIEnv *env, jobject mauth, const char *user, X509 **cert, EVP_PKEY **key);

#endif
