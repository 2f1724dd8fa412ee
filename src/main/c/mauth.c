/* IsecMAuth natives: enrolment with the mobile-authentication server, and the signatures, envelopes and
 * symmetric keys of the user whose key pair, certificate and keys the local store keeps. */
#include <errno.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include "isec.h"

#define SIGN_TYPE_RAW 1
#define SIGN_TYPE_DETACH 2
#define SIGN_TYPE_ATTACH 3
#define HASH_ALG_SHA256 4
#define RESULT(code) result(env, self, code, __func__)

typedef struct {
	char *user, *pin, *store, *ip, *appid, *secret;
	int port;
	jobject socket, ssl; /* global references, or NULL */
} mauth_t;

static int result(JNIEnv *env, jobject self, int code, const char *where) {
	return code ? isec_fail(env, self, code, where, NULL) : code;
}

static mauth_t *ctx_of(JNIEnv *env, jobject self) {
	mauth_t *c = (mauth_t *)(intptr_t)getlong(env, self, "context");
	if (!c)
		FAIL(ISEC_ERR_CONTEXT);
	return c;
}

static jstring take_string(JNIEnv *env, char *s) {
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return r;
}

static void hex(const u8 *p, int n, char *out) {
	for (int i = 0; i < n; i++)
		sprintf(out + 2 * i, "%02x", p[i]);
}

/* storePath/<name><ext>, malloc'd. */
static char *store_path(mauth_t *c, const char *name, const char *ext) {
	size_t n = strlen(c->store) + strlen(name) + strlen(ext) + 2;
	char *p = malloc(n);
	snprintf(p, n, "%s/%s%s", c->store, name, ext);
	return p;
}

/* A small store file's bytes with a NUL after them, or NULL. */
static u8 *read_store(mauth_t *c, const char *name, const char *ext, int *n) {
	char *path = store_path(c, name, ext);
	FILE *f = fopen(path, "rb");
	u8 *p = f ? malloc(4097) : NULL;
	if (f) {
		*n = fread(p, 1, 4096, f);
		p[*n] = 0;
		fclose(f);
	}
	free(path);
	return p;
}

static int write_store(mauth_t *c, const char *name, const char *ext, const void *p, size_t n) {
	char *path = store_path(c, name, ext);
	FILE *f = fopen(path, "wb");
	int ok = f && fwrite(p, 1, n, f) == n;
	if (f)
		ok = !fclose(f) && ok;
	free(path);
	return ok;
}

static X509 *load_user_cert(mauth_t *c, const char *user) {
	char *path = store_path(c, user, ".crt");
	BIO *b = BIO_new_file(path, "r");
	X509 *x = b ? PEM_read_bio_X509(b, NULL, NULL, NULL) : NULL;
	BIO_free(b);
	free(path);
	return x;
}

/* The user's private key, opened with the PIN. */
static int load_key(mauth_t *c, const char *user, EVP_PKEY **key) {
	char *path = store_path(c, user, ".key");
	BIO *b = BIO_new_file(path, "r");
	*key = b ? PEM_read_bio_PrivateKey(b, NULL, NULL, c->pin ? c->pin : "") : NULL;
	BIO_free(b);
	free(path);
	return *key ? ISEC_ERR_NONE : b ? ISEC_ERR_PIN_INCORRECT : ISEC_ERR_KEYPAIR_NOT_EXIST;
}

static int credentials(mauth_t *c, const char *user, X509 **cert, EVP_PKEY **key) {
	int err = load_key(c, user ? user : c->user, key);
	if (!err && !(*cert = load_user_cert(c, user ? user : c->user)))
		err = ISEC_ERR_CERT_NOT_EXIST;
	return err;
}

/* The certificate and key of user (NULL: the context's user) from an IsecMAuth's store, for IsecSSL. */
int mauth_credentials(JNIEnv *env, jobject mauth, const char *user, X509 **cert, EVP_PKEY **key) {
	mauth_t *c = (mauth_t *)(intptr_t)getlong(env, mauth, "context");
	return c ? credentials(c, user, cert, key) : ISEC_ERR_CONTEXT;
}

static char *append(char *line, const char *s) {
	size_t n = strlen(line);
	line = realloc(line, n + strlen(s) + 2);
	sprintf(line + n, " %s", s);
	return line;
}

