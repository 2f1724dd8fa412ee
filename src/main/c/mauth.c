/* IsecMAuth natives: enrolment with the mobile-authentication server, and the user's signatures, envelopes and
 * symmetric keys, with the key pair, certificate and keys kept under storePath. */
#include <stdarg.h>
#include <stdio.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/rand.h>
#include "isec.h"

/* The handle: the IsecMAuthConfig (a global reference) and the buffered connection to the server. */
typedef struct {
	jobject cfg;
	BIO *bio;
} mauth_t;

/* The config of self's context, or NULL with ISEC_ERR_CONTEXT set. */
static jobject cfg_of(JNIEnv *env, jobject self) {
	mauth_t *m = GET_HANDLE(mauth_t, self, "context");
	return m ? m->cfg : (FAIL(ISEC_ERR_CONTEXT), NULL);
}

/* storePath/<name, or the user when NULL><ext>, opened in mode. */
static BIO *store(JNIEnv *env, jobject cfg, const char *name, const char *ext, const char *mode) {
	char *dir = GET_STRING(cfg, "storePath"), *user = GET_STRING(cfg, "user"), path[4096];
	snprintf(path, sizeof(path), "%s/%s%s", dir, name ? name : user, ext);
	free(dir);
	free(user);
	return BIO_new_file(path, mode);
}

/* The kept certificate of name (NULL: the user), and when k its key opened with the PIN; 0 or what is missing. */
static int creds(JNIEnv *env, jobject cfg, const char *name, X509 **x, EVP_PKEY **k) {
	char *pin = cfg ? GET_STRING(cfg, "PIN") : NULL;
	BIO *kb = cfg && k ? store(env, cfg, name, ".key", "r") : NULL, *cb = cfg ? store(env, cfg, name, ".crt", "r") : NULL;
	int err = !cfg ? ISEC_ERR_CONTEXT : k && !kb ? ISEC_ERR_KEYPAIR_NOT_EXIST
			: k && !(*k = PEM_read_bio_PrivateKey(kb, NULL, NULL, pin ? pin : "")) ? ISEC_ERR_PIN_INCORRECT
			: cb && (*x = PEM_read_bio_X509(cb, NULL, NULL, NULL)) ? 0 : ISEC_ERR_CERT_NOT_EXIST;
	BIO_free(kb);
	BIO_free(cb);
	free(pin);
	return err;
}

/* Gives ctx the certificate and key of user name (null: the context's user) from mAuth's store; 0 or a code. */
int mauth_credentials(JNIEnv *env, jobject mAuth, jstring name, SSL_CTX *ctx) {
	char *n = jstr(env, name);
	X509 *x = NULL;
	EVP_PKEY *k = NULL;
	int err = creds(env, cfg_of(env, mAuth), n, &x, &k);
	err = err || (SSL_CTX_use_certificate(ctx, x) == 1 && SSL_CTX_use_PrivateKey(ctx, k) == 1) ? err : ISEC_ERR_FAIL;
	X509_free(x);
	EVP_PKEY_free(k);
	free(n);
	return err;
}

/* Writes a space unless first, then the Base64 of n bytes at p (NULL as empty), to b; frees p when own. */
static void field(BIO *b, void *p, int n, int first, int own) {
	char *s = b64enc(p ? p : (void *)"", p ? n : 0);
	BIO_printf(b, first ? "%s" : " %s", s);
	free(s);
	if (own)
		free(p);
}

#define TEXT(s, first) do { char *s_ = s; field(m->bio, s_, s_ ? strlen(s_) : 0, first, 1); } while (0)

/* Sends `appID secretKey cmd user [der] args...` and reads `code [data]`: gives the code, set as errCode unless 0,
 * and *data (n bytes) when asked for and answered. */
