/*
 * NdkSupport: the native half of com.milerio.transport.NdkSupport.
 * Serial ports (termios), TCP and UDP client sockets and the boxed-value writers.
 * Handles are file descriptors, passed back through the boxed Long given to the open call.
 * Receives wait at most RECV_WAIT_MS: they return a count, 0 when nothing came, or a negative
 * code when the link is broken.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <termios.h>
#include <unistd.h>

#define RECV_WAIT_MS     50
#define CONNECT_WAIT_MS  3000
#define CHUNK            4096

/* ---- boxed values ---- */

static void set_box_field(JNIEnv *env, jobject ref, const char *sig, jvalue v)
{
	if (ref == NULL)
		return;
	jclass cls = (*env)->GetObjectClass(env, ref);
	jfieldID fid = (*env)->GetFieldID(env, cls, "value", sig);
	if (fid == NULL)
		return;
	switch (sig[0]) {
	case 'I': (*env)->SetIntField(env, ref, fid, v.i); break;
	case 'J': (*env)->SetLongField(env, ref, fid, v.j); break;
	case 'B': (*env)->SetByteField(env, ref, fid, v.b); break;
	}
}

JNIEXPORT void JNICALL Java_com_milerio_transport_NdkSupport_SetIntegerValue(JNIEnv *env, jclass cls, jobject ref, jint val)
{
	jvalue v; v.i = val;
	set_box_field(env, ref, "I", v);
}

JNIEXPORT void JNICALL Java_com_milerio_transport_NdkSupport_SetLongValue(JNIEnv *env, jclass cls, jobject ref, jlong val)
{
	jvalue v; v.j = val;
	set_box_field(env, ref, "J", v);
}

JNIEXPORT void JNICALL Java_com_milerio_transport_NdkSupport_SetByteValue(JNIEnv *env, jclass cls, jobject ref, jbyte val)
{
	jvalue v; v.b = val;
	set_box_field(env, ref, "B", v);
}

/* ---- shared helpers ---- */

static int valid_range(JNIEnv *env, jbyteArray buf, jint offset, jint len)
{
	return buf != NULL && offset >= 0 && len >= 0 && offset + len <= (*env)->GetArrayLength(env, buf);
}

/* Writes the whole range; 0 when all went out, -1 otherwise. */
static int send_all(JNIEnv *env, int fd, int is_sock, jbyteArray buf, jint offset, jint len)
{
	jbyte chunk[CHUNK];

	if (fd <= 0 || !valid_range(env, buf, offset, len))
		return -1;
	while (len > 0) {
		int n = len > CHUNK ? CHUNK : len;
		int done = 0;
		(*env)->GetByteArrayRegion(env, buf, offset, n, chunk);
		while (done < n) {
			ssize_t w = is_sock ? send(fd, chunk + done, n - done, MSG_NOSIGNAL)
			                    : write(fd, chunk + done, n - done);
			if (w < 0) {
				if (errno == EINTR)
					continue;
				if (errno == EAGAIN) {
					struct pollfd p = { fd, POLLOUT, 0 };
					poll(&p, 1, RECV_WAIT_MS);
					continue;
				}
				return -1;
			}
			done += (int)w;
		}
		offset += n;
		len -= n;
	}
	return 0;
}

/* What recv_some reads from: a tty, a stream socket or a datagram socket. */
enum { LINK_TTY, LINK_STREAM, LINK_DATAGRAM };

