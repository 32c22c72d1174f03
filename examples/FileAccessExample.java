import belvinor.eec.EecFileAccess;

/**
 * Copies or deletes a file on the controller through EecFileAccess and prints the status.
 *
 *   FileAccessExample [async] copy SRC DST
 *   FileAccessExample [async] delete PATH
 *
 * Without async it waits for the status; with async it passes a callback, which prints the
 * request id and the status it reports.
 */
public class FileAccessExample {
	public static void main(String[] args) throws InterruptedException {
		boolean async = args.length > 0 && args[0].equals("async");
		int a = async ? 1 : 0;
		Object done = new Object();
		EecFileAccess.Completed callback = !async ? null : (id, statusCode) -> {
			System.out.println("request " + id + " completed: status " + statusCode);
			synchronized (done) {
				done.notify();
			}
		};
		int ret;
		// Holding done across the send and the wait means the callback cannot notify before wait
		// releases the lock, so an early reply is not missed; wait(5000) gives up after five
		// seconds either way.
		synchronized (done) {
			if (args.length == a + 3 && args[a].equals("copy")) {
				ret = EecFileAccess.copy(args[a + 1], args[a + 2], callback);
			} else if (args.length == a + 2 && args[a].equals("delete")) {
				ret = EecFileAccess.delete(args[a + 1], callback);
			} else {
				System.err.println("usage: FileAccessExample [async] copy SRC DST | [async] delete PATH");
				System.exit(2);
				return;
			}
			// In async mode a negative return is a refusal, and no callback is awaited.
			if (!async || ret < 0) {
				System.out.println("status " + ret);
			} else {
				System.out.println("request " + ret + " sent");
				done.wait(5000);
			}
		}
	}
}
