/*
 * UDP natives of com.wo.lib.net.UdpClient, on POSIX sockets.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

/* Returns a UDP socket connected to host:port, or -1. */
JNIEXPORT jint JNICALL
Java_com_wo_lib_net_UdpClient_openClientSockNative(JNIEnv *env, jobject obj,
		jstring host, jint port)
{
	struct addrinfo hints, *addresses, *a;
	char service[16];
	const char *name;
	int sock = -1;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_DGRAM;
	snprintf(service, sizeof(service), "%d", (int) port);
	name = (*env)->GetStringUTFChars(env, host, NULL);
	if (getaddrinfo(name, service, &hints, &addresses) != 0)
		addresses = NULL;
	(*env)->ReleaseStringUTFChars(env, host, name);

	for (a = addresses; a != NULL && sock == -1; a = a->ai_next) {
		sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
		if (sock != -1 && connect(sock, a->ai_addr, a->ai_addrlen) != 0) {
			close(sock);
			sock = -1;
		}
	}
	if (addresses != NULL)
		freeaddrinfo(addresses);
	return sock;
}

JNIEXPORT void JNICALL
Java_com_wo_lib_net_UdpClient_closeNative(JNIEnv *env, jobject obj, jint sock)
{
	close(sock);
}

/* Sends one datagram of len bytes from buf[offset]. */
JNIEXPORT void JNICALL
Java_com_wo_lib_net_UdpClient_sendDataNative(JNIEnv *env, jobject obj, jint sock,
		jbyteArray buf, jint offset, jint len)
{
	jbyte *bytes;

	if (offset < 0 || len < 0 || offset + len > (*env)->GetArrayLength(env, buf))
		return;
	bytes = (*env)->GetByteArrayElements(env, buf, NULL);
	send(sock, bytes + offset, len, 0);
	(*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}
