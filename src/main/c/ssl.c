/* IsecSSL natives: TLS client connections over a connected IsecSocket, on libssl. */
#include <stdint.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/err.h>
#include "isec.h"

#define PROTOCOL_GMTLS1_1 0x02
#define PROTOCOL_TLS1 0x10
#define PROTOCOL_TLS1_1 0x20
#define PROTOCOL_TLS1_2 0x40

/* A client SSL_CTX for an IsecSSLConfig: the allowed versions and the server certificate's verification. */
SSL_CTX *ssl_ctx_from(JNIEnv *env, jobject cfg, int *err) {
	int proto = getint(env, cfg, "protocol");
	*err = proto == PROTOCOL_GMTLS1_1 ? ISEC_ERR_NOT_SUPPORT : ISEC_ERR_NONE;
	if (*err)
		return NULL;
	SSL_CTX *ctx = SSL_CTX_new(TLS_client_method());
	if (proto)
		SSL_CTX_set_options(ctx, SSL_OP_NO_SSLv3 | SSL_OP_NO_TLSv1_3 | (proto & PROTOCOL_TLS1 ? 0 : SSL_OP_NO_TLSv1)
				| (proto & PROTOCOL_TLS1_1 ? 0 : SSL_OP_NO_TLSv1_1) | (proto & PROTOCOL_TLS1_2 ? 0 : SSL_OP_NO_TLSv1_2));
	if (!getbool(env, cfg, "noVerify")) {
		char *file = getstr(env, cfg, "caFile"), *path = getstr(env, cfg, "caPath");
		SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
		if ((file || path ? SSL_CTX_load_verify_locations(ctx, file, path) : SSL_CTX_set_default_verify_paths(ctx)) != 1) {
			*err = ISEC_ERR_PARAMS;
			SSL_CTX_free(ctx);
			ctx = NULL;
		}
		free(file);
		free(path);
	}
	return ctx;
}

static SSL *ssl_of(JNIEnv *env, jobject self) {
	SSL *ssl = (SSL *)(intptr_t)getlong(env, self, "context");
	if (!ssl)
		FAIL(ISEC_ERR_CONTEXT);
	return ssl;
}

/* The SSL_get_error value of a failed call, with errCode set unless the peer closed the session. */
static int ssl_fail(JNIEnv *env, jobject self, SSL *ssl, int rc) {
	int e = SSL_get_error(ssl, rc);
	int code = e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE ? ISEC_ERR_AGAIN
			: SSL_get_verify_result(ssl) != X509_V_OK ? ISEC_ERR_VERIFY_FAIL : ISEC_ERR_FAIL;
	if (e != SSL_ERROR_ZERO_RETURN)
		isec_fail(env, self, code, __func__, ERR_reason_error_string(ERR_peek_last_error()));
	ERR_clear_error();
	return e;
}

JNIEXPORT jlong SDK(IsecSSL, createContextNative)(JNIEnv *env, jobject self, jobject socket, jobject cfg, jobject mAuth,
		jstring userName) {
	int fd = socket ? getint(env, socket, "fd") : -1, err = ISEC_ERR_PARAMS;
	SSL_CTX *ctx = !isec_openssl_enabled || !cfg || !fd_valid(fd) ? NULL : ssl_ctx_from(env, cfg, &err);
	if (!isec_openssl_enabled)
		err = ISEC_ERR_NOT_SUPPORT;
	if (ctx && mAuth) {
		char *user = jstr(env, userName);
		X509 *cert = NULL;
		EVP_PKEY *key = NULL;
		err = mauth_credentials(env, mAuth, user, &cert, &key);
		if (!err && (SSL_CTX_use_certificate(ctx, cert) != 1 || SSL_CTX_use_PrivateKey(ctx, key) != 1))
			err = ISEC_ERR_FAIL;
		X509_free(cert);
		EVP_PKEY_free(key);
		free(user);
		if (err) {
			SSL_CTX_free(ctx);
			ctx = NULL;
		}
	}
	if (!ctx) {
		FAIL(err);
		return 0;
	}
	int ms = getint(env, cfg, "timeoutMS");
	if (ms > 0) {
		struct timeval tv = {ms / 1000, ms % 1000 * 1000};
		setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	}
	SSL *ssl = SSL_new(ctx);
	SSL_CTX_free(ctx);
	SSL_set_fd(ssl, fd);
	SSL_free((SSL *)(intptr_t)getlong(env, self, "context"));
	return (jlong)(intptr_t)ssl;
}

JNIEXPORT void SDK(IsecSSL, destroyContextNative)(JNIEnv *env, jobject self) {
	SSL_free((SSL *)(intptr_t)getlong(env, self, "context"));
	setlong(env, self, "context", 0);
}

JNIEXPORT jint SDK(IsecSSL, connectNative)(JNIEnv *env, jobject self) {
	SSL *ssl = ssl_of(env, self);
	int rc = ssl ? SSL_connect(ssl) : -1;
	return !ssl ? SSL_ERROR_SSL : rc == 1 ? SSL_ERROR_NONE : ssl_fail(env, self, ssl, rc);
}

JNIEXPORT jint SDK(IsecSSL, shutdownNative)(JNIEnv *env, jobject self) {
	SSL *ssl = ssl_of(env, self);
	int rc = ssl ? SSL_shutdown(ssl) : -1;
	return !ssl ? SSL_ERROR_SSL : rc >= 0 ? SSL_ERROR_NONE : ssl_fail(env, self, ssl, rc);
}

JNIEXPORT jint SDK(IsecSSL, writeNative)(JNIEnv *env, jobject self, jbyteArray data) {
	SSL *ssl = ssl_of(env, self);
	int n;
	u8 *p = ssl ? jbytes(env, data, &n) : NULL;
	int rc = ssl ? SSL_write(ssl, p, n) : -1;
	free(p);
	return !ssl ? -SSL_ERROR_SSL : rc > 0 ? rc : -ssl_fail(env, self, ssl, rc);
}

JNIEXPORT jbyteArray SDK(IsecSSL, readNative)(JNIEnv *env, jobject self, jint length) {
	SSL *ssl = ssl_of(env, self);
	u8 *p = malloc(length > 0 ? length : 1);
	int rc = ssl ? SSL_read(ssl, p, length) : -1;
	jbyteArray r = rc > 0 ? newbytes(env, p, rc) : NULL;
	if (ssl && rc <= 0 && ssl_fail(env, self, ssl, rc) == SSL_ERROR_ZERO_RETURN)
		r = newbytes(env, p, 0);
	free(p);
	return r;
}

JNIEXPORT jint SDK(IsecSSL, pendingNative)(JNIEnv *env, jobject self) {
	SSL *ssl = ssl_of(env, self);
	return ssl ? SSL_pending(ssl) : 0;
}