/* Waits up to RECV_WAIT_MS for input; count, 0 when nothing came, -1 on a broken link. */
static int recv_some(JNIEnv *env, int fd, int link, jbyteArray buf, jint len)
{
	jbyte chunk[CHUNK];
	struct pollfd p = { fd, POLLIN, 0 };
	ssize_t r;
	int pr;

	if (fd <= 0 || buf == NULL)
		return -1;
	if (len > (*env)->GetArrayLength(env, buf))
		len = (*env)->GetArrayLength(env, buf);
	if (len > CHUNK)
		len = CHUNK;
	if (len <= 0)
		return 0;
	pr = poll(&p, 1, RECV_WAIT_MS);
	if (pr == 0 || (pr < 0 && errno == EINTR))
		return 0;
	if (pr < 0 || (p.revents & POLLNVAL))
		return -1;
	r = link != LINK_TTY ? recv(fd, chunk, len, MSG_DONTWAIT) : read(fd, chunk, len);
	if (r < 0)
		return (errno == EAGAIN || errno == EINTR) ? 0 : -1;
	if (r == 0)
		return link == LINK_DATAGRAM ? 0 : -1; /* empty datagram; else peer closed or line hung up */
	(*env)->SetByteArrayRegion(env, buf, 0, (jsize)r, chunk);
	return (int)r;
}

/* Reads and drops whatever is already waiting. */
static void drain(int fd)
{
	char chunk[CHUNK];
	if (fd <= 0)
		return;
	while (recv(fd, chunk, sizeof(chunk), MSG_DONTWAIT) > 0)
		;
}

static void set_handle(JNIEnv *env, jobject handle, int fd)
{
	jvalue v; v.j = fd;
	set_box_field(env, handle, "J", v);
}

static int close_fd(jlong h)
{
	if (h <= 0) /* never opened: 0 would be stdin */
		return 0;
	return close((int)h) == 0 ? 0 : -1;
}

/* ---- serial port ---- */

