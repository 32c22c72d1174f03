/*
 * libjnieec: the native methods of belvinor.eec.ComMsg, on System V message queues.
 * Each message's type is the request's msgId and its text the frame ComMsg builds.
 * Failures give -1, as ComMsg checks.
 */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ipc.h>
#include <sys/msg.h>

struct eecmsg {
	long mtype;
	char mtext[];
};

/* The queue found by ftok(keyFile, projId), made when it is missing; -1 on failure. */
static int openQueue(JNIEnv *env, jstring keyFile, jbyte projId)
{
	const char *path = (*env)->GetStringUTFChars(env, keyFile, NULL);
	if (path == NULL)
		return -1;
	key_t key = ftok(path, projId);
	(*env)->ReleaseStringUTFChars(env, keyFile, path);
	if (key == -1)
		return -1;
	return msgget(key, IPC_CREAT | 0666);
}

JNIEXPORT jint JNICALL Java_belvinor_eec_ComMsg_initNative(JNIEnv *env, jclass cls,
	jstring fileName, jbyte projId)
{
	return openQueue(env, fileName, projId);
}

JNIEXPORT jint JNICALL Java_belvinor_eec_ComMsg_finishNative(JNIEnv *env, jclass cls, jint mqueId)
{
	return msgctl(mqueId, IPC_RMID, NULL);
}

JNIEXPORT jint JNICALL Java_belvinor_eec_ComMsg_sendNative(JNIEnv *env, jclass cls,
	jint mqueId, jstring keyFile, jbyte keyProj, jint msgId, jbyteArray data)
{
	jsize len = (*env)->GetArrayLength(env, data);
	struct eecmsg *msg = malloc(sizeof(struct eecmsg) + len);
	if (msg == NULL)
		return -1;
	msg->mtype = msgId;
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)msg->mtext);
	int ret = msgsnd(mqueId, msg, len, IPC_NOWAIT);
	// a queue removed and made again has a new id: its key finds it for one more try
	if (ret == -1 && (errno == EINVAL || errno == EIDRM)) {
		int id = openQueue(env, keyFile, keyProj);
		if (id != -1)
			ret = msgsnd(id, msg, len, IPC_NOWAIT);
	}
	free(msg);
	return ret == -1 ? -1 : 0;
}

/* Never blocks: -1 when no message waits. */
JNIEXPORT jint JNICALL Java_belvinor_eec_ComMsg_recvNative(JNIEnv *env, jclass cls,
	jint mqueId, jbyteArray data)
{
	jsize size = (*env)->GetArrayLength(env, data);
	struct eecmsg *msg = malloc(sizeof(struct eecmsg) + size);
	if (msg == NULL)
		return -1;
	ssize_t len = msgrcv(mqueId, msg, size, 0, IPC_NOWAIT);
	if (len > 0)
		(*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)msg->mtext);
	free(msg);
	return len < 0 ? -1 : len;
}
