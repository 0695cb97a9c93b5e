/*
 * Stand-in for the z/OS CCW pipe library ANTKCCWP, for tries and tests off z/OS. pipeCCW takes
 * function 1 (send a command: its id becomes pending), 2 (query: the status of each asked id that
 * is pending, reason 0 and no data) and 3 (is the storage server's device CKD: yes when the
 * environment variable ZOS_CKD_SEQUENCES is unset or lists the buffer's sequence number). The reply
 * is written into the buffer, big-endian; a buffer under 16 bytes is left as it is. Each call
 * prints a line to stderr.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PENDING  4096
#define HEADER       16
#define BLOCK        (HEADER + 12)
#define ERROR_FULL   ((int) 0x80000004)

static int             pending[MAX_PENDING];
static int             pendingCount = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int getWord(const jbyte *buf, int offset)
{
	const unsigned char *b = (const unsigned char *) buf + offset;
	return (int) ((unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]);
}

static void putWord(jbyte *buf, int offset, int value)
{
	for (int i = 0; i < 4; i++)
	{
		buf[offset + i] = (jbyte) (value >> (24 - 8 * i));
	}
}

/* The digits and capital letters of Cp1047, in ASCII. */
static char fromCp1047(unsigned char c)
{
	if (c >= 0xF0 && c <= 0xF9) return (char) ('0' + c - 0xF0);
	if (c >= 0xC1 && c <= 0xC9) return (char) ('A' + c - 0xC1);
	if (c >= 0xD1 && c <= 0xD9) return (char) ('J' + c - 0xD1);
	if (c >= 0xE2 && c <= 0xE9) return (char) ('S' + c - 0xE2);
	return '?';
}

/* The sequence number is right-aligned in its area, behind zero bytes. */
static int isCkd(const jbyte *id, int length)
{
	char sequence[64];
	int n = 0;
	for (int i = 0; i < length && n < (int) sizeof sequence - 1; i++)
	{
		if (id[i] != 0)
		{
			sequence[n++] = fromCp1047((unsigned char) id[i]);
		}
	}
	sequence[n] = 0;
	const char *listed = getenv("ZOS_CKD_SEQUENCES");
	int found = listed == NULL;
	for (const char *next = listed; next != NULL && !found; next = strchr(next, ','))
	{
		next += *next == ',';
		found = strncmp(next, sequence, n) == 0 && (next[n] == ',' || next[n] == 0);
	}
	fprintf(stderr, "ANTKCCWP: function 3, sequence %s: %s\n", sequence, found ? "CKD" : "not CKD");
	return found;
}

static void sendCommand(jbyte *buf)
{
	int padId = getWord(buf, 0);
	int commandID = getWord(buf, 8 + padId + 8 + 4);
	if (pendingCount == MAX_PENDING)
	{
		putWord(buf, 0, ERROR_FULL);
		fprintf(stderr, "ANTKCCWP: function 1, command %d refused: %d pending\n", commandID, pendingCount);
		return;
	}
	pending[pendingCount++] = commandID;
	putWord(buf, 0, 0);
	fprintf(stderr, "ANTKCCWP: function 1, command %d pending\n", commandID);
}

static int takePending(int commandID)
{
	for (int i = 0; i < pendingCount; i++)
	{
		if (pending[i] == commandID)
		{
			pending[i] = pending[--pendingCount];
			return 1;
		}
	}
	return 0;
}

/* Reply: [blockCount][0][0][0], then a block per answered id: [1][id][0][12] [id][0][16]. */
static void query(jbyte *buf, int bufLen)
{
	int count = getWord(buf, 0);
	int *asked = malloc(sizeof(int) * (count + 1));
	int blocks = 0;
	for (int k = 0; k < count; k++)
	{
		asked[k] = getWord(buf, 4 + 4 * k);
	}
	for (int k = 0; k < count && HEADER + BLOCK * (blocks + 1) <= bufLen; k++)
	{
		if (takePending(asked[k]))
		{
			int at = HEADER + BLOCK * blocks++;
			int block[] = { 1, asked[k], 0, 12, asked[k], 0, 16 };
			for (int i = 0; i < 7; i++)
			{
				putWord(buf, at + 4 * i, block[i]);
			}
		}
	}
	free(asked);
	int header[] = { blocks, 0, 0, 0 };
	for (int i = 0; i < 4; i++)
	{
		putWord(buf, 4 * i, header[i]);
	}
	fprintf(stderr, "ANTKCCWP: function 2, %d of %d asked answered\n", blocks, count);
}

JNIEXPORT void JNICALL Java_com_ibm_ess_api_client_ZOSSocketCommunicationHandler_pipeCCW(
	JNIEnv *env, jobject handler, jint function, jint bufLen, jbyteArray zBuf)
{
	if (bufLen < HEADER)
	{
		fprintf(stderr, "ANTKCCWP: function %d, buffer of %d bytes left as it is\n", function, bufLen);
		return;
	}
	jbyte *buf = (*env)->GetByteArrayElements(env, zBuf, NULL);
	pthread_mutex_lock(&lock);
	switch (function)
	{
	case 1:
		sendCommand(buf);
		break;
	case 2:
		query(buf, bufLen);
		break;
	case 3:
		putWord(buf, 0, isCkd(buf + HEADER + getWord(buf, 0), getWord(buf, 8)) ? 0 : 8);
		break;
	default:
		fprintf(stderr, "ANTKCCWP: function %d unknown\n", function);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, zBuf, buf, 0);
}
