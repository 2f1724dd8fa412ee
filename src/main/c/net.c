/* IsecSocket and IsecSelector natives: TCP connections, and poll() over the registered keys. */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <unistd.h>
#include "isec.h"

/* The negative code of SOCKET_EINTR's and SOCKET_EAGAIN's form for an errno, set with its text. */
#define SOCKET_ERR(e) ((int)(0x80000000u | (unsigned)(e)))
#define SOCKET_FAIL(e) isec_fail(env, self, SOCKET_ERR(e), __func__, strerror(e))
#define FD GET_INT(self, "fd")

/* A descriptor connected over TCP to host:port, or a negative SOCKET_ERR code with *msg telling why. */
int net_connect(const char *host, int port, const char **msg) {
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *a;
	char service[16];
	snprintf(service, sizeof(service), "%d", port);
	int rc = host ? getaddrinfo(host, service, &hints, &res) : EAI_NONAME, fd = -1, e = EHOSTUNREACH;
	for (a = rc ? NULL : res; a && fd < 0; a = a->ai_next) {
		if ((fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol)) >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) {
			close(fd);
			fd = -1;
		}
		e = errno;
	}
	if (!rc)
		freeaddrinfo(res);
	*msg = rc ? gai_strerror(rc) : strerror(e);
	return fd >= 0 ? fd : SOCKET_ERR(e);
}

int fd_valid(int fd) {
	return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

NATIVE(jint, net_IsecSocket, configureAddressNative, jstring address, jint port) {
	char *host = jstr(env, address);
	const char *msg;
	int fd = net_connect(host, port, &msg);
	free(host);
	if (fd < 0)
		return isec_fail(env, self, fd, __func__, msg);
	SET_INT(self, "fd", fd);
	return 0;
}

NATIVE(jint, net_IsecSocket, configureBlockingNative, jboolean block) {
	int flags = fcntl(FD, F_GETFL);
	return flags < 0 || fcntl(FD, F_SETFL, block ? flags & ~O_NONBLOCK : flags | O_NONBLOCK) < 0 ? SOCKET_FAIL(errno) : 0;
}

NATIVE(jboolean, net_IsecSocket, checkValidNative) {
	return fd_valid(FD);
}

NATIVE(jint, net_IsecSocket, closeNative) {
	if (FD >= 0)
		close(FD);
	SET_INT(self, "fd", -1);
	return 0;
}

NATIVE(jint, net_IsecSocket, writeNative, jbyteArray data) {
	int n;
	u8 *p = jbytes(env, data, &n);
	ssize_t sent = send(FD, p, n, MSG_NOSIGNAL);
	int e = errno;
	free(p);
	return sent >= 0 ? sent : SOCKET_FAIL(e);
}

NATIVE(jbyteArray, net_IsecSocket, readNative, jint length) {
	u8 *p = malloc(length > 0 ? length : 1);
	ssize_t n = recv(FD, p, length, 0);
	jbyteArray r = n >= 0 ? newbytes(env, p, n) : NULL;
	if (n < 0)
		SOCKET_FAIL(errno);
	free(p);
	return r;
}

/* Polls the registered keys up to timeout ms (-1: no limit); selectKeys gets the ready ones, whose count it gives. */
static jint select_keys(JNIEnv *env, jobject self, int timeout) {
	jclass set = (*env)->FindClass(env, "java/util/Set");
	jobject ready = GET_OBJECT(self, "selectKeys", "Ljava/util/Set;");
	jobjectArray keys = (*env)->CallObjectMethod(env, GET_OBJECT(self, "keys", "Ljava/util/Set;"),
			(*env)->GetMethodID(env, set, "toArray", "()[Ljava/lang/Object;"));
	int n = (*env)->GetArrayLength(env, keys), count = 0;
	struct pollfd *p = calloc(n + 1, sizeof(*p));
	for (int i = 0; i < n; i++) {
		jobject key = (*env)->GetObjectArrayElement(env, keys, i);
		int event = GET_INT(key, "event");
		p[i].fd = GET_INT(key, "fd");
		p[i].events = (event & 1 ? POLLIN : 0) | (event & 2 ? POLLOUT : 0);
		(*env)->DeleteLocalRef(env, key);
	}
	if (poll(p, n, timeout) < 0) {
		int e = errno;
		free(p);
		return SOCKET_FAIL(e);
	}
	(*env)->CallVoidMethod(env, ready, (*env)->GetMethodID(env, set, "clear", "()V"));
	jmethodID add = (*env)->GetMethodID(env, set, "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < n; i++) {
		jobject key = (*env)->GetObjectArrayElement(env, keys, i);
		int r = (p[i].events & POLLIN) && (p[i].revents & (POLLIN | POLLHUP | POLLERR));
		int w = (p[i].events & POLLOUT) && (p[i].revents & (POLLOUT | POLLERR));
		SET_BOOL(key, "readable", r);
		SET_BOOL(key, "writable", w);
		if (r || w) {
			(*env)->CallBooleanMethod(env, ready, add, key);
			count++;
		}
		(*env)->DeleteLocalRef(env, key);
	}
	free(p);
	return count;
}

NATIVE(jint, net_IsecSelector, selectNative) {
	return select_keys(env, self, -1);
}

NATIVE(jint, net_IsecSelector, selectTimeoutNative, jlong timeoutMS) {
	return select_keys(env, self, timeoutMS > 0x7FFFFFFF ? 0x7FFFFFFF : timeoutMS < 0 ? 0 : (int)timeoutMS);
}

NATIVE(jint, net_IsecSelector, selectNowNative) {
	return select_keys(env, self, 0);
}