static int request(JNIEnv *env, jobject self, u8 **data, int *n, const char *cmd, u8 *der, int dl, int argc, ...) {
	mauth_t *m = GET_HANDLE(mauth_t, self, "context");
	char line[16384] = "", *end;
	va_list ap;
	if (!m)
		return FAIL(ISEC_ERR_CONTEXT);
	TEXT(GET_STRING(m->cfg, "appID"), 1);
	TEXT(GET_STRING(m->cfg, "secretKey"), 0);
	TEXT(strdup(cmd), 0);
	TEXT(GET_STRING(m->cfg, "user"), 0);
	if (der)
		field(m->bio, der, dl, 0, 0);
	va_start(ap, argc);
	while (argc--)
		TEXT(jstr(env, va_arg(ap, jstring)), 0);
	va_end(ap);
	BIO_puts(m->bio, "\n");
	BIO_flush(m->bio);
	BIO_gets(m->bio, line, sizeof(line));
	long code = strtol(line, &end, 0);
	end[strcspn(end, "\r\n")] = 0;
	if (data)
		*data = *end == ' ' ? b64dec(end + 1, n) : NULL;
	code = end == line ? ISEC_ERR_NETWORK_RESPONSE : code;
	return code ? isec_fail(env, self, code, cmd, NULL) : 0;
}

/* Connects over socket when that is valid, else to ip:port, and over TLS when ssl is set. */
NATIVE(jlong, sdk_IsecMAuth, createContextNative, jobject cfg) {
	jobject sock = GET_OBJECT(cfg, "socket", "Lcn/com/brivotia/utils/net/IsecSocket;"),
			tls = GET_OBJECT(cfg, "ssl", "Lcn/com/brivotia/utils/sdk/IsecSSLConfig;");
	char *user = GET_STRING(cfg, "user"), *dir = GET_STRING(cfg, "storePath"), *ip = GET_STRING(cfg, "ip");
	int ok = user && dir, fd = ok && sock ? GET_INT(sock, "fd") : -1, own = !fd_valid(fd), err;
	const char *msg;
	BIO *b = (fd = ok && own ? net_connect(ip, GET_INT(cfg, "port"), &msg) : fd) >= 0 ? BIO_new_socket(fd, own) : NULL;
	SSL_CTX *ctx = b && tls ? ssl_ctx_from(env, tls, &err) : NULL;
	if (ctx)
		b = BIO_push(BIO_new_ssl(ctx, 1), b);
	SSL_CTX_free(ctx);
	if (b && tls && (!ctx || BIO_do_handshake(b) != 1)) {
		BIO_free_all(b);
		b = NULL;
	}
	mauth_t *m = b ? malloc(sizeof(*m)) : NULL;
	if (m) {
		m->cfg = (*env)->NewGlobalRef(env, cfg);
		m->bio = BIO_push(BIO_new(BIO_f_buffer()), b);
	} else
		FAIL(ok ? ISEC_ERR_NETWORK_REQUEST : ISEC_ERR_PARAMS);
	free(user);
	free(dir);
	free(ip);
	return (jlong)(intptr_t)m;
}

NATIVE(void, sdk_IsecMAuth, destroyContextNative) {
	mauth_t *m = GET_HANDLE(mauth_t, self, "context");
	if (m) {
		BIO_free_all(m->bio);
		(*env)->DeleteGlobalRef(env, m->cfg);
		free(m);
	}
	SET_HANDLE(self, "context", NULL);
}

NATIVE(jint, sdk_IsecMAuth, checkUserStateNative) {
	return request(env, self, NULL, NULL, "USER", NULL, 0, 0);
}

NATIVE(jstring, sdk_IsecMAuth, registerUserNative, jstring identity) {
	u8 *id = NULL;
	int n;
	request(env, self, &id, &n, "REGUSER", NULL, 0, 1, identity);
	return take_string(env, (char *)id);
}

NATIVE(jint, sdk_IsecMAuth, checkDeviceStateNative) {
	return request(env, self, NULL, NULL, "DEVICE", NULL, 0, 0);
}

NATIVE(jint, sdk_IsecMAuth, registerDeviceNative, jstring macAddr) {
	return request(env, self, NULL, NULL, "REGDEVICE", NULL, 0, 1, macAddr);
}

