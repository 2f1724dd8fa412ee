/* IsecSSL natives: TLS client connections over a connected IsecSocket, on libssl. */
#include <sys/socket.h>
#include <sys/time.h>
#include <openssl/err.h>
#include "isec.h"

#define SSL_OF(self) GET_HANDLE(SSL, self, "context")

/* A client SSL_CTX for an IsecSSLConfig: the versions its protocol bits allow, and the server's verification. */
SSL_CTX *ssl_ctx_from(JNIEnv *env, jobject cfg, int *err) {
	int proto = GET_INT(cfg, "protocol");
	SSL_CTX *ctx = proto == 0x02 ? NULL : SSL_CTX_new(TLS_client_method());
	char *file = GET_STRING(cfg, "caFile"), *path = GET_STRING(cfg, "caPath");
	*err = ctx ? ISEC_ERR_NONE : ISEC_ERR_NOT_SUPPORT;
	if (ctx && proto)
		SSL_CTX_set_options(ctx, SSL_OP_NO_TLSv1_3 | (proto & 0x10 ? 0 : SSL_OP_NO_TLSv1)
				| (proto & 0x20 ? 0 : SSL_OP_NO_TLSv1_1) | (proto & 0x40 ? 0 : SSL_OP_NO_TLSv1_2));
	if (ctx && !GET_BOOL(cfg, "noVerify")) {
		SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
		if ((file || path ? SSL_CTX_load_verify_locations(ctx, file, path) : SSL_CTX_set_default_verify_paths(ctx)) != 1) {
			*err = ISEC_ERR_PARAMS;
			SSL_CTX_free(ctx);
			ctx = NULL;
		}
	}
	free(file);
	free(path);
	return ctx;
}

/* The SSL_get_error value of a failed call, errCode set unless the peer closed the session. */
static int ssl_fail(JNIEnv *env, jobject self, SSL *ssl, int rc) {
	int e = ssl ? SSL_get_error(ssl, rc) : SSL_ERROR_SSL;
	int code = !ssl ? ISEC_ERR_CONTEXT : e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE ? ISEC_ERR_AGAIN
			: SSL_get_verify_result(ssl) != X509_V_OK ? ISEC_ERR_VERIFY_FAIL : ISEC_ERR_FAIL;
	if (e != SSL_ERROR_ZERO_RETURN)
		isec_fail(env, self, code, __func__, ERR_reason_error_string(ERR_peek_last_error()));
	ERR_clear_error();
	return e;
}

/* With mAuth, the client certificate is userName's (the context's user when null) from its store. */
NATIVE(jlong, sdk_IsecSSL, createContextNative, jobject socket, jobject cfg, jobject mAuth, jstring userName) {
	int fd = socket ? GET_INT(socket, "fd") : -1, err = isec_openssl_enabled ? ISEC_ERR_PARAMS : ISEC_ERR_NOT_SUPPORT;
	SSL_CTX *ctx = isec_openssl_enabled && cfg && fd_valid(fd) ? ssl_ctx_from(env, cfg, &err) : NULL;
	SSL *ssl = ctx && !(mAuth && (err = mauth_credentials(env, mAuth, userName, ctx))) ? SSL_new(ctx) : NULL;
	if (!ssl) {
		SSL_CTX_free(ctx);
		FAIL(err);
		return 0;
	}
	int ms = GET_INT(cfg, "timeoutMS");
	struct timeval tv = {ms / 1000, ms % 1000 * 1000};
	if (ms > 0 && !setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv)))
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
	SSL_CTX_free(ctx);
	SSL_set_fd(ssl, fd);
	SSL_free(SSL_OF(self));
	return (jlong)(intptr_t)ssl;
}

NATIVE(void, sdk_IsecSSL, destroyContextNative) {
	SSL_free(SSL_OF(self));
	SET_HANDLE(self, "context", NULL);
}

NATIVE(jint, sdk_IsecSSL, connectNative) {
	SSL *ssl = SSL_OF(self);
	int rc = ssl ? SSL_connect(ssl) : -1;
	return rc == 1 ? SSL_ERROR_NONE : ssl_fail(env, self, ssl, rc);
}

NATIVE(jint, sdk_IsecSSL, shutdownNative) {
	SSL *ssl = SSL_OF(self);
	int rc = ssl ? SSL_shutdown(ssl) : -1;
	return rc >= 0 ? SSL_ERROR_NONE : ssl_fail(env, self, ssl, rc);
}

NATIVE(jint, sdk_IsecSSL, writeNative, jbyteArray data) {
	SSL *ssl = SSL_OF(self);
	int n;
	u8 *p = jbytes(env, data, &n);
	int rc = ssl ? SSL_write(ssl, p, n) : -1;
	free(p);
	return rc > 0 ? rc : -ssl_fail(env, self, ssl, rc);
}

NATIVE(jbyteArray, sdk_IsecSSL, readNative, jint length) {
	SSL *ssl = SSL_OF(self);
	u8 *p = malloc(length > 0 ? length : 1);
	int rc = ssl ? SSL_read(ssl, p, length) : -1;
	jbyteArray r = rc > 0 || ssl_fail(env, self, ssl, rc) == SSL_ERROR_ZERO_RETURN ? newbytes(env, p, rc > 0 ? rc : 0) : NULL;
	free(p);
	return r;
}

NATIVE(jint, sdk_IsecSSL, pendingNative) {
	SSL *ssl = SSL_OF(self);
	return ssl ? SSL_pending(ssl) : 0;
}
