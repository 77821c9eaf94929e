/*
 * Stand-in for the terminal maker's native library libpclutilapi (outside code that can't be had),
 * with the one function that PclUtilities calls: decodeBroadcastNetworkResponseC. The libraries
 * libtlvtree and libpcltools are built empty, since nothing of theirs is called.
 *
 * The reply datagram of a terminal, in this stand-in's own tag-length-value format, is a sequence
 * of items, each one byte of tag, one byte of length and then that many bytes of value:
 *   tag 0x01: the terminal's name, 1 to tidSize bytes, no NUL needed;
 *   tag 0x02: the terminal's MAC address, exactly macAddrSize (6) bytes.
 * Both items must be there, no other tag may be, and the last item ends the datagram exactly.
 * The name is handed back NUL padded to tidSize. Anything else is not a reply: false.
 */
#include <jni.h>
#include <string.h>

#define TAG_NAME 0x01
#define TAG_MAC 0x02

JNIEXPORT jboolean JNICALL Java_com_alnolix_pclutilities_PclUtilities_decodeBroadcastNetworkResponseC(
		JNIEnv *env, jobject thiz, jbyteArray buffer, jint size, jbyteArray tid, jint tidSize,
		jbyteArray macAddr, jint macAddrSize)
{
	jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
	jbyte name[256] = {0};
	jbyte mac[256];
	int nameLength = 0, macLength = 0, pos = 0;
	jboolean ok = data != NULL && tidSize > 0 && tidSize <= (jint)sizeof(name)
			&& macAddrSize > 0 && macAddrSize <= (jint)sizeof(mac);

	while (ok && pos < size) {
		int tag, length;
		if (pos + 2 > size) {
			ok = JNI_FALSE;
			break;
		}
		tag = (unsigned char)data[pos];
		length = (unsigned char)data[pos + 1];
		pos += 2;
		if (pos + length > size) {
			ok = JNI_FALSE;
		} else if (tag == TAG_NAME && length > 0 && length <= tidSize && nameLength == 0) {
			memcpy(name, data + pos, length);
			nameLength = length;
		} else if (tag == TAG_MAC && length == macAddrSize && macLength == 0) {
			memcpy(mac, data + pos, length);
			macLength = length;
		} else {
			ok = JNI_FALSE;
		}
		pos += length;
	}
	ok = ok && nameLength > 0 && macLength > 0;
	if (data != NULL) {
		(*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
	}
	if (ok) {
		(*env)->SetByteArrayRegion(env, tid, 0, tidSize, name);
		(*env)->SetByteArrayRegion(env, macAddr, 0, macAddrSize, mac);
	}
	return ok;
}
