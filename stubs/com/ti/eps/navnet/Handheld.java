/*
 * Stand-in for the NavNet link library (com.ti.eps.navnet): no real link; the handhelds are
 * played in memory by Handheld, each with a folder on disk as its storage.
 */
package com.ti.eps.navnet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays one handheld: it attaches to and detaches from the host, logs in, sends files and
 * messages, and keeps what the host did to it. Its storage is a folder on disk, its path "/".
 */
public class Handheld {

	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private static final int MESSAGE_SERVICE_PORT = 16465;

	final NodeInfo info;
	private final File storage;
	private volatile NodeHandle handle;
	volatile byte[] screen = new byte[0];
	volatile int transport = 1;
	private final Map<Integer, List<byte[]>> writes = new ConcurrentHashMap<Integer, List<byte[]>>();
	final List<String> installedOS = new CopyOnWriteArrayList<String>();
	final List<String> syncRequests = new CopyOnWriteArrayList<String>();
	final List<ConnectionHandle> connections = new CopyOnWriteArrayList<ConnectionHandle>();

	public Handheld(NodeInfo info, File storage) {
		this.info = info;
		this.storage = storage;
	}

	File file(String nodePath) {
		return new File(storage, nodePath);
	}

	void received(int port, byte[] data) {
		writes.computeIfAbsent(port, p -> new CopyOnWriteArrayList<byte[]>()).add(data);
	}

	/**
	 * Attaches under a new handle, which the host's notify listener gets with event 1; an earlier
	 * handle stops answering.
	 */
	public synchronized NodeHandle attach() {
		if (handle != null) {
			NavNet.ATTACHED.remove(handle);
		}
		handle = new NodeHandle(NEXT_HANDLE.getAndIncrement());
		NavNet.ATTACHED.put(handle, this);
		notifyHost(1);
		return handle;
	}

	/**
	 * Detaches: the notify listener gets event 0, and the handheld answers -259 from then on.
	 */
	public synchronized void detach() {
		NavNet.ATTACHED.remove(handle);
		notifyHost(0);
	}

	private void notifyHost(int event) {
		NodeNotificationListener listener = NavNet.notifyListener;
		if (listener != null) {
			listener.nodeNotificationCallback(handle, event);
		}
	}

	public void setScreen(byte[] screen) {
		this.screen = screen.clone();
	}

	/**
	 * @param transport 1 for USB, 2 for wireless
	 */
	public void setTransport(int transport) {
		this.transport = transport;
	}

	/**
	 * Logs in through the host's login service; a null password resumes the session in session.
	 */
	public int login(String user, String password, IntegerBox session, IntegerBox userType) {
		LoginCallbackListener listener = NavNet.loginListener;
		if (listener == null) {
			return NavNet.FAILURE;
		}
		return listener.loginCallback(handle, user, password, session, userType, new IntegerBox());
	}

	/**
	 * Offers a file to the host's sync service; once accepted, it lands in the incoming folder's
	 * folder/ and the host is told where.
	 * 
	 * @return the host's answer to the offer
	 */
	public int sendFile(File file, String folder) throws IOException {
		SyncCallbackListener listener = NavNet.syncListener;
		if (listener == null) {
			return NavNet.FAILURE;
		}
		OpHandle op = new OpHandle();
		int answer = listener.syncCallback(2, new String[] { folder + "/" + file.getName() }, (int) file.length(), op, handle);
		if (answer == NavNet.OK) {
			File copy = new File(new File(NavNet.incomingFolder, folder), file.getName());
			copy.getParentFile().mkdirs();
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			op.progress = NavNet.FULL_PROGRESS;
			listener.syncCallback(2, new String[] { copy.getAbsolutePath() }, 0, op, handle);
		}
		return answer;
	}

	public int sendFolder(String name) {
		return sync(6, new File(NavNet.incomingFolder, name).getAbsolutePath());
	}

	public int processQueue() {
		return sync(9);
	}

	private int sync(int type, String... args) {
		SyncCallbackListener listener = NavNet.syncListener;
		if (listener == null) {
			return NavNet.FAILURE;
		}
		OpHandle op = new OpHandle();
		op.progress = NavNet.FULL_PROGRESS;
		return listener.syncCallback(type, args, 0, op, handle);
	}

	/**
	 * Opens a connection to the host's message service and sends the message on it.
	 */
	public int sendMessage(byte[] message) {
		ServiceCallbackListener service = NavNet.SERVICES.get(MESSAGE_SERVICE_PORT);
		if (service == null) {
			return NavNet.FAILURE;
		}
		ConnectionHandle con = new ConnectionHandle();
		con.node = handle;
		con.data = message.clone();
		service.serviceCallback(con, NavNet.CONTEXTS.get(MESSAGE_SERVICE_PORT));
		return NavNet.OK;
	}

	/**
	 * @return the byte arrays that the host wrote to the port, in order
	 */
	public List<byte[]> getWrites(int port) {
		return new ArrayList<byte[]>(writes.getOrDefault(port, List.of()));
	}

	public List<String> getInstalledOS() {
		return new ArrayList<String>(installedOS);
	}

	/**
	 * @return how many connections that the host opened to the port are still open
	 */
	public int getOpenConnections(int port) {
		return (int) connections.stream().filter(con -> con.port == port).count();
	}

	/**
	 * @return "syncForce" and "syncQueueEmpty" for each such request, in order
	 */
	public List<String> getSyncRequests() {
		return new ArrayList<String>(syncRequests);
	}
}