static char *append_b64(char *line, const char *s) {
	char *b = b64enc((const u8 *)(s ? s : ""), s ? strlen(s) : 0);
	line = append(line, b);
	free(b);
	return line;
}

/* Exchanges one line with the server: "appID command b64(user) b64(arg)... proof", where proof is the hex
 * HMAC-SHA256 of what precedes it under secretKey, for "code [b64(data)]". Returns the code; *data gets
 * the answer's data, and *sent the request line, where they are not NULL. */
static int request(JNIEnv *env, mauth_t *c, char **sent, u8 **data, int *dn, const char *cmd, int nargs, ...) {
	char *line = strdup(c->appid ? c->appid : ""), proof[2 * EVP_MAX_MD_SIZE + 1], *answer = malloc(4097);
	u8 mac[EVP_MAX_MD_SIZE];
	unsigned int ml;
	int err, fd, code = ISEC_ERR_NETWORK_REQUEST;
	va_list ap;
	line = append_b64(append(line, cmd), c->user);
	va_start(ap, nargs);
	for (int i = 0; i < nargs; i++)
		line = append_b64(line, va_arg(ap, const char *));
	va_end(ap);
	const char *secret = c->secret ? c->secret : "", *msg;
	EVP_MD_CTX *h = md_start(HASH_ALG_SHA256, (const u8 *)secret, strlen(secret), &err);
	EVP_DigestUpdate(h, line, strlen(line));
	md_finish(h, mac, &ml);
	hex(mac, ml, proof);
	line = append(line, proof);
	size_t len = strlen(line), got = 0, cap = 4096;
	line[len++] = '\n';

	fd = c->socket ? getint(env, c->socket, "fd") : -1;
	if (!fd_valid(fd) && (fd = net_connect(c->ip, c->port, &msg)) >= 0 && c->socket)
		setint(env, c->socket, "fd", fd);
	SSL_CTX *ctx = fd >= 0 && c->ssl ? ssl_ctx_from(env, c->ssl, &err) : NULL;
	SSL *ssl = ctx ? SSL_new(ctx) : NULL;
	if (ssl)
		SSL_set_fd(ssl, fd);
	if (fd >= 0 && (!c->ssl || (ssl && SSL_connect(ssl) == 1))
			&& (ssl ? SSL_write(ssl, line, len) : send(fd, line, len, MSG_NOSIGNAL)) == (int)len) {
		int r;
		while ((r = ssl ? SSL_read(ssl, answer + got, cap - got) : recv(fd, answer + got, cap - got, 0)) > 0) {
			answer[got += r] = 0;
			if (strchr(answer, '\n'))
				break;
			if (got == cap)
				answer = realloc(answer, (cap *= 2) + 1);
		}
		answer[got] = 0;
		char *nl = strchr(answer, '\n'), *end;
		code = ISEC_ERR_NETWORK_RESPONSE;
		if (nl) {
			*nl = 0;
			long v = strtol(answer, &end, 10);
			if (end != answer && (*end == 0 || *end == ' '))
				code = (int)v;
			if (*end == ' ' && data)
				*data = b64dec(end + 1, dn);
		}
	}
	if (ssl)
		SSL_shutdown(ssl);
	SSL_free(ssl);
	SSL_CTX_free(ctx);
	if (fd >= 0 && !c->socket)
		close(fd);
	isec_log("request %s: 0x%08X", cmd, (unsigned)code);
	line[len - 1] = 0;
	if (sent)
		*sent = line;
	else
		free(line);
	free(answer);
	return code;
}

JNIEXPORT jlong SDK(IsecMAuth, createContextNative)(JNIEnv *env, jobject self, jobject cfg) {
	char *user = cfg ? getstr(env, cfg, "user") : NULL, *store = cfg ? getstr(env, cfg, "storePath") : NULL;
	if (!user || !store || (mkdir(store, 0700) && errno != EEXIST)) {
		free(user);
		free(store);
		FAIL(ISEC_ERR_PARAMS);
		return 0;
	}
	mauth_t *c = calloc(1, sizeof(*c));
	jobject socket = getobj(env, cfg, "socket", "Lcn/com/brivotia/utils/net/IsecSocket;"),
			ssl = getobj(env, cfg, "ssl", "Lcn/com/brivotia/utils/sdk/IsecSSLConfig;");
	c->user = user;
	c->store = store;
	c->pin = getstr(env, cfg, "PIN");
	c->ip = getstr(env, cfg, "ip");
	c->appid = getstr(env, cfg, "appID");
	c->secret = getstr(env, cfg, "secretKey");
	c->port = getint(env, cfg, "port");
	c->socket = socket ? (*env)->NewGlobalRef(env, socket) : NULL;
	c->ssl = ssl ? (*env)->NewGlobalRef(env, ssl) : NULL;
	return (jlong)(intptr_t)c;
}

