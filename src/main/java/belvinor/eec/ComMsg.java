/*
 * Request and reply messaging over two native message queues opened through the jnieec library.
 * send puts a payload behind a 6-byte header that holds a request id and a status, and records the
 * caller's Received in a free slot of msgTable. A daemon thread running recvLoop matches each
 * reply's id to its slot and calls back once. send, cancel, finish and recvLoop share the instance
 * monitor, and recvLoop holds it except while inside wait. finish ends the loop by setting
 * recvMqueId to -1.
 */
package belvinor.eec;

public class ComMsg {
	/**
	 * One slot per outstanding request, and a reqId of ID_UNUSE marks a free slot. The length,
	 * maxMsg, caps how many requests can wait for replies at once.
	 */
	private MsgTbl msgTable[];

	private static class MsgTbl {
		static final int ID_UNUSE = -1;

		int reqId = ID_UNUSE;
		Received receiver = null;
	}

	public interface Received {
		public void received(int reqId, int ret, byte data[]);
	}

	private String sendKeyFile;
	private byte sendKeyProj;
	/**
	 * Next request id to hand out; it runs from 1 to REQID_MAX and then wraps back to 1.
	 */
	private int curReqId = 1;
	int sendMqueId = -1;
	/**
	 * -1 means closed; recvLoop keeps running only while this differs from -1.
	 */
	volatile int recvMqueId;
	public static final int EEC_RET_NOSNDMAX = -20;
	public static final int EEC_RET_ILDSIZE = -35;
	public static final int EEC_RET_ILDAREA = -37;
	public static final int EEC_RET_NOQSND = -90;
	private static final int REQID_MAX = 1677216;
	/**
	 * The header is a 4-byte request id followed by a 2-byte status, both little-endian. DATA_MAX
	 * bounds a whole frame, so a payload may be at most 1484 bytes.
	 */
	private static final int HEADER_LEN = 6;
	private static final int DATA_MAX = 1490;

	static final int RECV_WAIT = 30;
	Thread recvThread;

	public static synchronized native int initNative(String fileName, byte proj_id);
	public static synchronized native int finishNative(int mqueId);
	public static synchronized native int sendNative(int mqueId, String keyFile, byte keyProj, int msg_id, byte data[]);
	public static synchronized native int recvNative(int mqueId, byte data[]);

	/**
	 * Checks arguments, makes maxMsg empty slots, opens the send queue and then the receive queue,
	 * and only then starts the receiver thread. A maxMsg of 0 is accepted but leaves no slot, so
	 * every send returns EEC_RET_NOSNDMAX.
	 */
	public ComMsg(String sendKeyFile, byte sendKeyProj, String recvKeyFile, byte recvKeyProj, int maxMsg)
	throws
		IllegalArgumentException,
		UnsatisfiedLinkError,
		OutOfMemoryError
	{
		if (sendKeyFile == null || recvKeyFile == null) {
			System.err.println("ComMsg.InitNative: Failed. FilePath is null.");
			throw new IllegalArgumentException();
		}
		if (sendKeyProj == 0 || recvKeyProj == 0) {
			System.err.println("ComMsg.InitNative: Failed. ProjID is 0.");
			throw new IllegalArgumentException();
		}
		if (maxMsg < 0) {
			System.err.println("ComMsg.InitNative: Failed. ProjID is 0.");
			throw new IllegalArgumentException();
		}
		System.loadLibrary("jnieec");

		msgTable = new MsgTbl[maxMsg];
		for (int i = 0; i < maxMsg; i++) {
			msgTable[i] = new MsgTbl();
		}

		this.sendKeyFile = sendKeyFile;
		this.sendKeyProj = sendKeyProj;

		sendMqueId = initNative(this.sendKeyFile, this.sendKeyProj);
		if (sendMqueId == -1) {
			System.err.println(
				"ComMsg: InitNative(" + sendKeyFile + ", " + sendKeyProj + ") Failed.");
			throw new IllegalArgumentException();
		}
		recvMqueId = initNative(recvKeyFile, recvKeyProj);
		if (recvMqueId == -1) {
			System.err.println(
				"ComMsg: InitNative(" + recvKeyFile + ", " + recvKeyProj + ") Failed.");
			// The send queue is already open, so it is released before the constructor throws.
			finishNative(sendMqueId);
			throw new IllegalArgumentException();
		}
		// setParent returns the thread itself, so the instance can be handed in within the same
		// expression.
		recvThread = new Thread() {
			private ComMsg parent;

			public void run() {
				parent.recvLoop();
			}
			public Thread setParent(ComMsg parent) {
				this.parent = parent;
				return this;
			}
		}.setParent(this);
		// Daemon, so a blocked receiver does not keep the JVM from exiting.
		recvThread.setDaemon(true);
		recvThread.start();
	}

	protected void finalize() {
		finish();
	}

	/**
	 * Sets sendMqueId to -1 first, so later sends return EEC_RET_NOQSND and a second call returns
	 * at once. Setting recvMqueId to -1 ends recvLoop's while test, and notifyAll wakes it from
	 * wait so it sees the change.
	 */
	public synchronized void finish() {
		if (sendMqueId == -1)
			return;
		sendMqueId = -1;
		finishNative(recvMqueId);
		recvMqueId = -1;
		this.notifyAll();
	}

