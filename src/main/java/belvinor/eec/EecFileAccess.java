/*
 * Static facade for asking another process to copy or delete files, using one shared ComMsg built
 * at class load from fixed key files. copy and delete check each path's length, root and canonical
 * directory. They then encode the directory and name as length-prefixed UTF-8 fields and hand them
 * to sendrecv. With a Completed callback, sendrecv returns the request id, and the callback later
 * gets the reply status on ComMsg's receiver thread. Without one, the caller blocks for up to
 * TIMEOUT_MS for that status or EEC_RET_TMOUT. All public entry points lock the class, so init and
 * finish cannot swap msgq during a request.
 */
package belvinor.eec;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class EecFileAccess {
	/**
	 * 0 means success and negative values are errors. Codes shared with ComMsg carry the same
	 * values, and a reply's status is passed through as received.
	 */
	public static final int EEC_RET_OK = 0;
	public static final int EEC_RET_NOFILE     = -1;
	public static final int EEC_RET_NOFWRITE   = -2;
	public static final int EEC_RET_ILFPATH    = -3;
	public static final int EEC_RET_ILFPATHLEN = -4;
	public static final int EEC_RET_ERREAD	   = -5;
	public static final int EEC_RET_ERWRITE	   = -6;
	public static final int EEC_RET_ERUNLIN    = -8;
	public static final int EEC_RET_NOSNDMAX   = -20;
	public static final int EEC_RET_NOSES      = -25;
	public static final int EEC_RET_ILECNO     = -31;
	public static final int EEC_RET_ILSRCID    = -32;
	public static final int EEC_RET_ILDSIZE    = -35;
	public static final int EEC_RET_ILDAREA    = -37;
	public static final int EEC_RET_ILPRI      = -38;
	public static final int EEC_RET_TMOUT      = -50;
	public static final int EEC_RET_NOQSND     = -90;
	public static final int EEC_RET_NOINITF    = -120;
	public static final int EEC_RET_ILECNAME    = -1025;
	public static final int EEC_RET_ERPERMISSION    = -1026;
	private EecFileAccess(){}
	private static final String KEY_FILE_REQ = "/usr/local/lib/QKey/QK_PRM";
	private static final String KEY_FILE_RES = "/usr/local/lib/QKey/QK_JAV";
	private static final byte KEY_PROJ_REQ = 111;
	private static final byte KEY_PROJ_RES = 111;
	/**
	 * Limit in Java chars per path, checked before encoding to UTF-8.
	 */
	private static final int MAX_PATH_LEN = 100;
	/**
	 * Number of ComMsg slots, that is, how many requests may await a reply at once.
	 */
	private static final int MAX_SESSION = 8000;
	/**
	 * How long a synchronous copy or delete waits for its reply.
	 */
	private static final int TIMEOUT_MS = 4500;

	public interface Completed{
		/**
		 * executed when an asynchronous operation has been completed.
		 * @param id request id
		 * @param statusCode (0:success, others:error)
		 */
		public void completed(int id, int statusCode);
	}

	static{
		// The result is ignored. If creation fails, msgq stays null and every request returns
		// EEC_RET_NOQSND until a later init succeeds.
		init();
	}

	/**
	 * Closes any current ComMsg before replacing it. Any Throwable from the constructor, including
	 * a missing native library, yields EEC_RET_NOINITF and leaves msgq null.
	 */
	public static synchronized int init(){
		if(msgq!=null){
			msgq.finish();
			msgq = null;
		}
		try{
			msgq = new ComMsg(KEY_FILE_REQ, KEY_PROJ_REQ,
								KEY_FILE_RES, KEY_PROJ_RES, MAX_SESSION);
		}catch(Throwable t){
			 System.err.println("EecFileAccess.init: ComMsg instantiation failed.");
			return EEC_RET_NOINITF;
		}
		return EEC_RET_OK;
	}
	public static synchronized void finish(){
		if(msgq!=null){
			msgq.finish();
			msgq = null;
		}
	}
	/**
	 * Without a callback, returns the reply status or EEC_RET_TMOUT; with one, returns the request
	 * id or a negative code. Checks run in the order null, length, root, allowed directory, and
	 * the first failure decides the code.
	 */
	public static synchronized int copy(String srcPath, String dstPath, Completed callback){
		if (srcPath == null || dstPath == null) {
			System.err.println("EecFileAccess.copy: FilePath is null.");
			return EEC_RET_ILFPATH;
		}
		if (MAX_PATH_LEN < srcPath.length() || MAX_PATH_LEN < dstPath.length()) {
			System.err.println("EecFileAccess.copy: FilePath length over.");
			return EEC_RET_ILFPATHLEN;
		}
		FilePath srcFilePath = new FilePath(srcPath);
		FilePath dstFilePath = new FilePath(dstPath);
		// A path without '/' leaves root null and is rejected here.
		if(!(srcFilePath.isCorrectRoot() && dstFilePath.isCorrectRoot())){
			System.err.println("EecFileAccess.copy: Invalid FilePath machine(" + srcPath + ", " + dstPath + ").");
			return EEC_RET_ILECNAME;
		}
		//allow /mnt/iffs配下、/mnt_sd/iffs配下
		if(!(srcFilePath.startsWith(VALID_PATH))){
			System.err.println("EecFileAccess.copy: srcFilePath(" + srcPath + ") access not allowed.");
			return EEC_RET_ERPERMISSION;
		}
		if(!(dstFilePath.startsWith(VALID_PATH))){
			System.err.println("EecFileAccess.copy: dstFilePath(" + dstPath + ") access not allowed.");
			return EEC_RET_ERPERMISSION;
		}
		byte[] srcDirArray, srcNameArray, dstDirArray, dstNameArray;
		try{
			srcDirArray = srcFilePath.dir.getBytes("UTF-8");
			srcNameArray= srcFilePath.name.getBytes("UTF-8");
			dstDirArray = dstFilePath.dir.getBytes("UTF-8");
			dstNameArray= dstFilePath.name.getBytes("UTF-8");
		}catch(UnsupportedEncodingException ex){
			return EEC_RET_NOFILE;
		}
		// Each of the four fields takes a 2-byte length plus its bytes, hence the extra 8.
		byte[] data = new byte[
			srcDirArray.length + srcNameArray.length + dstDirArray.length + dstNameArray.length + 8];
		int pos = 0;
		pos += set2lendata(data, pos, srcDirArray);
		pos += set2lendata(data, pos, srcNameArray);
		pos += set2lendata(data, pos, dstDirArray);
		pos += set2lendata(data, pos, dstNameArray);
		int ret = sendrecv(msgq, MSG_ID_COPY, data, callback);
		if (ret < 0)
			System.err.println("EecFileAccess.copy: error." + ret);
		return ret;
	}
	/**
	 * Same checks and return convention as copy, for one path sent as two fields.
	 */
	public static synchronized int delete(String filePath, Completed callback){
		if (filePath == null) {
			System.err.println("EecFileAccess.delete: FilePath is null.");
			return EEC_RET_ILFPATH;
		}
		if (MAX_PATH_LEN < filePath.length()) {
			System.err.println("EecFileAccess.delete: FilePath length over.");
			return EEC_RET_ILFPATHLEN;
		}
		FilePath filePathData=new FilePath(filePath);
		if(!filePathData.isCorrectRoot()){
			System.err.println("EecFileAccess.delete: Invalid FilePath machine(" + filePath + ").");
			return EEC_RET_ILECNAME;
		}
		//allow /mnt/iffs配下、/mnt_sd/iffs配下
		if(!(filePathData.startsWith(VALID_PATH))){
			System.err.println("EecFileAccess.delete: filePath(" + filePath + ") access not allowed.");
			return EEC_RET_ERPERMISSION;
		}
		byte[] dirArray, nameArray;
		try{
			dirArray=filePathData.dir.getBytes("UTF-8");
			nameArray=filePathData.name.getBytes("UTF-8");
		}catch(UnsupportedEncodingException ex){
			return EEC_RET_NOFILE;
		}
		byte[] data = new byte[dirArray.length + nameArray.length + 4];
		int pos = 0;
		pos += set2lendata(data, pos, dirArray);
		pos += set2lendata(data, pos, nameArray);
		int ret = sendrecv(msgq, MSG_ID_DELETE, data, callback);
		if (ret < 0)
			System.err.println("EecFileAccess.delete: error." + ret);
		return ret;
	}
	/**
	 * Writes a 2-byte little-endian length and then the bytes. Returns the count used, 2 +
	 * src.length, so the caller can advance pos.
	 */
	static int set2lendata(byte[] data, int pos, byte[] src)
	throws NullPointerException, IndexOutOfBoundsException{
		int startPoint=pos;
		// 2byte(short) length
		ComMsg.hitonb(src.length, data, pos, 2);
		pos += 2;
		System.arraycopy(src, 0, data, pos, src.length);
		pos += src.length;
		return pos - startPoint;
	}
	static ComMsg msgq;
	/**
	 * A null queue, as after a failed init or after finish, gives EEC_RET_NOQSND.
	 */
	static int sendrecv(ComMsg ms, int msgId, byte data[], Completed callback){
		if (ms == null)
			return EEC_RET_NOQSND;
		int ret;
		if (callback != null) {
			ret = ms.send(msgId, data, new AsynchronousComMsgReceiver(callback));
		} else {
			SynchronousComMsgReceiver recver = new SynchronousComMsgReceiver();
			int res = ms.send(msgId, data, recver);
			if (res < 0) {
				ret = res;
			} else {
				// waitReceive returns true only on timeout, and cancel then frees the slot so a
				// late reply is dropped. Because copy and delete hold the class lock, other
				// requests wait meanwhile.
				if (recver.waitReceive(TIMEOUT_MS)) {
					ms.cancel(res);
				}
				ret = recver.getRet();
			}
		}
		return ret;
	}
	/**
	 * Blocks a caller until the reply arrives. received runs on ComMsg's receiver thread, and the
	 * two sides meet on this object's monitor.
	 */
	static class SynchronousComMsgReceiver implements ComMsg.Received{
		private volatile boolean received = false;
		private int ret;

		public synchronized void received(int id, int ret, byte[] data){
			this.ret = ret;
			received = true;
			this.notifyAll();
		}
		public synchronized boolean waitReceive(long timeoutMs){
			long current = System.currentTimeMillis();
			long timeout = current + timeoutMs;
			// Loops because wait can return early through interrupts or spurious wakeups; the
			// remaining time is recomputed on each pass.
			while(!received){
				try{
					this.wait(timeout-current);
				}catch(InterruptedException ex){
				}
				current = System.currentTimeMillis();
				if(timeout <= current){
					ret = EEC_RET_TMOUT;
					received = true;
					return true;
				}
			}
			return false;
		}

		public int  getRet(){ return ret; }
	}
	/**
	 * Forwards a reply's request id and status to the caller's Completed, dropping the payload; it
	 * runs on ComMsg's receiver thread.
	 */
	static class AsynchronousComMsgReceiver implements ComMsg.Received{
		private Completed receiver;
		public AsynchronousComMsgReceiver(Completed receiver){
			this.receiver = receiver;
		}

		public synchronized void received(int id, int ret, byte[] data){
			receiver.completed(id, ret);
		}
	}
	private static final int MSG_ID_COPY = 1;
	private static final int MSG_ID_DELETE = 2;
	/**
	 * Splits a path at its first and last '/'. For Ec1/mnt/iffs/a/b.txt with no symbolic links,
	 * root is Ec1, dir is /mnt/iffs/a/ and name is Ec1/b.txt. For /x.txt, root and dir are empty,
	 * so no allowed prefix matches. With no '/', or on an IOException, the constructor returns
	 * early.
	 */
	static class FilePath{
		public String root;	// part before the first '/': "" or Ec0, Ec1,..
		public String dir;	// canonical directory path, ends with '/'
		public String name;	// root + "/" + file name

		public FilePath(String path){
			try{
				int fstSlash = path.indexOf('/');
				if (fstSlash == -1) {
					return;
				}
				// a final ".." names a folder: it goes into dir, where it is resolved and checked
				if (path.endsWith("/.."))
					path += "/";
				int lstSlash = path.lastIndexOf('/');
				root    = path.substring(0, fstSlash);
				if (fstSlash == lstSlash) {
					dir = "";
				} else {
					dir     = new File(path.substring(fstSlash, lstSlash)).getCanonicalPath() + "/";
				}
				name    = root + path.substring(lstSlash);
			}catch(IOException ex){
				return;
			}
		}
		/**
		 * Matches dir only; each allowed prefix ends in '/', so /mnt/iffsX/ does not pass.
		 */
		public boolean startsWith(String[] prefixArray){
			for(int i=0; i < prefixArray.length; i++){
				if(dir.startsWith(prefixArray[i])){
					return true;
				}
			}
			return false;
		}
		/**
		 * Accepts an empty root or Ec followed only by digits: Ec, Ec0 and Ec12 pass, while Ecx,
		 * ec1 and a null root do not.
		 */
		public boolean isCorrectRoot() {
			if (root == null) {
				return false;
			}
			if (root.equals("")) {
				return true;
			}
			if (!root.startsWith("Ec")) {
				return false;
			}
			for (int i = 2; i < root.length(); i++) {
				char c = root.charAt(i);
				if (c < '0' || '9' < c) {
					return false;
				}
			}
			return true;
		}
	}
	/**
	 * Allowed directory prefixes for both copy paths and for delete, matched against FilePath.dir.
	 */
	private static final String[] VALID_PATH={"/mnt/iffs/", "/mnt_sd/iffs/"};
}