JNIEXPORT void SDK(IsecMAuth, destroyContextNative)(JNIEnv *env, jobject self) {
	mauth_t *c = (mauth_t *)(intptr_t)getlong(env, self, "context");
	if (!c)
		return;
	char *s[] = {c->user, c->pin, c->store, c->ip, c->appid, c->secret};
	for (int i = 0; i < 6; i++)
		free(s[i]);
	if (c->socket)
		(*env)->DeleteGlobalRef(env, c->socket);
	if (c->ssl)
		(*env)->DeleteGlobalRef(env, c->ssl);
	free(c);
	setlong(env, self, "context", 0);
}

JNIEXPORT jint SDK(IsecMAuth, checkUserStateNative)(JNIEnv *env, jobject self) {
	mauth_t *c = ctx_of(env, self);
	return c ? RESULT(request(env, c, NULL, NULL, NULL, "USER", 0)) : ISEC_ERR_CONTEXT;
}

JNIEXPORT jstring SDK(IsecMAuth, registerUserNative)(JNIEnv *env, jobject self, jstring identity) {
	mauth_t *c = ctx_of(env, self);
	char *id = jstr(env, identity), *sent = NULL;
	if (c && RESULT(request(env, c, &sent, NULL, NULL, "REG", 1, id))) {
		free(sent);
		sent = NULL;
	}
	free(id);
	return take_string(env, sent);
}

JNIEXPORT jint SDK(IsecMAuth, registerDeviceNative)(JNIEnv *env, jobject self, jstring macAddr) {
	mauth_t *c = ctx_of(env, self);
	char *dev = jstr(env, macAddr);
	int code = !c ? ISEC_ERR_CONTEXT : !dev ? ISEC_ERR_PARAMS : request(env, c, NULL, NULL, NULL, "DEV", 1, dev);
	if (!code && !write_store(c, c->user, ".dev", dev, strlen(dev)))
		code = ISEC_ERR_FAIL;
	free(dev);
	return RESULT(code);
}

JNIEXPORT jint SDK(IsecMAuth, checkDeviceStateNative)(JNIEnv *env, jobject self) {
	mauth_t *c = ctx_of(env, self);
	int n;
	u8 *dev = c ? read_store(c, c->user, ".dev", &n) : NULL;
	int code = !c ? ISEC_ERR_CONTEXT : !dev ? ISEC_ERR_DEVICE_NOT_EXIST
			: request(env, c, NULL, NULL, NULL, "CHKDEV", 1, (char *)dev);
	free(dev);
	return RESULT(code);
}

/* The user's key pair: the stored one, or a new RSA 2048 key stored as PKCS#8 PEM encrypted with the PIN. */
static int key_pair(mauth_t *c, EVP_PKEY **key) {
	int err = load_key(c, c->user, key);
	if (err != ISEC_ERR_KEYPAIR_NOT_EXIST)
		return err;
	char *path = store_path(c, c->user, ".key"), *pin = c->pin ? c->pin : "";
	BIO *b = (*key = EVP_RSA_gen(2048)) ? BIO_new_file(path, "w") : NULL;
	err = b && PEM_write_bio_PKCS8PrivateKey(b, *key, EVP_aes_256_cbc(), pin, strlen(pin), NULL, NULL)
			? ISEC_ERR_NONE : ISEC_ERR_KEYPAIR_GENERATE;
	BIO_free(b);
	free(path);
	return err;
}

