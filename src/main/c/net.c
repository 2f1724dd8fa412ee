/* IsecSocket and IsecSelector natives: TCP connections and poll() over registered keys. */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <unistd.h>
#include <sys/socket.h>
#include "isec.h"

/* The negative code of SOCKET_EINTR's and SOCKET_EAGAIN's form for an errno. */
#define SOCKET_ERR(e) ((int)(0x80000000u | (unsigned)(e)))
#define SOCK_FAIL(e) isec_fail(env, self, SOCKET_ERR(e), __func__, strerror(e))

/* A descriptor connected over TCP to host:port, or a negative SOCKET_ERR code with *msg telling why. */
int net_connect(const char *host, int port, const char **msg) {
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *res, *a;
	char service[16];
	snprintf(service, sizeof(service), "%d", port);
	int rc = host ? getaddrinfo(host, service, &hints, &res) : EAI_NONAME;
	if (rc) {
		*msg = gai_strerror(rc);
		return SOCKET_ERR(rc == EAI_SYSTEM ? errno : EHOSTUNREACH);
	}
	int fd = -1, e = 0;
	for (a = res; a && fd < 0; a = a->ai_next) {
		fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) {
			e = errno;
			close(fd);
			fd = -1;
		} else if (fd < 0)
			e = errno;
	}
	freeaddrinfo(res);
	*msg = strerror(e);
	return fd >= 0 ? fd : SOCKET_ERR(e);
}

int fd_valid(int fd) {
	return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT jint JNI(net_IsecSocket, configureAddressNative)(JNIEnv *env, jobject self, jstring address, jint port) {
	char *host = jstr(env, address);
	const char *msg;
	int fd = net_connect(host, port, &msg);
	free(host);
	if (fd < 0)
		return isec_fail(env, self, fd, __func__, msg);
	setint(env, self, "fd", fd);
	return 0;
}

JNIEXPORT jint JNI(net_IsecSocket, configureBlockingNative)(JNIEnv *env, jobject self, jboolean block) {
	int fd = getint(env, self, "fd"), flags = fcntl(fd, F_GETFL);
	if (flags < 0 || fcntl(fd, F_SETFL, block ? flags & ~O_NONBLOCK : flags | O_NONBLOCK) < 0)
		return SOCK_FAIL(errno);
	return 0;
}

JNIEXPORT jboolean JNI(net_IsecSocket, checkValidNative)(JNIEnv *env, jobject self) {
	return fd_valid(getint(env, self, "fd"));
}

JNIEXPORT jint JNI(net_IsecSocket, closeNative)(JNIEnv *env, jobject self) {
	int fd = getint(env, self, "fd");
	if (fd >= 0)
		close(fd);
	setint(env, self, "fd", -1);
	return 0;
}

JNIEXPORT jint JNI(net_IsecSocket, writeNative)(JNIEnv *env, jobject self, jbyteArray data) {
	int n;
	u8 *p = jbytes(env, data, &n);
	ssize_t sent = send(getint(env, self, "fd"), p, n, MSG_NOSIGNAL);
	int e = errno;
	free(p);
	return sent >= 0 ? sent : SOCK_FAIL(e);
}

JNIEXPORT jbyteArray JNI(net_IsecSocket, readNative)(JNIEnv *env, jobject self, jint length) {
	u8 *p = malloc(length > 0 ? length : 1);
	ssize_t n = recv(getint(env, self, "fd"), p, length, 0);
	jbyteArray r = n >= 0 ? newbytes(env, p, n) : NULL;
	if (n < 0)
		SOCK_FAIL(errno);
	free(p);
	return r;
}

/* Polls the registered keys; fills selectKeys with the ready ones and returns their count. */
static jint select_keys(JNIEnv *env, jobject self, int timeout) {
	jclass set = (*env)->FindClass(env, "java/util/Set");
	jobject keys = getobj(env, self, "keys", "Ljava/util/Set;"), ready = getobj(env, self, "selectKeys", "Ljava/util/Set;");
	jobjectArray all = (*env)->CallObjectMethod(env, keys, (*env)->GetMethodID(env, set, "toArray", "()[Ljava/lang/Object;"));
	int n = (*env)->GetArrayLength(env, all), count = 0;
	struct pollfd *p = calloc(n + 1, sizeof(*p));
	for (int i = 0; i < n; i++) {
		jobject key = (*env)->GetObjectArrayElement(env, all, i);
		int event = getint(env, key, "event");
		p[i].fd = getint(env, key, "fd");
		p[i].events = (event & 1 ? POLLIN : 0) | (event & 2 ? POLLOUT : 0);
		(*env)->DeleteLocalRef(env, key);
	}
	if (poll(p, n, timeout) < 0) {
		int e = errno;
		free(p);
		return SOCK_FAIL(e);
	}
	(*env)->CallVoidMethod(env, ready, (*env)->GetMethodID(env, set, "clear", "()V"));
	jmethodID add = (*env)->GetMethodID(env, set, "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < n; i++) {
		jobject key = (*env)->GetObjectArrayElement(env, all, i);
		int r = (p[i].events & POLLIN) && (p[i].revents & (POLLIN | POLLHUP | POLLERR));
		int w = (p[i].events & POLLOUT) && (p[i].revents & (POLLOUT | POLLERR));
		setbool(env, key, "readable", r);
		setbool(env, key, "writable", w);
		if (r || w) {
			(*env)->CallBooleanMethod(env, ready, add, key);
			count++;
		}
		(*env)->DeleteLocalRef(env, key);
	}
	free(p);
	return count;
}

JNIEXPORT jint JNI(net_IsecSelector, selectNative)(JNIEnv *env, jobject self) {
	return select_keys(env, self, -1);
}

JNIEXPORT jint JNI(net_IsecSelector, selectTimeoutNative)(JNIEnv *env, jobject self, jlong timeoutMS) {
	return select_keys(env, self, timeoutMS > INT_MAX ? INT_MAX : timeoutMS < 0 ? 0 : (int)timeoutMS);
}

JNIEXPORT jint JNI(net_IsecSelector, selectNowNative)(JNIEnv *env, jobject self) {
	return select_keys(env, self, 0);
}