/* Makes the user's key pair when missing; the server certifies a request for CN=user signed by it. */
NATIVE(jint, sdk_IsecMAuth, downloadCertNative, jstring workName, jstring deviceNumber, jstring stateLevel,
		jstring phoneNO, jstring signature) {
	jobject cfg = cfg_of(env, self);
	X509 *x = NULL;
	EVP_PKEY *k = NULL;
	int err = creds(env, cfg, NULL, &x, &k), n = 0, dl;
	char *pin = err == ISEC_ERR_KEYPAIR_NOT_EXIST ? GET_STRING(cfg, "PIN") : NULL, *user = cfg ? GET_STRING(cfg, "user") : NULL;
	BIO *b = pin && (k = EVP_RSA_gen(2048)) ? store(env, cfg, NULL, ".key", "w") : NULL;
	if (b || err == ISEC_ERR_CERT_NOT_EXIST)
		err = !b || PEM_write_bio_PKCS8PrivateKey(b, k, EVP_aes_256_cbc(), pin, strlen(pin), NULL, NULL) ? 0
				: ISEC_ERR_KEYPAIR_GENERATE;
	BIO_free(b);
	X509_free(x);
	X509_REQ *req = X509_REQ_new();
	u8 *der = NULL, *crt = NULL;
	if (!err && X509_NAME_add_entry_by_txt(X509_REQ_get_subject_name(req), "CN", MBSTRING_UTF8, (u8 *)user, -1, -1, 0)
			&& X509_REQ_set_pubkey(req, k) && X509_REQ_sign(req, k, EVP_sha256()) && (dl = i2d_X509_REQ(req, &der)) > 0)
		err = request(env, self, &crt, &n, "CERT", der, dl, 5, workName, deviceNumber, stateLevel, phoneNO, signature);
	const u8 *p = crt;
	b = !err && (x = d2i_X509(NULL, &p, n)) ? store(env, cfg, NULL, ".crt", "w") : NULL;
	err = err ? err : b && PEM_write_bio_X509(b, x) ? 0 : ISEC_ERR_NETWORK_RESPONSE;
	BIO_free(b);
	X509_free(x);
	X509_REQ_free(req);
	EVP_PKEY_free(k);
	OPENSSL_free(der);
	free(crt);
	free(pin);
	free(user);
	return err ? FAIL(err) : 0;
}

NATIVE(jint, sdk_IsecMAuth, checkCertStateNative) {
	X509 *x = NULL;
	int err = creds(env, cfg_of(env, self), NULL, &x, NULL);
	err = err ? err : X509_cmp_current_time(X509_get0_notBefore(x)) > 0 ? ISEC_ERR_CERT_NOT_YET_VALID
			: X509_cmp_current_time(X509_get0_notAfter(x)) < 0 ? ISEC_ERR_CERT_EXPIRED : 0;
	X509_free(x);
	return err ? FAIL(err) : 0;
}

NATIVE(jstring, sdk_IsecMAuth, exportCertNative, jboolean isEncoded) {
	X509 *x = NULL;
	int err = creds(env, cfg_of(env, self), NULL, &x, NULL);
	BIO *b = BIO_new(BIO_s_mem());
	char *s = x && isEncoded ? der_b64(x, (i2d_of_void *)i2d_X509) : NULL, *pem;
	if (x && !isEncoded && PEM_write_bio_X509(b, x) && BIO_write(b, "", 1) == 1 && BIO_get_mem_data(b, &pem) > 0)
		s = strdup(pem);
	if (err)
		FAIL(err);
	BIO_free(b);
	X509_free(x);
	return take_string(env, s);
}

/* Base64 of the user's signature of data with digest alg: RAW (1), or DER PKCS#7 signed-data with the signer's
 * certificate and, unless DETACH (2), the content; NULL with *err. */