JNIEXPORT jint SDK(IsecMAuth, downloadCertNative)(JNIEnv *env, jobject self, jstring workName, jstring deviceNumber,
		jstring stateLevel, jstring phoneNO, jstring signature) {
	mauth_t *c = ctx_of(env, self);
	EVP_PKEY *key = NULL;
	int code = c ? key_pair(c, &key) : ISEC_ERR_CONTEXT, n;
	if (code)
		return RESULT(code);
	const char *fields[] = {"CN", "OU", "serialNumber", "ST", "telephoneNumber"};
	jstring values[] = {NULL, workName, deviceNumber, stateLevel, phoneNO};
	X509_REQ *req = X509_REQ_new();
	X509_NAME *name = X509_REQ_get_subject_name(req);
	for (int i = 0; i < 5; i++) {
		char *v = i ? jstr(env, values[i]) : strdup(c->user);
		if (v && *v)
			X509_NAME_add_entry_by_txt(name, fields[i], MBSTRING_UTF8, (const u8 *)v, -1, -1, 0);
		free(v);
	}
	BIO *pem = BIO_new(BIO_s_mem());
	char *csr, *sig = jstr(env, signature);
	u8 *cert = NULL;
	code = X509_REQ_set_pubkey(req, key) && X509_REQ_sign(req, key, EVP_sha256()) && PEM_write_bio_X509_REQ(pem, req)
			&& BIO_write(pem, "", 1) == 1 && BIO_get_mem_data(pem, &csr) > 0
			? request(env, c, NULL, &cert, &n, "CERT", 2, csr, sig) : ISEC_ERR_FAIL;
	if (!code && (!cert || !write_store(c, c->user, ".crt", cert, n)))
		code = ISEC_ERR_NETWORK_RESPONSE;
	BIO_free(pem);
	X509_REQ_free(req);
	EVP_PKEY_free(key);
	free(sig);
	free(cert);
	return RESULT(code);
}

JNIEXPORT jint SDK(IsecMAuth, checkCertStateNative)(JNIEnv *env, jobject self) {
	mauth_t *c = ctx_of(env, self);
	X509 *x = c ? load_user_cert(c, c->user) : NULL;
	int code = !c ? ISEC_ERR_CONTEXT : !x ? ISEC_ERR_CERT_NOT_EXIST
			: X509_cmp_current_time(X509_get0_notBefore(x)) > 0 ? ISEC_ERR_CERT_NOT_YET_VALID
			: X509_cmp_current_time(X509_get0_notAfter(x)) < 0 ? ISEC_ERR_CERT_EXPIRED : ISEC_ERR_NONE;
	X509_free(x);
	return RESULT(code);
}

JNIEXPORT jstring SDK(IsecMAuth, exportCertNative)(JNIEnv *env, jobject self, jboolean isEncoded) {
	mauth_t *c = ctx_of(env, self);
	X509 *x = c ? load_user_cert(c, c->user) : NULL;
	char *s = NULL;
	int n;
	if (x && isEncoded)
		s = der_b64(x, (i2d_of_void *)i2d_X509);
	else if (x)
		s = (char *)read_store(c, c->user, ".crt", &n);
	else if (c)
		FAIL(ISEC_ERR_CERT_NOT_EXIST);
	X509_free(x);
	return take_string(env, s);
}

/* A PKCS#7 signed-data of data by cert and key with md, the content left out when detach. */
static PKCS7 *p7_sign(X509 *cert, EVP_PKEY *key, const EVP_MD *md, const u8 *data, int n, int detach) {
	int flags = PKCS7_BINARY | (detach ? PKCS7_DETACHED : 0);
	PKCS7 *p7 = PKCS7_sign(NULL, NULL, NULL, NULL, flags | PKCS7_PARTIAL);
	BIO *in = BIO_new_mem_buf(data ? data : (const u8 *)"", n);
	if (!PKCS7_sign_add_signer(p7, cert, key, md, flags) || !PKCS7_final(p7, in, flags)) {
		PKCS7_free(p7);
		p7 = NULL;
	}
	BIO_free(in);
	return p7;
}

/* 1 when a PKCS#7 signed-data verifies (over indata when detached) by signer when given; content to out. */
static int p7_verify(PKCS7 *p7, BIO *indata, BIO *out, X509 *signer) {
	X509_STORE *store = X509_STORE_new();
	int ok = p7 && PKCS7_type_is_signed(p7) && PKCS7_verify(p7, NULL, store, indata, out, PKCS7_BINARY | PKCS7_NOVERIFY) == 1;
	if (ok && signer) {
		STACK_OF(X509) *s = PKCS7_get0_signers(p7, NULL, 0);
		ok = sk_X509_num(s) == 1 && !X509_cmp(sk_X509_value(s, 0), signer);
		sk_X509_free(s);
	}
	X509_STORE_free(store);
	return ok;
}

