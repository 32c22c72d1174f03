/*
 * Starts the eecfiled program from target on a temporary folder holding mnt/iffs and Ec1/mnt/iffs,
 * waits for its ready line, then opens EecFileAccess once for the whole class. Paths starting with
 * /mnt/iffs land in the folder's mnt/iffs and paths starting with Ec1/ in its Ec1 folder, so each
 * test checks real files there to see what the service did. All tests share the process and the
 * EecFileAccess channel. Two tests replace them, one with finish plus init and one with stop plus
 * start, and both leave a working pair behind.
 */
package belvinor.eec;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs EecFileAccess against the stand-in file service, stubs/eecfiled, on a temporary folder. */
public class EecFileAccessTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Replaced by start, so the class-level stop destroys whichever process is current.
	 */
	private static Process fileService;

	@BeforeClass
	public static void startFileService() throws Exception {
		new File(dir.getRoot(), "mnt/iffs").mkdirs();
		new File(dir.getRoot(), "Ec1/mnt/iffs").mkdirs();
		start();
		assertEquals(EecFileAccess.EEC_RET_OK, EecFileAccess.init());
	}

	@AfterClass
	public static void stopFileService() throws Exception {
		fileService.destroy();
		fileService.waitFor();
	}

	private static void start() throws Exception {
		fileService = new ProcessBuilder("target/eecfiled", dir.getRoot().getPath())
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// it prints a line once its queues are open
		assertNotNull(new BufferedReader(new InputStreamReader(fileService.getInputStream())).readLine());
	}

	/**
	 * With null text nothing is written, so the same helper only resolves a path for checking a
	 * result.
	 */
	private static File file(String path, String text) throws Exception {
		File f = new File(dir.getRoot(), path);
		if (text != null)
			Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void copyWaitsAndCopiesTheBytes() throws Exception {
		file("Ec1/mnt/iffs/src.txt", "robot\u00e9\n");
		// The x/.. step is resolved, so the copy lands in mnt/iffs/dst.txt; the é makes the byte
		// comparison cover a multi-byte UTF-8 character.
		assertEquals(0, EecFileAccess.copy("Ec1/mnt/iffs/src.txt", "/mnt/iffs/x/../dst.txt", null));
		assertEquals("robot\u00e9\n", Files.readString(file("mnt/iffs/dst.txt", null).toPath()));
	}

	@Test
	public void copyAndDeleteWithCallback() throws Exception {
		LinkedBlockingQueue<int[]> done = new LinkedBlockingQueue<>();
		EecFileAccess.Completed callback = (id, statusCode) -> done.add(new int[]{id, statusCode});
		file("mnt/iffs/async.txt", "a");

		int id = EecFileAccess.copy("/mnt/iffs/async.txt", "Ec1/mnt/iffs/async.txt", callback);
		assertTrue(id > 0);
		// With a callback the call returns a positive id at once, and status 0 arrives later with
		// that same id.
		assertArrayEquals(new int[]{id, 0}, done.poll(5, TimeUnit.SECONDS));
		assertTrue(file("Ec1/mnt/iffs/async.txt", null).exists());

		id = EecFileAccess.delete("Ec1/mnt/iffs/async.txt", callback);
		assertTrue(id > 0);
		assertArrayEquals(new int[]{id, 0}, done.poll(5, TimeUnit.SECONDS));
		assertFalse(file("Ec1/mnt/iffs/async.txt", null).exists());
	}

	@Test
	public void deleteWaitsThenFindsNoFile() throws Exception {
		File f = file("mnt/iffs/gone.txt", "x");
		assertEquals(0, EecFileAccess.delete("/mnt/iffs/gone.txt", null));
		assertFalse(f.exists());
		// The first delete already removed the file, so the repeat reports no file instead of 0.
		assertEquals(EecFileAccess.EEC_RET_NOFILE, EecFileAccess.delete("/mnt/iffs/gone.txt", null));
	}

	@Test
	public void pathRefusals() {
		// 10 characters of prefix plus 91 make a 101-character path, long enough to be refused.
		String longPath = "/mnt/iffs/" + "a".repeat(91);
		assertEquals(EecFileAccess.EEC_RET_ILFPATH, EecFileAccess.copy(null, "/mnt/iffs/a", null));
		assertEquals(EecFileAccess.EEC_RET_ILFPATH, EecFileAccess.delete(null, null));
		assertEquals(EecFileAccess.EEC_RET_ILFPATHLEN, EecFileAccess.copy("/mnt/iffs/a", longPath, null));
		assertEquals(EecFileAccess.EEC_RET_ILFPATHLEN, EecFileAccess.delete(longPath, null));
		assertEquals(EecFileAccess.EEC_RET_ILECNAME, EecFileAccess.copy("Ex1/mnt/iffs/a", "/mnt/iffs/a", null));
		assertEquals(EecFileAccess.EEC_RET_ILECNAME, EecFileAccess.delete("Ec1x/mnt/iffs/a", null));
		assertEquals(EecFileAccess.EEC_RET_ILECNAME, EecFileAccess.delete("a.txt", null));
		// A .. that climbs out of /mnt/iffs, or a folder outside the allowed ones, gives a
		// permission error, while the name checks above reject prefixes other than / or Ec1/.
		assertEquals(EecFileAccess.EEC_RET_ERPERMISSION, EecFileAccess.copy("/mnt/iffs/../a", "/mnt/iffs/a", null));
		assertEquals(EecFileAccess.EEC_RET_ERPERMISSION, EecFileAccess.copy("/mnt/iffs/a", "/tmp/a", null));
		assertEquals(EecFileAccess.EEC_RET_ERPERMISSION, EecFileAccess.delete("Ec1/a", null));
		assertEquals(EecFileAccess.EEC_RET_ERPERMISSION, EecFileAccess.delete("/mnt/iffs/..", null));
		// the other allowed folder passes, and the file service finds no such file
		assertEquals(EecFileAccess.EEC_RET_NOFILE, EecFileAccess.delete("Ec1/mnt_sd/iffs/none.txt", null));
	}

	@Test
	public void initReplacesTheChannelAfterFinish() throws Exception {
		file("mnt/iffs/again.txt", "again");
		EecFileAccess.finish();
		// After finish the channel is closed, so the call fails at once without reaching the
		// service.
		assertEquals(EecFileAccess.EEC_RET_NOQSND, EecFileAccess.copy("/mnt/iffs/again.txt", "/mnt/iffs/again2.txt", null));
		assertEquals(EecFileAccess.EEC_RET_OK, EecFileAccess.init());
		assertEquals(0, EecFileAccess.copy("/mnt/iffs/again.txt", "/mnt/iffs/again2.txt", null));
		assertTrue(file("mnt/iffs/again2.txt", null).exists());
	}

	@Test
	public void noReplyTimesOut() throws Exception {
		// Stops the shared service, so the delete gets no reply and waits out its timeout.
		stopFileService();
		assertEquals(EecFileAccess.EEC_RET_TMOUT, EecFileAccess.delete("/mnt/iffs/unanswered.txt", null));
		// the next file service answers the queued request too late: the next call gets its own status
		start();
		file("mnt/iffs/late.txt", "x");
		assertEquals(0, EecFileAccess.delete("/mnt/iffs/late.txt", null));
	}
}
