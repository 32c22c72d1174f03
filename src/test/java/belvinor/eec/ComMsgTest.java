/*
 * Opens a ComMsg on two temporary key files and also opens the same two queues directly through
 * the static native calls, so each test can act as the far end. A request goes from send into the
 * request queue and is read raw by takeRequest. The reply helper then builds a response frame on
 * the response queue, and ComMsg hands it to the Received callback given with that request.
 */
package belvinor.eec;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Plays the far end: reads each request from the queue ComMsg sends on, and answers on the queue
 * it receives on, both found from this test's own key files.
 */
public class ComMsgTest {
	private File reqKey, resKey;
	private ComMsg comMsg;
	private int farReqId, farResId;
	/**
	 * The callback puts each reply here, so a test can wait for it with a timeout instead of a
	 * fixed sleep.
	 */
	private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
	private final ComMsg.Received receiver = (reqId, ret, data) -> replies.add(new Object[]{reqId, ret, data});

	@Before
	public void setUp() throws Exception {
		reqKey = File.createTempFile("eecreq", null);
		resKey = File.createTempFile("eecres", null);
		comMsg = new ComMsg(reqKey.getPath(), (byte)1, resKey.getPath(), (byte)1, 2);
		farReqId = ComMsg.initNative(reqKey.getPath(), (byte)1);
		farResId = ComMsg.initNative(resKey.getPath(), (byte)1);
	}

	@After
	public void tearDown() {
		comMsg.finish();
		ComMsg.finishNative(farReqId);
		reqKey.delete();
		resKey.delete();
	}

	/**
	 * Polls up to 200 times, 10 ms apart (about two seconds), since a negative count means nothing
	 * has arrived yet. The 1490-byte buffer fits the 6-byte header plus the 1484 data bytes that
	 * send accepts at most.
	 */
	private byte[] takeRequest() throws InterruptedException {
		byte buf[] = new byte[1490];
		for (int i = 0; i < 200; i++) {
			int n = ComMsg.recvNative(farReqId, buf);
			if (n >= 0)
				return Arrays.copyOf(buf, n);
			Thread.sleep(10);
		}
		fail("no request arrived");
		return null;
	}

	/**
	 * Frames the reply as ComMsg reads responses, with the status narrowed to a short, and puts it
	 * straight on the response queue.
	 */
	private void reply(int reqId, int ret, byte data[]) {
		byte frame[] = ComMsg.makeSendData(reqId, data, (short)ret);
		assertEquals(0, ComMsg.sendNative(farResId, resKey.getPath(), (byte)1, 1, frame));
	}

	@Test
	public void replyReachesItsReceiver() throws Exception {
		int id = comMsg.send(7, new byte[]{1, 2, 3}, receiver);
		assertTrue(id > 0);
		byte req[] = takeRequest();
		// A request frame is the 4-byte id, then 2 bytes that are 0 here, then the data from
		// offset 6.
		assertEquals(id, ComMsg.nbtohi(req, 0, 4));
		assertEquals(0, ComMsg.nbtohi(req, 4, 2));
		assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(req, 6, req.length));

		reply(id, -5, new byte[]{9, 8});
		Object got[] = replies.poll(2, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals(id, got[0]);
		assertEquals(-5, got[1]);
		assertArrayEquals(new byte[]{9, 8}, (byte[])got[2]);
	}

	@Test
	public void cancelledReplyReachesNoReceiver() throws Exception {
		int first = comMsg.send(1, new byte[0], receiver);
		int second = comMsg.send(1, new byte[0], receiver);
		comMsg.cancel(first);
		reply(first, 0, new byte[0]);
		reply(second, 0, new byte[0]);
		Object got[] = replies.poll(2, TimeUnit.SECONDS);
		assertNotNull(got);
		assertEquals(second, got[0]);
		// Nothing more within 200 ms shows that the reply to the cancelled id was dropped, not
		// just late.
		assertNull(replies.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void refusals() {
		assertThrows(IllegalArgumentException.class, () -> new ComMsg(null, (byte)1, resKey.getPath(), (byte)1, 1));
		assertThrows(IllegalArgumentException.class, () -> new ComMsg(reqKey.getPath(), (byte)0, resKey.getPath(), (byte)1, 1));
		assertThrows(IllegalArgumentException.class, () -> new ComMsg(reqKey.getPath() + ".none", (byte)1, resKey.getPath(), (byte)1, 1));

		assertEquals(ComMsg.EEC_RET_ILDAREA, comMsg.send(1, null, receiver));
		assertEquals(ComMsg.EEC_RET_ILDAREA, comMsg.send(1, new byte[0], null));
		// 1484 is the largest data size accepted; one byte more is refused.
		assertEquals(ComMsg.EEC_RET_ILDSIZE, comMsg.send(1, new byte[1485], receiver));
		assertTrue(comMsg.send(1, new byte[1484], receiver) > 0);
		assertTrue(comMsg.send(1, new byte[0], receiver) > 0);
		// The two sends above are still unanswered, so with the limit of 2 given in setUp a third
		// is refused.
		assertEquals(ComMsg.EEC_RET_NOSNDMAX, comMsg.send(1, new byte[0], receiver));
		comMsg.finish();
		// After finish the send queue is closed, and send reports this with a status code instead
		// of throwing.
		assertEquals(ComMsg.EEC_RET_NOQSND, comMsg.send(1, new byte[0], receiver));
	}

	@Test
	public void littleEndianIntegers() {
		byte data[] = new byte[5];
		ComMsg.hitonb(0x1234, data, 1, 2);
		assertArrayEquals(new byte[]{0, 0x34, 0x12, 0, 0}, data);
		assertEquals(0x1234, ComMsg.nbtohi(data, 1, 2));
		// -2 is written as its two's complement, fe ff ff ff in little-endian order, and read back
		// with its sign, so the two ff bytes alone read as -1.
		ComMsg.hitonb(-2, data, 1, 4);
		assertArrayEquals(new byte[]{0, (byte)0xfe, (byte)0xff, (byte)0xff, (byte)0xff}, data);
		assertEquals(-2, ComMsg.nbtohi(data, 1, 4));
		assertEquals(-1, ComMsg.nbtohi(data, 2, 2));
		// Only widths of 2 and 4 bytes are shown to work; a width of 3 is refused both ways.
		assertThrows(IllegalArgumentException.class, () -> ComMsg.nbtohi(data, 0, 3));
		assertThrows(IllegalArgumentException.class, () -> ComMsg.hitonb(1, data, 0, 3));
	}
}
