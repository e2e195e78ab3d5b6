/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The calls of the link library. Each answers 1 on success or a negative code.
 */
public final class NavNet {

	static final int OK = 1;
	static final int FAILURE = -1;
	static final int NODE_NOT_ATTACHED = -259;
	static final int PATH_NOT_FOUND = -264;
	static final int END_OF_ENUMERATION = -274;
	static final int WRONG_KIND = -277;
	static final int PATH_EXISTS = -279;
	static final int FOLDER_NOT_EMPTY = -280;
	static final int FULL_PROGRESS = 10000;

	/** The attached handhelds by their current handle. */
	static final Map<NodeHandle, Handheld> ATTACHED = new ConcurrentHashMap<NodeHandle, Handheld>();
	static final Map<Integer, ServiceCallbackListener> SERVICES = new ConcurrentHashMap<Integer, ServiceCallbackListener>();
	static final Map<Integer, Context> CONTEXTS = new ConcurrentHashMap<Integer, Context>();
	static volatile NodeNotificationListener notifyListener;
	static volatile LoginCallbackListener loginListener;
	static volatile SyncCallbackListener syncListener;
	static volatile File incomingFolder;

	private static volatile String initArguments;
	private static final AtomicInteger SHUTDOWNS = new AtomicInteger();
	private static final AtomicInteger OPEN_OPERATIONS = new AtomicInteger();

	private NavNet() {
	}

	public static int init(String arguments) {
		initArguments = arguments;
		return OK;
	}

	/**
	 * @return the arguments of the last init, such as "-c 0 -d 3 -l \"log.csv\""
	 */
	public static String getInitArguments() {
		return initArguments;
	}

	public static int shutdown() {
		SHUTDOWNS.incrementAndGet();
		return OK;
	}

	public static int getShutdownCount() {
		return SHUTDOWNS.get();
	}

	public static void registerNotifyCallback(NodeNotificationListener listener) {
		notifyListener = listener;
	}

	public static int loginServiceStart(LoginCallbackListener listener) {
		loginListener = listener;
		return OK;
	}

	public static int loginServiceStop() {
		loginListener = null;
		return OK;
	}

	public static boolean isLoginServiceStarted() {
		return loginListener != null;
	}

	public static int syncServiceStart(int flags, String incoming, String outgoing, SyncCallbackListener listener) {
		incomingFolder = new File(incoming);
		syncListener = listener;
		return OK;
	}

	public static int startService(int port, Context context, ServiceCallbackListener listener) {
		CONTEXTS.put(port, context);
		SERVICES.put(port, listener);
		return OK;
	}

	public static OpHandle createOperationHandle() {
		OPEN_OPERATIONS.incrementAndGet();
		return new OpHandle();
	}

	public static int destroyOperationHandle(OpHandle op) {
		OPEN_OPERATIONS.decrementAndGet();
		op.entries = null;
		return OK;
	}

	/**
	 * @return how many operation handles were created and not yet destroyed
	 */
	public static int getOpenOperationHandles() {
		return OPEN_OPERATIONS.get();
	}

	public static int getOperationProgress(OpHandle op, IntegerBox progress) {
		progress.setValue(op.progress);
		return OK;
	}

	public static int setOperationProgress(OpHandle op, int progress) {
		op.progress = progress;
		return OK;
	}

	/**
	 * Every transfer of this stand-in is done by the time it returns, so there is nothing to stop.
	 */
	public static int cancelOperation(OpHandle op) {
		return OK;
	}

	public static int getNodeInfo(NodeHandle node, OpHandle op, NodeInfo info) {
		Handheld handheld = ATTACHED.get(node);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		info.copyFrom(handheld.info);
		return OK;
	}

	public static int connect(NodeHandle node, int port, ConnectionHandle con) {
		Handheld handheld = ATTACHED.get(node);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		con.handheld = handheld;
		con.node = node;
		con.port = port;
		handheld.connections.add(con);
		return OK;
	}

	public static int disconnect(ConnectionHandle con) {
		if (con.handheld != null) {
			con.handheld.connections.remove(con);
		}
		con.handheld = null;
		return OK;
	}

	/**
	 * @return the handheld of an open connection whose attachment still stands, or null
	 */
	private static Handheld target(ConnectionHandle con) {
		Handheld handheld = con.handheld;
		return handheld != null && handheld == ATTACHED.get(con.node) ? handheld : null;
	}

