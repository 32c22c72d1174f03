/*
 * eecfiled: a stand-in for the robot controller's file service, the other process that
 * EecFileAccess sends its requests to. Not part of the library; it lets the library run on a
 * machine without a controller.
 *
 * Usage: eecfiled DIR
 * DIR holds the controller's machines: the local one is DIR itself, EcN is DIR/EcN. It makes the
 * two key files where they are missing, then answers each copy (type 1) and delete (type 2)
 * request from the request queue on the reply queue, until it is stopped.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <sys/ipc.h>
#include <sys/msg.h>
#include <sys/stat.h>

#define KEY_DIR      "/usr/local/lib/QKey"
#define KEY_FILE_REQ KEY_DIR "/QK_PRM"
#define KEY_FILE_RES KEY_DIR "/QK_JAV"
#define KEY_PROJ     111
#define HEADER_LEN   6
#define DATA_MAX     1490

#define EEC_RET_NOFILE   -1
#define EEC_RET_NOFWRITE -2
#define EEC_RET_ERREAD   -5
#define EEC_RET_ERWRITE  -6
#define EEC_RET_ERUNLIN  -8

struct eecmsg {
	long mtype;
	unsigned char mtext[DATA_MAX];
};

static const char *root;

static int openQueue(const char *keyFile)
{
	key_t key = ftok(keyFile, KEY_PROJ);
	return key == -1 ? -1 : msgget(key, IPC_CREAT | 0666);
}

/*
 * Reads a dir field and a name field (each a 2-byte little-endian length and its bytes) into
 * the file path they name under root: dir "/mnt/iffs/" with name "Ec1/a.txt" gives
 * root/Ec1/mnt/iffs/a.txt. Returns the position after them, or -1 when the frame is too short.
 */
static int readPath(const unsigned char *data, int pos, int len, char *path, size_t size)
{
	char field[2][DATA_MAX + 1];
	for (int i = 0; i < 2; i++) {
		if (len < pos + 2)
			return -1;
		int n = data[pos] | data[pos + 1] << 8;
		pos += 2;
		if (len < pos + n)
			return -1;
		memcpy(field[i], data + pos, n);
		field[i][n] = '\0';
		pos += n;
	}
	char *slash = strchr(field[1], '/');
	if (slash == NULL)
		return -1;
	*slash = '\0';
	snprintf(path, size, "%s%s%s%s%s", root, *field[1] ? "/" : "", field[1], field[0], slash + 1);
	return pos;
}

static int copyFile(const char *src, const char *dst)
{
	int in = open(src, O_RDONLY);
	if (in == -1)
		return EEC_RET_NOFILE;
	int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0644);
	if (out == -1) {
		close(in);
		return EEC_RET_NOFWRITE;
	}
	int ret = 0;
	char buf[4096];
	ssize_t n;
	while ((n = read(in, buf, sizeof buf)) > 0) {
		if (write(out, buf, n) != n) {
			ret = EEC_RET_ERWRITE;
			break;
		}
	}
	if (n < 0)
		ret = EEC_RET_ERREAD;
	close(in);
	if (close(out) == -1 && ret == 0)
		ret = EEC_RET_ERWRITE;
	return ret;
}

static int deleteFile(const char *path)
{
	if (unlink(path) == 0)
		return 0;
	return errno == ENOENT ? EEC_RET_NOFILE : EEC_RET_ERUNLIN;
}

int main(int argc, char *argv[])
{
	if (argc != 2) {
		fprintf(stderr, "usage: eecfiled DIR\n");
		return 2;
	}
	root = argv[1];
	mkdir(KEY_DIR, 0755);
	close(open(KEY_FILE_REQ, O_CREAT | O_RDONLY, 0644));
	close(open(KEY_FILE_RES, O_CREAT | O_RDONLY, 0644));
	int reqQueue = openQueue(KEY_FILE_REQ);
	if (reqQueue == -1 || openQueue(KEY_FILE_RES) == -1) {
		perror("eecfiled: " KEY_DIR);
		return 1;
	}
	printf("eecfiled: serving %s\n", root);
	fflush(stdout);

	struct eecmsg msg;
	for (;;) {
		ssize_t len = msgrcv(reqQueue, &msg, DATA_MAX, 0, MSG_NOERROR);
		if (len == -1) {
			if (errno == EINTR)
				continue;
			perror("eecfiled: msgrcv");
			return 1;
		}
		char src[2 * DATA_MAX], dst[2 * DATA_MAX];
		int pos = readPath(msg.mtext, HEADER_LEN, len, src, sizeof src);
		if (pos == -1)
			continue;
		int ret;
		if (msg.mtype == 1 && readPath(msg.mtext, pos, len, dst, sizeof dst) != -1)
			ret = copyFile(src, dst);
		else if (msg.mtype == 2)
			ret = deleteFile(src);
		else
			continue;
		// the reply: the request's id, the status as its return code, no payload
		msg.mtext[4] = ret & 0xff;
		msg.mtext[5] = (ret >> 8) & 0xff;
		// looked up for each reply: the library removes and makes this queue again on init()
		int resQueue = openQueue(KEY_FILE_RES);
		if (resQueue == -1 || msgsnd(resQueue, &msg, HEADER_LEN, 0) == -1)
			perror("eecfiled: reply");
	}
}