/* Base64 of the user's signature of data: RAW PKCS#1 v1.5, or DER PKCS#7 DETACH or ATTACH; NULL with *err. */
static char *user_sign(mauth_t *c, int type, const char *alg, const u8 *data, int n, int *err) {
	const EVP_MD *md = alg ? EVP_get_digestbyname(alg) : NULL;
	X509 *x = NULL;
	EVP_PKEY *k = NULL;
	char *s = NULL;
	*err = !md ? ISEC_ERR_NOT_SUPPORT : type < SIGN_TYPE_RAW || type > SIGN_TYPE_ATTACH ? ISEC_ERR_PARAMS
			: credentials(c, NULL, &x, &k);
	if (!*err && type == SIGN_TYPE_RAW) {
		EVP_MD_CTX *m = EVP_MD_CTX_new();
		size_t sl = EVP_PKEY_get_size(k);
		u8 *sig = malloc(sl);
		if (EVP_DigestSignInit(m, NULL, md, NULL, k) == 1 && EVP_DigestSign(m, sig, &sl, data, n) == 1)
			s = b64enc(sig, sl);
		free(sig);
		EVP_MD_CTX_free(m);
	} else if (!*err) {
		PKCS7 *p7 = p7_sign(x, k, md, data, n, type == SIGN_TYPE_DETACH);
		s = p7 ? der_b64(p7, (i2d_of_void *)i2d_PKCS7) : NULL;
		PKCS7_free(p7);
	}
	if (!*err && !s)
		*err = ISEC_ERR_SIGN_FAIL;
	X509_free(x);
	EVP_PKEY_free(k);
	return s;
}

JNIEXPORT jstring SDK(IsecMAuth, signNative)(JNIEnv *env, jobject self, jint type, jstring signAlgorithm,
		jbyteArray data) {
	mauth_t *c = ctx_of(env, self);
	char *alg = jstr(env, signAlgorithm), *s = NULL;
	int n, err;
	u8 *p = jbytes(env, data, &n);
	if (c && !(s = user_sign(c, type, alg, p, n, &err)))
		FAIL(err);
	free(alg);
	free(p);
	return take_string(env, s);
}

/* 1 when a PKCS#1 v1.5 signature by cert's key holds over data, with the digest that it names. */
static int raw_verify(X509 *cert, const u8 *data, int n, const u8 *sig, int sl) {
	EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(X509_get0_pubkey(cert), NULL);
	u8 info[1024], h[EVP_MAX_MD_SIZE];
	size_t il = sizeof(info);
	unsigned int hl = 0;
	const u8 *p = info;
	X509_SIG *ds = NULL;
	const X509_ALGOR *alg;
	const ASN1_OCTET_STRING *digest;
	int ok = EVP_PKEY_verify_recover_init(pc) == 1 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) == 1
			&& EVP_PKEY_verify_recover(pc, info, &il, sig, sl) == 1 && (ds = d2i_X509_SIG(NULL, &p, il));
	if (ok) {
		X509_SIG_get0(ds, &alg, &digest);
		const EVP_MD *md = EVP_get_digestbyobj(alg->algorithm);
		ok = md && EVP_Digest(data, n, h, &hl, md, NULL) && (int)hl == ASN1_STRING_length(digest)
				&& !memcmp(h, ASN1_STRING_get0_data(digest), hl);
	}
	X509_SIG_free(ds);
	EVP_PKEY_CTX_free(pc);
	return ok;
}

JNIEXPORT jboolean SDK(IsecMAuth, verifyNative)(JNIEnv *env, jobject self, jint type, jbyteArray data,
		jstring signedData) {
	mauth_t *c = ctx_of(env, self);
	char *b64 = jstr(env, signedData);
	int n, sl, ok = 0;
	u8 *p = jbytes(env, data, &n), *sig = b64 ? b64dec(b64, &sl) : NULL;
	const u8 *q = sig;
	if (c && sig && type == SIGN_TYPE_RAW) {
		X509 *x = load_user_cert(c, c->user);
		ok = x && raw_verify(x, p, n, sig, sl);
		X509_free(x);
	} else if (c && sig && (type == SIGN_TYPE_DETACH || type == SIGN_TYPE_ATTACH)) {
		PKCS7 *p7 = d2i_PKCS7(NULL, &q, sl);
		BIO *in = type == SIGN_TYPE_DETACH ? BIO_new_mem_buf(p ? p : (const u8 *)"", n) : NULL,
				*out = BIO_new(BIO_s_mem());
		char *content;
		ok = p7_verify(p7, in, out, NULL)
				&& (type == SIGN_TYPE_DETACH || (BIO_get_mem_data(out, &content) == n && !memcmp(content, p, n)));
		BIO_free(in);
		BIO_free(out);
		PKCS7_free(p7);
	}
	if (c && !ok)
		FAIL(ISEC_ERR_VERIFY_FAIL);
	free(b64);
	free(p);
	free(sig);
	return ok;
}