	public static int write(ConnectionHandle con, byte[] data, int length) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		handheld.received(con.port, Arrays.copyOf(data, length));
		return OK;
	}

	public static int putFile(ConnectionHandle con, OpHandle op, String sourcePath, String nodePath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File dest = handheld.file(nodePath);
		if (!new File(sourcePath).isFile() || !dest.getParentFile().isDirectory()) {
			return PATH_NOT_FOUND;
		}
		if (dest.isDirectory()) {
			return WRONG_KIND;
		}
		return transfer(new File(sourcePath), dest, op);
	}

	public static int getFile(ConnectionHandle con, OpHandle op, String nodePath, String destPath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File source = handheld.file(nodePath);
		if (!source.isFile()) {
			return PATH_NOT_FOUND;
		}
		return transfer(source, new File(destPath), op);
	}

	private static int transfer(File source, File dest, OpHandle op) {
		try {
			Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return FAILURE;
		}
		op.progress = FULL_PROGRESS;
		return OK;
	}

	public static int getFileAttributes(ConnectionHandle con, OpHandle op, String nodePath, FileAttributes attributes) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File file = handheld.file(nodePath);
		if (!file.exists()) {
			return PATH_NOT_FOUND;
		}
		attributes.directory = file.isDirectory();
		return OK;
	}

	public static int mkDir(ConnectionHandle con, OpHandle op, String nodePath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File folder = handheld.file(nodePath);
		if (!folder.getParentFile().isDirectory()) {
			return PATH_NOT_FOUND;
		}
		if (folder.exists()) {
			return PATH_EXISTS;
		}
		return folder.mkdir() ? OK : FAILURE;
	}

	public static int deleteFile(ConnectionHandle con, OpHandle op, String nodePath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File file = handheld.file(nodePath);
		if (!file.exists()) {
			return PATH_NOT_FOUND;
		}
		if (file.isDirectory()) {
			return WRONG_KIND;
		}
		return file.delete() ? OK : FAILURE;
	}

	public static int rmDir(ConnectionHandle con, OpHandle op, String nodePath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File folder = handheld.file(nodePath);
		if (!folder.exists()) {
			return PATH_NOT_FOUND;
		}
		if (!folder.isDirectory()) {
			return WRONG_KIND;
		}
		if (folder.list().length > 0) {
			return FOLDER_NOT_EMPTY;
		}
		return folder.delete() ? OK : FAILURE;
	}

	public static int dirEnumInit(ConnectionHandle con, OpHandle op, String nodePath) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File[] entries = handheld.file(nodePath).listFiles();
		if (entries == null) {
			return PATH_NOT_FOUND;
		}
		Arrays.sort(entries);
		op.entries = new ArrayDeque<File>(Arrays.asList(entries));
		return OK;
	}

	/**
	 * Writes the next entry's name, UTF-8 and 0-terminated, into the buffer.
	 */
	public static int dirEnumNext(OpHandle op, byte[] buffer, int length, FileAttributes attributes) {
		File entry = op.entries == null ? null : op.entries.poll();
		if (entry == null) {
			return END_OF_ENUMERATION;
		}
		byte[] name = entry.getName().getBytes(StandardCharsets.UTF_8);
		int n = Math.min(name.length, length - 1);
		System.arraycopy(name, 0, buffer, 0, n);
		buffer[n] = 0;
		attributes.directory = entry.isDirectory();
		return OK;
	}

	public static int dirEnumDone(OpHandle op) {
		op.entries = null;
		return OK;
	}

	public static int installOS(NodeHandle node, OpHandle op, String osFilePath, IntegerBox status) {
		Handheld handheld = ATTACHED.get(node);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		File osFile = new File(osFilePath);
		if (!osFile.isFile()) {
			return PATH_NOT_FOUND;
		}
		handheld.installedOS.add(osFile.getName());
		op.progress = FULL_PROGRESS;
		return OK;
	}

	public static int syncForce(NodeHandle node, OpHandle op) {
		Handheld handheld = ATTACHED.get(node);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		handheld.syncRequests.add("syncForce");
		return OK;
	}

	public static int syncQueueEmpty(ConnectionHandle con, OpHandle op) {
		Handheld handheld = target(con);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		handheld.syncRequests.add("syncQueueEmpty");
		return OK;
	}

	/**
	 * Copies the handheld's screen bytes into the buffer, zero past their end.
	 */
	public static int getNodeScreen(NodeHandle node, OpHandle op, byte[] buffer, IntegerBox length, Rectangle rect) {
		Handheld handheld = ATTACHED.get(node);
		if (handheld == null) {
			return NODE_NOT_ATTACHED;
		}
		byte[] screen = handheld.screen;
		int n = Math.min(length.getValue(), buffer.length);
		Arrays.fill(buffer, 0, n, (byte) 0);
		System.arraycopy(screen, 0, buffer, 0, Math.min(n, screen.length));
		length.setValue(n);
		return OK;
	}

	/**
	 * @return 1 for USB, 2 for wireless
	 */
	public static int getCurrentTransport(NodeHandle node) {
		Handheld handheld = ATTACHED.get(node);
		return handheld == null ? NODE_NOT_ATTACHED : handheld.transport;
	}

	/**
	 * Fills in the handle of the handheld that opened a connection to a host service.
	 */
	public static int getNodeHandle(ConnectionHandle con, NodeHandle handle) {
		if (con.node == null) {
			return NODE_NOT_ATTACHED;
		}
		handle.cPtr = con.node.cPtr;
		return OK;
	}

	/**
	 * Reads what a handheld sent on a connection to a host service.
	 */
	public static int read(ConnectionHandle con, int timeout, byte[] buffer, IntegerBox length) {
		if (con.data == null) {
			return FAILURE;
		}
		int n = Math.min(con.data.length, buffer.length);
		System.arraycopy(con.data, 0, buffer, 0, n);
		length.setValue(n);
		return OK;
	}
}