static char *user_sign(JNIEnv *env, jobject cfg, int type, const char *alg, const u8 *data, int n, int *err) {
	const EVP_MD *md = alg ? EVP_get_digestbyname(alg) : NULL;
	X509 *x = NULL;
	EVP_PKEY *k = NULL;
	u8 sig[1024];
	size_t sl = sizeof(sig);
	char *s = NULL;
	int flags = PKCS7_BINARY | PKCS7_PARTIAL | (type == 2 ? PKCS7_DETACHED : 0);
	*err = !md || type < 1 || type > 3 ? ISEC_ERR_PARAMS : creds(env, cfg, NULL, &x, &k);
	EVP_MD_CTX *c = EVP_MD_CTX_new();
	BIO *in = BIO_new_mem_buf(data ? data : (const u8 *)"", n);
	PKCS7 *p7 = !*err && type > 1 ? PKCS7_sign(NULL, NULL, NULL, NULL, flags) : NULL;
	if (p7 && PKCS7_sign_add_signer(p7, x, k, md, flags) && PKCS7_final(p7, in, flags))
		s = der_b64(p7, (i2d_of_void *)i2d_PKCS7);
	else if (!*err && type == 1 && EVP_DigestSignInit(c, NULL, md, NULL, k) == 1 && EVP_DigestSign(c, sig, &sl, data, n) == 1)
		s = b64enc(sig, sl);
	*err = *err ? *err : s ? 0 : ISEC_ERR_SIGN_FAIL;
	PKCS7_free(p7);
	BIO_free(in);
	EVP_MD_CTX_free(c);
	X509_free(x);
	EVP_PKEY_free(k);
	return s;
}

NATIVE(jstring, sdk_IsecMAuth, signNative, jint type, jstring signAlgorithm, jbyteArray data) {
	jobject cfg = cfg_of(env, self);
	char *alg = jstr(env, signAlgorithm), *s = NULL;
	int n, err;
	u8 *p = jbytes(env, data, &n);
	if (cfg && !(s = user_sign(env, cfg, type, alg, p, n, &err)))
		FAIL(err);
	free(alg);
	free(p);
	return take_string(env, s);
}

/* 1 when a signed-data holds, over in when detached, by signer when that is given; its content goes to out. */
static int p7_verify(PKCS7 *p7, BIO *in, BIO *out, X509 *signer) {
	STACK_OF(X509) *s = sk_X509_new_null();
	int ok = (!signer || sk_X509_push(s, signer))
			&& PKCS7_verify(p7, s, NULL, in, out, PKCS7_BINARY | PKCS7_NOVERIFY | (signer ? PKCS7_NOINTERN : 0)) == 1;
	sk_X509_free(s);
	return ok;
}

/* RAW holds by the kept certificate with one of IsecDef's HASH_ALG_* digests; ATTACH when its content is data. */
NATIVE(jboolean, sdk_IsecMAuth, verifyNative, jint type, jbyteArray data, jstring signedData) {
	jobject cfg = cfg_of(env, self);
	const char *mds[] = {"SM3", "MD5", "SHA1", "SHA256", "SHA384", "SHA512"};
	char *b64 = jstr(env, signedData), *content;
	int n, sl = 0, ok = 0;
	u8 *p = jbytes(env, data, &n), *sig = cfg && b64 ? b64dec(b64, &sl) : NULL;
	const u8 *q = sig;
	X509 *x = NULL;
	PKCS7 *p7 = sig && type > 1 ? d2i_PKCS7(NULL, &q, sl) : NULL;
	BIO *in = BIO_new_mem_buf(p ? p : (u8 *)"", n), *out = BIO_new(BIO_s_mem());
	if (sig && type == 1)
		creds(env, cfg, NULL, &x, NULL);
	for (int i = 0; x && !ok && i < 6; i++) {
		EVP_MD_CTX *c = EVP_MD_CTX_new();
		ok = EVP_DigestVerifyInit(c, NULL, EVP_get_digestbyname(mds[i]), NULL, X509_get0_pubkey(x)) == 1
				&& EVP_DigestVerify(c, sig, sl, p, n) == 1;
		EVP_MD_CTX_free(c);
	}
	if (p7 && type == 2)
		ok = p7_verify(p7, in, NULL, NULL);
	else if (p7 && type == 3)
		ok = p7_verify(p7, NULL, out, NULL) && BIO_get_mem_data(out, &content) == n && !memcmp(content, p, n);
	if (cfg && !ok)
		FAIL(ISEC_ERR_VERIFY_FAIL);
	X509_free(x);
	PKCS7_free(p7);
	BIO_free(in);
	BIO_free(out);
	free(b64);
	free(p);
	free(sig);
	return ok;
}