	/**
	 * Returns the new positive request id or a negative EEC_RET code; the Received callback later
	 * gets this id, and cancel takes it.
	 */
	public synchronized int send(int msgId, byte data[], Received receiver) {
		if (data == null) {
			System.err.println("ComMsg.Send: data is null.");
			return EEC_RET_ILDAREA;
		}
		if (receiver == null) {
			System.err.println("ComMsg.Send: receiver is null.");
			return EEC_RET_ILDAREA;
		}
		if (DATA_MAX - HEADER_LEN < data.length) {
			System.err.println("ComMsg.Send: data size over.");
			return EEC_RET_ILDSIZE;
		}
		if (sendMqueId == -1) {
			System.err.println("ComMsg.Send: msgq not available.");
			return EEC_RET_NOQSND;
		}
		int reqId = curReqId;
		// For example, 5 becomes 6, and REQID_MAX becomes 0 + 1 = 1. The counter advances even if
		// the send then fails, so those ids are skipped.
		curReqId = reqId % REQID_MAX + 1;

		int i;
		for (i = 0; i < msgTable.length; i++) {
			if (msgTable[i].reqId == MsgTbl.ID_UNUSE)
				break;
		}
		if (i == msgTable.length) {
			System.err.println("ComMsg.Send: session max over.");
			return EEC_RET_NOSNDMAX;
		}

		byte msgData[] = makeSendData(reqId, data, (short)0);
		int ret = sendNative(sendMqueId, sendKeyFile, sendKeyProj, msgId, msgData);
		if (ret == -1) {
			System.err.println("ComMsg.Send: send failed.");
			return EEC_RET_NOQSND;
		}

		// The slot is filled only after sendNative succeeds. recvLoop needs this monitor to
		// dispatch, so it cannot look up a reply before the slot holds it.
		msgTable[i].reqId = reqId;
		msgTable[i].receiver = receiver;

		return reqId;
	}

	/**
	 * Frees the slot so that recvLoop drops a late reply for that id; an id not in the table
	 * changes nothing.
	 */
	public synchronized void cancel(int reqId) {
		for (int i = 0; i < msgTable.length; i++) {
			if (msgTable[i].reqId == reqId) {
				msgTable[i].reqId = MsgTbl.ID_UNUSE;
				msgTable[i].receiver = null;
			}
		}
	}

	/**
	 * Reads nbyte little-endian bytes from pos, last byte first. For example, bytes 0x34,0x12 give
	 * 0x12 and then 0x1234, and bytes 0xEC,0xFF give -20.
	 */
	public static int nbtohi(byte data[], int pos, int nbyte)
	throws NullPointerException, IndexOutOfBoundsException, IllegalArgumentException {
		if (nbyte != 2 && nbyte != 4)
			throw new IllegalArgumentException();

		int ret = 0;
		// the most significant byte keeps its sign, the others are unsigned
		for (int i = 0; i < nbyte; i++) {
			ret = (ret << 8) | (i == 0 ? data[pos + nbyte -1 - i] : 0xff&data[pos + nbyte -1 - i]);
		}
		return ret;
	}

	/**
	 * Writes the low nbyte bytes of val, low byte first, so for nbyte 2 only the low 16 bits
	 * survive; -20 becomes 0xEC,0xFF.
	 */
	public static void hitonb(int val, byte data[], int pos, int nbyte)
	throws NullPointerException, IndexOutOfBoundsException, IllegalArgumentException
	{
		if (nbyte != 2 && nbyte != 4)
			throw new IllegalArgumentException();
		for (int i = 0; i < nbyte; i++) {
			data[pos + i] = (byte)(val & 0xff);
			val >>= 8;
		}
	}

	/**
	 * Lays out the frame that recvLoop parses: reqId in bytes 0-3, ret in bytes 4-5 and the
	 * payload from byte 6.
	 */
	static byte[] makeSendData(int reqId, byte data[], short ret)
	throws NullPointerException {
		int pos = 0;
		byte msgData[] = new byte[data.length + HEADER_LEN];

		hitonb(reqId, msgData, pos, 4);
		pos += 4;

		hitonb(ret, msgData, pos, 2);
		pos += 2;

		System.arraycopy(data, 0, msgData, pos, data.length);
		pos += data.length;
		return msgData;
	}

	final synchronized void recvLoop()
	{
		byte data[] = new byte[DATA_MAX];
		while (recvMqueId != -1) {
			int nrecv = recvNative(recvMqueId, data);
			// Skips sizes below a header or above the buffer, including negative results from
			// recvNative. wait releases the monitor for RECV_WAIT ms so that send, cancel and
			// finish can run.
			if (nrecv < HEADER_LEN || DATA_MAX < nrecv) {
				try {wait(RECV_WAIT);} catch (InterruptedException ex) {}
				continue;
			}
			int pos = 0;
			int reqId = nbtohi(data, pos, 4);
			pos += 4;

			short ret = (short)nbtohi(data, pos, 2);
			pos += 2;

			byte recvData[] = new byte[nrecv - HEADER_LEN];
			System.arraycopy(data, pos, recvData, 0, recvData.length);
			for (int i = 0; i < msgTable.length; i++) {
				if (msgTable[i].reqId == reqId) {
					Received receiver = msgTable[i].receiver;
					// The slot is freed before the callback, so each reply is delivered once, and
					// a reply whose id matches no slot is dropped. The callback runs on this
					// thread while it holds the monitor.
					msgTable[i].reqId = MsgTbl.ID_UNUSE;
					msgTable[i].receiver = null;
					receiver.received(reqId, ret, recvData);
				}
			}
		}
	}
}