static speed_t baud_const(int baud)
{
	switch (baud) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

/* Frame is three characters: data bits 7 or 8, parity N, O or E, stop bits 1 or 2. */
static int apply_frame(struct termios *t, const char *frame)
{
	if (frame == NULL || strlen(frame) != 3)
		return -1;
	t->c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
	switch (frame[0]) {
	case '7': t->c_cflag |= CS7; break;
	case '8': t->c_cflag |= CS8; break;
	default: return -1;
	}
	switch (frame[1]) {
	case 'N': break;
	case 'O': t->c_cflag |= PARENB | PARODD; break;
	case 'E': t->c_cflag |= PARENB; break;
	default: return -1;
	}
	switch (frame[2]) {
	case '1': break;
	case '2': t->c_cflag |= CSTOPB; break;
	default: return -1;
	}
	return 0;
}

/* 0 when open; -1 when the device cannot be opened, -2 when it is not a tty, -3 on a bad baud
 * rate or frame. */
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_COMOpen(JNIEnv *env, jclass cls, jstring path, jint baud, jstring frame, jobject handle)
{
	struct termios t;
	const char *cpath, *cframe;
	speed_t speed = baud_const(baud);
	int fd, bad;

	if (path == NULL || frame == NULL)
		return -1;
	if (speed == 0)
		return -3;
	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(cpath, O_RDWR | O_NOCTTY | O_NONBLOCK);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	if (fd < 0)
		return -1;
	if (tcgetattr(fd, &t) != 0) {
		close(fd);
		return -2;
	}
	cfmakeraw(&t);
	t.c_cflag |= CLOCAL | CREAD;
	t.c_cc[VMIN] = 1;
	t.c_cc[VTIME] = 0;
	cframe = (*env)->GetStringUTFChars(env, frame, NULL);
	bad = apply_frame(&t, cframe);
	(*env)->ReleaseStringUTFChars(env, frame, cframe);
	if (bad || cfsetispeed(&t, speed) != 0 || cfsetospeed(&t, speed) != 0) {
		close(fd);
		return -3;
	}
	if (tcsetattr(fd, TCSANOW, &t) != 0) {
		close(fd);
		return -2;
	}
	tcflush(fd, TCIOFLUSH);
	set_handle(env, handle, fd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_COMClose(JNIEnv *env, jclass cls, jlong h)
{
	return close_fd(h);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_COMSendBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint offset, jint len)
{
	int r = send_all(env, (int)h, 0, buf, offset, len);
	if (r == 0)
		tcdrain((int)h);
	return r;
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_COMRecvBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint len)
{
	return recv_some(env, (int)h, LINK_TTY, buf, len);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_COMIoflush(JNIEnv *env, jclass cls, jlong h)
{
	if (h <= 0)
		return -1;
	return tcflush((int)h, TCIFLUSH) == 0 ? 0 : -1;
}

/* ---- sockets ---- */

/* A socket of the given type connected to ip:port (connect bounded by CONNECT_WAIT_MS), left
 * non-blocking; -1 when the address does not resolve, -2 when the connect fails. */
static int open_socket(JNIEnv *env, jstring ip, jint port, int type, int *out_fd)
{
	struct addrinfo hints, *res = NULL;
	char sport[16];
	const char *cip;
	int fd, rc, err = 0;
	socklen_t errlen = sizeof(err);

	if (ip == NULL || port <= 0 || port > 65535)
		return -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_INET;
	hints.ai_socktype = type;
	snprintf(sport, sizeof(sport), "%d", (int)port);
	cip = (*env)->GetStringUTFChars(env, ip, NULL);
	rc = getaddrinfo(cip, sport, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, ip, cip);
	if (rc != 0 || res == NULL)
		return -1;
	fd = socket(res->ai_family, res->ai_socktype | SOCK_CLOEXEC, res->ai_protocol);
	if (fd < 0) {
		freeaddrinfo(res);
		return -2;
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
	rc = connect(fd, res->ai_addr, res->ai_addrlen);
	freeaddrinfo(res);
	if (rc != 0 && errno == EINPROGRESS) {
		struct pollfd p = { fd, POLLOUT, 0 };
		if (poll(&p, 1, CONNECT_WAIT_MS) == 1
				&& getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen) == 0 && err == 0)
			rc = 0;
	}
	if (rc != 0) {
		close(fd);
		return -2;
	}
	*out_fd = fd;
	return 0;
}

/* 0 when connected, -1 on a bad address, -2 when the connect fails or times out. */
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_TCPClientOpen(JNIEnv *env, jclass cls, jstring ip, jint port, jobject handle)
{
	int fd = -1, one = 1;
	int r = open_socket(env, ip, port, SOCK_STREAM, &fd);
	if (r != 0)
		return r;
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	set_handle(env, handle, fd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_TCPClientClose(JNIEnv *env, jclass cls, jlong h)
{
	return close_fd(h);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_TCPClientSendBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint offset, jint len)
{
	return send_all(env, (int)h, 1, buf, offset, len);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_TCPClientRecvBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint len)
{
	return recv_some(env, (int)h, LINK_STREAM, buf, len);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_TCPClientIoflush(JNIEnv *env, jclass cls, jlong h)
{
	drain((int)h);
	return 0;
}

/* A UDP socket "connected" to ip:port: sends go there and only its datagrams are received. */
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UDPOpen(JNIEnv *env, jclass cls, jstring ip, jint port, jobject handle)
{
	int fd = -1;
	int r = open_socket(env, ip, port, SOCK_DGRAM, &fd);
	if (r != 0)
		return r;
	set_handle(env, handle, fd);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UDPClose(JNIEnv *env, jclass cls, jlong h)
{
	return close_fd(h);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UDPSendBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint offset, jint len)
{
	return send_all(env, (int)h, 1, buf, offset, len);
}

/* A refused datagram (nobody at ip:port) shows here as a broken link. An empty datagram counts
 * as nothing received. */
JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UDPRecvBuffer(JNIEnv *env, jclass cls, jlong h, jbyteArray buf, jint len)
{
	return recv_some(env, (int)h, LINK_DATAGRAM, buf, len);
}

JNIEXPORT jint JNICALL Java_com_milerio_transport_NdkSupport_UDPIoflush(JNIEnv *env, jclass cls, jlong h)
{
	drain((int)h);
	return 0;
}