/* Seals data, or when isSign the DER of its ATTACH signature, for randomCert or else the user's certificate. */
NATIVE(jstring, sdk_IsecMAuth, pkcs7EnvelopeEncryptNative, jstring data, jboolean isSign, jint alg,
		jbyteArray signAlgorithm, jint bits, jbyteArray randomCert) {
	jobject cfg = cfg_of(env, self);
	int n, cl, err = ISEC_ERR_CONTEXT;
	char *text = jstr(env, data), *md = (char *)jbytes(env, signAlgorithm, &n), *s = NULL, *sig = NULL;
	u8 *cert = jbytes(env, randomCert, &cl), *content = (u8 *)text;
	X509 *x = cert ? load_cert(cert, cl) : NULL;
	if (!cert)
		creds(env, cfg, NULL, &x, NULL);
	n = text ? strlen(text) : 0;
	if (cfg && isSign)
		content = (sig = user_sign(env, cfg, 3, md, content, n, &err)) ? b64dec(sig, &n) : NULL;
	if (cfg && (content || !isSign))
		s = envelope_seal(x, alg, bits, content, n, &err);
	if (!s)
		FAIL(err);
	if (sig)
		free(content);
	free(sig);
	free(text);
	free(md);
	free(cert);
	X509_free(x);
	return take_string(env, s);
}

/* Opens a Base64 envelope with the user's key, or unless isDecrypt takes its text as it is; a signed-data in it is
 * verified, by randomCert when that is given, and its content given. */
NATIVE(jbyteArray, sdk_IsecMAuth, pkcs7EnvelopeDecryptNative, jstring envelopeData, jboolean isDecrypt,
		jstring randomCert) {
	jobject cfg = cfg_of(env, self);
	char *s = jstr(env, envelopeData), *rc = jstr(env, randomCert), *opened;
	int n = 0, err = cfg ? 0 : ISEC_ERR_CONTEXT;
	u8 *der = isDecrypt && s ? b64dec(s, &n) : NULL;
	const u8 *q = der;
	X509 *x = NULL, *signer = rc ? load_cert((u8 *)rc, strlen(rc)) : NULL;
	EVP_PKEY *k = NULL;
	BIO *out = BIO_new(BIO_s_mem());
	PKCS7 *p7 = der ? d2i_PKCS7(NULL, &q, n) : NULL, *sd = NULL;
	if (!err && isDecrypt && !(err = creds(env, cfg, NULL, &x, &k)))
		err = PKCS7_decrypt(p7, k, x, out, PKCS7_BINARY) == 1 ? 0 : ISEC_ERR_DECRYPT_FAIL;
	else if (!err && s)
		BIO_puts(out, s);
	n = BIO_get_mem_data(out, &opened);
	q = (const u8 *)opened;
	if (!err && (sd = d2i_PKCS7(NULL, &q, n)) && PKCS7_type_is_signed(sd) && BIO_reset(out) == 1) {
		err = p7_verify(sd, NULL, out, signer) ? 0 : ISEC_ERR_VERIFY_FAIL;
		n = BIO_get_mem_data(out, &opened);
	}
	jbyteArray r = err ? NULL : newbytes(env, opened, n);
	if (err)
		FAIL(err);
	PKCS7_free(p7);
	PKCS7_free(sd);
	BIO_free(out);
	X509_free(x);
	X509_free(signer);
	EVP_PKEY_free(k);
	free(s);
	free(rc);
	free(der);
	return r;
}

