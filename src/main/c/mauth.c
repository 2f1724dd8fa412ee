/* IsecMAuth natives: enrolment with the mobile-authentication server, with the user's key pair and certificate
 * kept under storePath. */
#include <stdarg.h>
#include <stdio.h>
#include <openssl/pem.h>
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