JNIEXPORT jstring SDK(IsecMAuth, pkcs7EnvelopeEncryptNative)(JNIEnv *env, jobject self, jstring data, jboolean isSign,
		jint cipherAlgorithm, jbyteArray signAlgorithm, jint cipherLength, jbyteArray randomCert) {
	mauth_t *c = ctx_of(env, self);
	int n, cl, err = ISEC_ERR_CONTEXT;
	char *text = jstr(env, data), *content = text, *s = NULL, *sig = NULL, *alg = (char *)jbytes(env, signAlgorithm, &n);
	u8 *cert = jbytes(env, randomCert, &cl), *der = NULL;
	X509 *x = load_cert(cert, cl);
	n = text ? strlen(text) : 0;
	if (c && isSign)
		content = (sig = user_sign(c, SIGN_TYPE_ATTACH, alg, (u8 *)text, n, &err)) ? (char *)(der = b64dec(sig, &n)) : NULL;
	if (c && content)
		s = envelope_seal(x, cipherAlgorithm, cipherLength, (u8 *)content, n, &err);
	if (!s)
		FAIL(err);
	free(text);
	free(alg);
	free(cert);
	free(sig);
	free(der);
	X509_free(x);
	return take_string(env, s);
}

JNIEXPORT jbyteArray SDK(IsecMAuth, pkcs7EnvelopeDecryptNative)(JNIEnv *env, jobject self, jstring envelopeData,
		jboolean isDecrypt, jstring randomCert) {
	mauth_t *c = ctx_of(env, self);
	char *b64 = jstr(env, envelopeData), *rc = jstr(env, randomCert), *opened;
	int n, err = ISEC_ERR_DECRYPT_FAIL;
	u8 *in = c && b64 ? b64dec(b64, &n) : NULL;
	const u8 *q = in;
	BIO *out = BIO_new(BIO_s_mem()), *content = BIO_new(BIO_s_mem());
	X509 *x = NULL, *signer = rc && *rc ? load_cert((u8 *)rc, strlen(rc)) : NULL;
	EVP_PKEY *k = NULL;
	PKCS7 *p7 = NULL, *signedData = NULL;
	jbyteArray r = NULL;
	if (in && isDecrypt && !(err = credentials(c, NULL, &x, &k))) {
		p7 = d2i_PKCS7(NULL, &q, n);
		err = p7 && PKCS7_decrypt(p7, k, x, out, PKCS7_BINARY) == 1 ? ISEC_ERR_NONE : ISEC_ERR_DECRYPT_FAIL;
	} else if (in && !isDecrypt)
		err = BIO_write(out, in, n) == n ? ISEC_ERR_NONE : ISEC_ERR_DECRYPT_FAIL;
	n = BIO_get_mem_data(out, &opened);
	q = (const u8 *)opened;
	if (!err && (signedData = d2i_PKCS7(NULL, &q, n)) && PKCS7_type_is_signed(signedData)) {
		err = p7_verify(signedData, NULL, content, signer) ? ISEC_ERR_NONE : ISEC_ERR_VERIFY_FAIL;
		n = BIO_get_mem_data(content, &opened);
	}
	if (!err)
		r = newbytes(env, opened, n);
	else if (c)
		FAIL(err);
	PKCS7_free(p7);
	PKCS7_free(signedData);
	BIO_free(out);
	BIO_free(content);
	X509_free(x);
	X509_free(signer);
	EVP_PKEY_free(k);
	free(b64);
	free(rc);
	free(in);
	return r;
}