/* Reads, or writes when w, the 16 key bytes of id in the store; 1 on success. */
static int sym(JNIEnv *env, jobject cfg, const char *id, u8 *key, int w) {
	BIO *b = cfg ? store(env, cfg, id, ".sym", w ? "wb" : "rb") : NULL;
	int ok = b && (w ? BIO_write(b, key, 16) : BIO_read(b, key, 16)) == 16;
	BIO_free(b);
	return ok;
}

/* Key id's 16 bytes into key: 1, or 0 with errCode. */
static int sym_key(JNIEnv *env, jobject self, jstring id, u8 *key) {
	jobject cfg = cfg_of(env, self);
	char *s = jstr(env, id);
	int ok = s && sym(env, cfg, s, key, 0);
	if (cfg && !ok)
		FAIL(ISEC_ERR_KEY_ID_NOT_EXIST);
	free(s);
	return ok;
}

/* The hex of the 16 bytes at p, once the store holds key for it: random bytes made when make and none is kept. */
static jstring key_id(JNIEnv *env, jobject self, jobject cfg, const u8 *p, u8 *key, int make) {
	char id[33];
	OPENSSL_buf2hexstr_ex(id, sizeof(id), NULL, p, 16, 0);
	int ok = (make && sym(env, cfg, id, key, 0)) || ((!make || RAND_bytes(key, 16) == 1) && sym(env, cfg, id, key, 1));
	return ok ? (*env)->NewStringUTF(env, id) : (FAIL(ISEC_ERR_FAIL), NULL);
}

/* The id of keyName: the first 16 bytes of SHA-256 of user/keyName. */
NATIVE(jstring, sdk_IsecMAuth, getKeyIdNative, jstring keyName) {
	jobject cfg = cfg_of(env, self);
	char *user = cfg ? GET_STRING(cfg, "user") : NULL, *name = jstr(env, keyName), s[8192];
	u8 h[32], key[16];
	snprintf(s, sizeof(s), "%s/%s", user ? user : "", name ? name : "");
	free(user);
	free(name);
	return cfg ? key_id(env, self, cfg, SHA256((u8 *)s, strlen(s), h), key, 1) : NULL;
}

NATIVE(jstring, sdk_IsecMAuth, updateKeyIdNative, jstring originalKey) {
	u8 key[16], id[16];
	return sym_key(env, self, originalKey, key) && RAND_bytes(id, 16) == 1
			? key_id(env, self, cfg_of(env, self), id, key, 0) : NULL;
}

static jbyteArray sym_cipher(JNIEnv *env, jobject self, int enc, jstring id, int type, int mode, jstring iv,
		jbyteArray data) {
	u8 key[16];
	char *v = jstr(env, iv);
	int err;
	jbyteArray r = sym_key(env, self, id, key) ? cipher_run(env, self, cipher_start(enc, type, mode, 1, key, 16,
			(u8 *)v, v ? strlen(v) : 0, &err), data, 1, &err) : NULL;
	free(v);
	return r;
}

NATIVE(jbyteArray, sdk_IsecMAuth, encryptNative, jstring id, jint type, jint mode, jstring iv, jstring ad,
		jbyteArray data) {
	return sym_cipher(env, self, 1, id, type, mode, iv, data);
}

NATIVE(jbyteArray, sdk_IsecMAuth, decryptNative, jstring id, jint type, jint mode, jstring iv, jstring ad,
		jbyteArray data) {
	return sym_cipher(env, self, 0, id, type, mode, iv, data);
}

NATIVE(jbyteArray, sdk_IsecMAuth, hmacNative, jstring id, jint type, jstring iv, jstring ad, jbyteArray data) {
	u8 key[16];
	int err;
	return sym_key(env, self, id, key) ? md_once(env, self, md_start(type, key, 16, &err), &err, data) : NULL;
}