JNIEXPORT jstring SDK(IsecMAuth, getKeyIdNative)(JNIEnv *env, jobject self, jstring keyName) {
	mauth_t *c = ctx_of(env, self);
	char *name = jstr(env, keyName), *id = malloc(33);
	u8 h[32], key[16];
	int n;
	EVP_MD_CTX *m = c ? md_start(HASH_ALG_SHA256, NULL, 0, &n) : NULL;
	if (m) {
		EVP_DigestUpdate(m, c->user, strlen(c->user) + 1);
		EVP_DigestUpdate(m, name ? name : "", name ? strlen(name) : 0);
		md_finish(m, h, (unsigned int *)&n);
		hex(h, 16, id);
		u8 *old = read_store(c, id, ".sym", &n);
		if (!old && (RAND_bytes(key, 16) != 1 || !write_store(c, id, ".sym", key, 16))) {
			FAIL(ISEC_ERR_FAIL);
			free(id);
			id = NULL;
		}
		free(old);
	} else {
		free(id);
		id = NULL;
	}
	free(name);
	return take_string(env, id);
}

/* The 16-byte symmetric key of that id, or NULL with ISEC_ERR_KEY_ID_NOT_EXIST. */
static u8 *sym_key(JNIEnv *env, jobject self, jstring keyId) {
	mauth_t *c = ctx_of(env, self);
	char *id = jstr(env, keyId);
	int n = 0;
	u8 *key = c && id ? read_store(c, id, ".sym", &n) : NULL;
	if (key && n != 16) {
		free(key);
		key = NULL;
	}
	if (c && !key)
		FAIL(ISEC_ERR_KEY_ID_NOT_EXIST);
	free(id);
	return key;
}

JNIEXPORT jstring SDK(IsecMAuth, updateKeyIdNative)(JNIEnv *env, jobject self, jstring originalKey) {
	u8 *key = sym_key(env, self, originalKey), r[16];
	char *id = key ? malloc(33) : NULL;
	if (key) {
		RAND_bytes(r, 16);
		hex(r, 16, id);
	}
	if (key && !write_store(ctx_of(env, self), id, ".sym", key, 16)) {
		FAIL(ISEC_ERR_FAIL);
		free(id);
		id = NULL;
	}
	free(key);
	return take_string(env, id);
}

static jbyteArray sym_cipher(JNIEnv *env, jobject self, int enc, jstring keyId, int type, int mode, jstring iv,
		jbyteArray data) {
	u8 *key = sym_key(env, self, keyId), *in, *out = NULL;
	char *ivs = jstr(env, iv);
	int n, m, err;
	jbyteArray r = NULL;
	if (key) {
		in = jbytes(env, data, &n);
		out = cipher_once(enc, type, mode, 1, key, 16, (u8 *)ivs, ivs ? strlen(ivs) : 0, in, n, &m, &err);
		r = out ? newbytes(env, out, m) : NULL;
		if (!out)
			FAIL(err);
		free(in);
	}
	free(key);
	free(ivs);
	free(out);
	return r;
}

JNIEXPORT jbyteArray SDK(IsecMAuth, encryptNative)(JNIEnv *env, jobject self, jstring id, jint type, jint mode,
		jstring iv, jstring ad, jbyteArray data) {
	return sym_cipher(env, self, 1, id, type, mode, iv, data);
}

JNIEXPORT jbyteArray SDK(IsecMAuth, decryptNative)(JNIEnv *env, jobject self, jstring id, jint type, jint mode,
		jstring iv, jstring ad, jbyteArray data) {
	return sym_cipher(env, self, 0, id, type, mode, iv, data);
}

JNIEXPORT jbyteArray SDK(IsecMAuth, hmacNative)(JNIEnv *env, jobject self, jstring id, jint type, jstring iv,
		jstring ad, jbyteArray data) {
	u8 *key = sym_key(env, self, id), *in, mac[EVP_MAX_MD_SIZE];
	int n, err = ISEC_ERR_NONE;
	unsigned int ml;
	EVP_MD_CTX *m = key ? md_start(type, key, 16, &err) : NULL;
	jbyteArray r = NULL;
	if (m) {
		in = jbytes(env, data, &n);
		EVP_DigestUpdate(m, in, n);
		r = md_finish(m, mac, &ml) ? newbytes(env, mac, ml) : NULL;
		free(in);
	}
	if (key && !r)
		FAIL(err ? err : ISEC_ERR_HASH_FAIL);
	free(key);
	return r;
}
