/*
 * Adapts the NavNet native library to the CommProxy API for handheld devices, through one
 * process-wide instance that init creates and getInstance returns. NavNet callbacks drive the
 * shared state. Node notifications add or remove entries in a two-way map between NodeHandle and
 * INodeID and fire connect or disconnect events. Sync, login and message-service callbacks turn
 * device requests into CommProxy events, or into accept and reject answers based on the current
 * IAuthenticator. Public methods look a device up in that map, synchronize on its NodeHandle, run
 * a NavNet call with a fresh OpHandle and turn negative NavNet results into
 * NodeNotResponsiveException or NodeCommException carrying a smaller semantic code. File
 * operations reuse a cached sync connection per node, while messages, key events and blink
 * commands open and close a connection per send.
 */
package com.ti.et.navnetcommproxy;

import com.ti.eps.navnet.ConnectionHandle;
import com.ti.eps.navnet.Context;
import com.ti.eps.navnet.FileAttributes;
import com.ti.eps.navnet.IntegerBox;
import com.ti.eps.navnet.LoginCallbackListener;
import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.NodeHandle;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.NodeNotificationListener;
import com.ti.eps.navnet.OpHandle;
import com.ti.eps.navnet.Rectangle;
import com.ti.eps.navnet.ServiceCallbackListener;
import com.ti.eps.navnet.SyncCallbackListener;
import com.ti.et.education.commproxy.CommProxy;
import com.ti.et.education.commproxy.IAuthenticator;
import com.ti.et.education.commproxy.IEvent;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.IProgressListener;
import com.ti.et.education.commproxy.NspireVirtualKeyStroke;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.education.commproxy.events.ProcessQueueEvent;
import com.ti.et.education.commproxy.events.UnpromptedSendEvent;
import com.ti.et.education.commproxy.exceptions.FolderStructureNotSupportedException;
import com.ti.et.education.commproxy.exceptions.NodeCommException;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;
import com.ti.et.education.commproxy.utils.FileUtils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NavNetCommProxy extends CommProxy {
	
	/**
	 * Node type codes returned by getSupportedNodesTypeCodes; COLOR_TYPES further down holds a
	 * subset of these.
	 */
	public static final byte[] SUPPORTED_NODES_TYPE = { 0x1e, 0x0e, 0x1f, 0x0f, 0x20, 0x10, 0x0d };
	
	/**
	 * Set only by init, which throws on a second call, so the constructor and its NavNet.init call
	 * run at most once through init.
	 */
	private static NavNetCommProxy instance;

	private static final Logger LOGGER = Logger.getLogger("NavnetCommProxy");

	/**
	 * Devices whose cached major version is below this value accept only one folder level in
	 * validateFolderStructureOnNode.
	 */
	public static final int IRIS_DEVICE_MAJOR_BUILD_NUMBER = 2;
	/**
	 * Values written to the login callback's userType box: teacher when the authenticator's
	 * isTeacher returns true, student otherwise.
	 */
	private static final int USERTYPE_STUDENT = 2;
	private static final int USERTYPE_TEACHER = 1;

	/**
	 * Device info cache filled by getNodeInfo and addNode and cleared by removeNode;
	 * getNodeInfoCached, isOSFile, getFileSeparator and getScreen read it without contacting the
	 * device.
	 */
	private final Map<INodeID, INodeInfo> deviceInfoMap = Collections.synchronizedMap(new Hashtable<INodeID, INodeInfo>());
	/**
	 * One lazily opened sync connection per node, created by getSyncConnection and shared by the
	 * file operations until removeSyncConnection drops it.
	 */
	private final Map<NodeHandle, ConnectionHandle> node2SyncConnection = Collections
			.synchronizedMap(new Hashtable<NodeHandle, ConnectionHandle>());
	private final NodeMap nodes = new NodeMap();

	/**
	 * Pause in milliseconds between retries in stubbornGetNodeInfo.
	 */
	private static final int NODEINFO_SLEEP = 1000;
	/**
	 * Size of the buffer and of the initial length box passed to NavNet.read in the message
	 * service handler.
	 */
	private static final int MESSAGE_LENGTH = 2048;
	/**
	 * One-byte message body sent by sendSessionEndMessage.
	 */
	private static final int MSG_END_SESSION = 50;
	/**
	 * Folder under the device root that deleteAllFilesFromNode exempts, giving "/Developer Unit"
	 * with the root from getRoot.
	 */
	private static final String DEVELOPER_UNIT_FOLDER = "Developer Unit";

	/**
	 * Folder under the system temp directory that is given to the sync service as its incoming
	 * directory; the sync callback also creates incoming folders here.
	 */
	private final File incommingRoot;
	/**
	 * Empty folder under the temp directory that is given to the sync service as its outgoing
	 * directory.
	 */
	private File emptyOutgoingRoot = null;
	
	/*
	 * The sync service is not per device: it serves requests from all connected
	 * devices, and SyncListener determines from the callback which device made
	 * the request. It is started once and then stays started.
	 */
	static boolean syncServiceStarted = false;

	/**
	 * Guards shutdown so that NavNet.shutdown is called at most once.
	 */
	private boolean shutdownCalled = false;

	/**
	 * Set only after loginServiceStart succeeds, so a failed start can be retried;
	 * stopLoginService clears it.
	 */
	private volatile boolean loginServiceStarted = false;

	/**
	 * Class session set by startClassSession and cleared by endClassSession. While it is null, the
	 * sync callback refuses incoming files with -5 and the login callback answers -5.
	 */
	private IAuthenticator authenticator;
	
	/**
	 * Path limits that getMaxPathLength and getFolderMaxPathLength return for every node.
	 */
	private static final int MAX_PATH_LENGTH = 242;
	private static final int FOLDER_MAX_PATH_LENGTH = 230;
	
	/**
	 * Mask that keeps a value's low byte when building key events and decoding screen data.
	 */
	static final int AND_OPERAND_FF = 0xFF; 
	static final int BITS_PER_BYTES = 8;
	static final int NIBBLE_SIZE = 4;
		
	public final static int NSPIRE_WIDTH  =  320; 
	public final static int NSPIRE_HEIGHT  = 240;
	
	public final static int LEGACY_WIDTH  =  96; 
	public final static int LEGACY_HEIGHT  = 64;

	/**
	 * Creates the single instance. The method shares its lock with getInstance, so a caller that
	 * races init either sees the finished instance or gets IllegalStateException. If the
	 * constructor throws NavNetInitException, instance stays null and init may be called again.
	 */
	public static final synchronized NavNetCommProxy init(File logDir, String incomingRootName, int overriddenNavnetLogLevelValue) throws NavNetInitException {
		
		if (null != instance) {
			throw new IllegalStateException("NavNetCommProxy was already initialized ...");
		}

		instance = new NavNetCommProxy(logDir, incomingRootName, overriddenNavnetLogLevelValue);
 		return instance;			
	}
	
	/**
	 * Throws IllegalStateException until init has succeeded.
	 */
	public static final synchronized NavNetCommProxy getInstance() {

		if (null == instance) {
			throw new IllegalStateException(" NavNetCommProxy needs to be initialized first prior to this call.");
		}
		return instance;			
	}	


	/**
	 * Starts NavNet with a log file, registers for node notifications, then creates the two
	 * working folders. Registration happens only after NavNet.init is accepted. A failure of init
	 * or of temp file creation ends construction with a NavNetInitException that carries the
	 * cause.
	 */
	private NavNetCommProxy(File logDir, String appIncommingRootName, int overriddenNavnetLogLevelValue)
			throws NavNetInitException {
		int result = 1;
		File logDir2Use = new File("");
		if (null != logDir) {
			logDir2Use = logDir; 
		}
		File logFile = new File(logDir2Use,"navnetlog.csv");
		
		// The NavNet log level defaults to 5 and drops to 3 when the parent logger's level is INFO
		// or coarser; for example, a parent at WARNING (900 >= 800) gives 3. An override in 0..5
		// wins over both, and any other value, such as -1, keeps the derived level.
		int navnetLogLevel = 5;
		if (LOGGER.getParent().getLevel().intValue() >= Level.INFO.intValue()) {
			navnetLogLevel = 3;
		}
		
		//override if a specific value is desired
		if(overriddenNavnetLogLevelValue >= 0 && overriddenNavnetLogLevelValue <= 5)
			navnetLogLevel = overriddenNavnetLogLevelValue;
				
		LOGGER.fine("Calling NavNet.init");
		// The option string carries the log level after -d and the quoted absolute log path after
		// -l. A result of 1 or -287 counts as started; -288 is reported as an incompatible running
		// version, and any other value as a failure to start the server.
		result = NavNet.init("-c 0 -d " + navnetLogLevel + " -l \"" + logFile.getAbsolutePath() + "\"");
		if(result != 1 && result != -287){
			NavNetInitExceptionCause cause = NavNetInitExceptionCause.NAVNET_LIB_UNABLE_TO_START_SERVER;
			if(result == -288){
				cause = NavNetInitExceptionCause.NAVNET_LIB_INCOMPATIBLE_VERSION_RUNNING;
			}
			LOGGER.severe("NavNet.init failed with return code: " + result);
			throw new NavNetInitException(cause);
		} else {
			LOGGER.fine("NavNet.init returned with result=" + result);
		}
		
		LOGGER.fine("Calling NavNet.registerNotifyCallback");
		NavNet.registerNotifyCallback(new NodeListener());
		LOGGER.fine("NavNet.registerNotifyCallback returned");

		// the temp file is only used to locate the system temp folder
		File dummyFile = null;

		try {
			// The temp file exists only so its parent gives the system temp folder; it is marked
			// for deletion when the JVM exits.
			dummyFile = File.createTempFile("ClassLink", "tmp");
		} catch (IOException ioe) {
			LOGGER.severe("Could not create temp file.  Sync service handler has nowhere to put incomming files.");
			throw new NavNetInitException(NavNetInitExceptionCause.TMP_FOLDER_NOT_ACCESSIBLE); 
		}
		dummyFile.deleteOnExit();

		// A null application prefix yields the plain folder names "Incomming" and "EmptyDir".
		String prefix = appIncommingRootName;
		if (null == prefix) {
			prefix = "";
		}		
		
		incommingRoot = new File(dummyFile.getParentFile(), prefix + "Incomming");    	
		// The mkdir results are not checked, so a folder that already exists is reused as it is.
		incommingRoot.mkdir();
		
		emptyOutgoingRoot = new File(dummyFile.getParentFile(), prefix + "EmptyDir");
		emptyOutgoingRoot.mkdir();
	}
	
	@Override
	public synchronized int startLoginService() {
		LOGGER.fine("Calling NavNet.loginServiceStart");
		int result = 1;
		if(!loginServiceStarted){
			result = NavNet.loginServiceStart(new NavNetLoginCallbackListener());
			if(result < 0){
				LOGGER.severe("NavNet.loginServiceStart failed with return code: " + result);  
			} else {
				LOGGER.fine("NavNet.loginServiceStart returned with result=" + result);
				loginServiceStarted = true;
			}			
		}
		return result;
	}

	/**
	 * Starts the sync service once for the process, with the incoming folder and the empty
	 * outgoing folder. A negative result leaves the static flag false, so a later call tries
	 * again. Returns 1 when the service is already started.
	 */
	public synchronized int startSyncService() {
		LOGGER.fine("Calling NavNet.syncServiceStart()");
		if(syncServiceStarted)
			return 1;

		int result = 1;
		LOGGER.fine("Calling NavNet.syncServiceStart");
		SyncListener syncListener = new SyncListener();

		if((result = NavNet.syncServiceStart(0, incommingRoot.getAbsolutePath(), emptyOutgoingRoot.getAbsolutePath(), syncListener))<0){
			LOGGER.severe("NavNet.syncServiceStart failed with return code: " + result);
			System.out.println("NavNet.syncServiceStart failed with return code: " + result);
		} else {
			syncServiceStarted = true;
			LOGGER.fine("NavNet.syncServiceStart returned with result=" + result);
		}

		return result;
	}
	
	public int stopSyncService() {
		return 1;
	}
	
	/**
	 * FIFO of node notifications, filled on NavNet's callback thread and drained by worker threads
	 * started one per notification.
	 */
	private Queue<NodeNotificationEvent> nodeNotificationQueue = new LinkedList<NodeNotificationEvent>();  
	/**
	 * Serializes the worker threads, so node additions and removals run one at a time.
	 */
	private static Object notificationThreadLock = new Object();
	/**
	 * Notification value that means a node was added; any other value is handled as a removal.
	 */
	private static int ADD_EVENT = 1;

	/**
	 * Results that isFolderPath returns for a path that exists.
	 */
	private static final int IS_FOLDER = 1;
	private static final int IS_FILE = 2;
	
	/**
	 * Holds a NodeHandle and its raw notification value until a worker thread applies it.
	 */
	private class NodeNotificationEvent{

		private NodeHandle node;
		private int event;

		public NodeNotificationEvent(NodeHandle node, int event) {
			this.node = node;
			this.event = event;
		}

		public NodeHandle getNodeHandle() {
			return node;
		}

		public int getEvent() {
			return event;
		}

	}

	private class NodeListener implements NodeNotificationListener {

		/**
		 * Queues the notification and returns, leaving the work to a new thread; the add path can
		 * spend up to nine one-second pauses in stubbornGetNodeInfo. Each thread polls whatever
		 * event is at the head of the queue, so events are applied in arrival order even when the
		 * threads run out of order.
		 */
		public void nodeNotificationCallback(NodeHandle node, final int event) {
			LOGGER.fine("nodeNotificationCallback(" + nodeHandleToString(node) + ", " + event + ")");

			synchronized (nodeNotificationQueue) {
				nodeNotificationQueue.add(new NodeNotificationEvent(node, event));
			}

			Runnable runner = new Runnable() {
				public void run() {
					synchronized (notificationThreadLock) {
						NodeNotificationEvent nodeEvent = nodeNotificationQueue.poll();
						if (nodeEvent != null) {
							if(nodeEvent.getEvent() == ADD_EVENT){
								addNode(nodeEvent.getNodeHandle());
							}else{
								removeNode(nodeEvent.getNodeHandle());
							}
						} else {
							LOGGER.severe("Trying to notify on an emtpy queue");
						}
					}
				}
			};
			new Thread(runner).start();
		}

	}

	/**
	 * Queries the device under its node lock and refreshes the cached info on success. A result of
	 * -259 throws NodeNotResponsiveException and any other result except 1 throws
	 * NodeCommException; an unknown device ID also gives NodeNotResponsiveException.
	 */
	public INodeInfo getNodeInfo(
			INodeID deviceID
	) throws NodeCommException, NodeNotResponsiveException {
		INodeInfo deviceInfo = null;
		NodeHandle nodeHandle = nodes.get(deviceID);
		if (nodeHandle == null) {
			throw new NodeNotResponsiveException();
		}
		NodeInfo nodeInfo = new NodeInfo();
		synchronized (nodeHandle) {
			OpHandle h = NavNet.createOperationHandle();
			LOGGER.fine("Calling NavNet.getNodeInfo node=" + nodeHandleToString(nodeHandle));
			int result = NavNet.getNodeInfo(nodeHandle, h, nodeInfo);
			LOGGER.fine("NavNet.getNodeInfo node=" + nodeHandleToString(nodeHandle) + " returned result=" + result);
			NavNet.destroyOperationHandle(h);
			if (result != 1) {
				if (result == -259) {
					throw new NodeNotResponsiveException();
				} else {
					throw new NodeCommException();
				}
			}
			deviceInfo = new NavNetNodeInfo(nodeInfo);		
			deviceInfoMap.put(deviceID,deviceInfo);
		}
		return deviceInfo;
	}
	
	/**
	 * Retries NavNet.getNodeInfo while it returns -259, with at most 10 attempts and a one-second
	 * pause between them but none after the last, so the worst case sleeps nine seconds. The node
	 * lock is released between attempts, so other callers can use the device. Returns the last
	 * result; nodeInfo is filled by the library.
	 */
	private int stubbornGetNodeInfo(
			NodeHandle node,
			NodeInfo nodeInfo
	) {
		int result = -259;
		int retry = 10;
		
		while(result == -259 && retry > 0){
			synchronized (node) {
				OpHandle h = NavNet.createOperationHandle();
				LOGGER.fine("Calling NavNet.getNodeInfo node=" + nodeHandleToString(node));
				result = NavNet.getNodeInfo(node, h, nodeInfo);
				LOGGER.fine("NavNet.getNodeInfo node=" + nodeHandleToString(node) + " returned result=" + result);
				NavNet.destroyOperationHandle(h);
			}
			retry--;
			if(result == -259){
				if(retry > 0){
					//only sleep if more retries to do
					try{
						Thread.sleep(NODEINFO_SLEEP);
					}
					catch(Exception e){}
				}
			}
		}

		return result;	
	}

	/**
	 * Clears the flag before stopping, so startLoginService can start the service again.
	 */
	private void stopLoginService() {
		loginServiceStarted = false;
		NavNet.loginServiceStop();
	}

	private class SyncListener implements SyncCallbackListener {

		/**
		 * NavNet calls this for sync requests from any device, and the node handle is mapped back
		 * to an INodeID through the node map. The return value is the answer to NavNet: for type 2
		 * it is the result of the progress query unless the session rules replace it, and for the
		 * other types it is 1.
		 */
		public int syncCallback(int type, final String[] args, int spaceNeeded, OpHandle op, NodeHandle node) {

			LOGGER.fine("syncCallback: node=" + nodeHandleToString(node) + " type=" + type);

			int result = 1;
			IntegerBox progress = new IntegerBox(0);
			if (type == 2) {
				// incoming file
				INodeID nodeID = nodes.get(node);
				result = NavNet.getOperationProgress(op, progress);
				// At progress 0 this call only decides whether to accept the file. For a known
				// node with a successful progress query, the result becomes -272 when a session is
				// active but the node is not in it. It becomes -5 when there is no authenticator
				// or no active session; otherwise the 1 stands.
				if (progress.getValue() == 0) {
					// check if still authenticated
					if (null != nodeID) {
						if (result == 1) {
							// there is an active session
							if(null != authenticator && authenticator.isSessionActive()){
								if(!authenticator.isNodeInSession(nodeID)){
									result = -272; // disable file transfer
								}
							}else{
								// no active session: nothing is accepted
								result = -5;
							}
						}
					}
				}else{
					// Fired only for successfully uploaded file
					if (null != nodeID && result == 1) {
						// args[0] holds the received file's path; its name and its parent path are
						// reported to listeners as the original file name and folder.
						String pathname = args[0];
						File file = new File(pathname);

						String originalFileName = file.getName();
						File parentFile = file.getParentFile();
						String originalFolderName = "";
						if (parentFile != null) {
							originalFolderName = parentFile.getPath();
						}
									
						// Copies the received file out of the incoming folder before the event is
						// fired. The original is deleted afterwards only when the copy was made;
						// otherwise the event carries no path and the original is kept.
						String actualFilePath = copyFileToTempLocation(file.getAbsolutePath());
						
						UnpromptedSendEvent event = new UnpromptedSendEvent(nodeID, originalFolderName, originalFileName, actualFilePath);
						fireNodeRequestEvent(event);
						
						if (actualFilePath != null) {
							file.delete(); // we've made a copy of it
						}
					}
				}
			}
			else if (type == 9) {
				// process queue
				NavNet.getOperationProgress(op, progress);
				// The event fires only when progress is above 0, so a call at progress 0 passes
				// without firing.
				if (progress.getValue() > 0) {
					INodeID deviceID = nodes.get(node);
					LOGGER.fine("TI_NN_SYNCTYPE_PROCESS_QUEUE for deviceID=" + deviceID);
					ProcessQueueEvent event = new ProcessQueueEvent(deviceID);
					fireNodeRequestEvent(event);
				}			
			}
			else if (type == 6) {
				// incoming folder
				NavNet.getOperationProgress(op, progress);
				if (progress.getValue() > 0) {
					// Only the last name of the incoming folder path is created, directly under
					// the incoming root; for example, "a/b/c" creates incommingRoot/c.
					File dir = new File(args[0]);
					new File(incommingRoot, dir.getName()).mkdirs();
				}
			}

			LOGGER.fine("syncCallback node=" + nodeHandleToString(node) + " type=" + type + "-> " + result);
			
			return result;
		}
	}

	/**
	 * Fires a node request event on a new thread, so the NavNet callback
	 * thread is not blocked by the listeners.
	 */
	@Override
	protected void fireNodeRequestEvent(final NodeRequestEvent event) {
		// Listeners run on a new thread per event, so two events fired close together may reach
		// the listeners in either order.
		new Thread("NavNetCommProxy fireNodeRequestEvent" + event.getNodeID()){
			@Override
			public void run(){
				NavNetCommProxy.super.fireNodeRequestEvent(event);
			}
		}.start();
	}	
	
	/**
	 * Copies the file to a new temp file named with the prefix "NAV" and the source extension as
	 * suffix, and returns the copy's absolute path. Returns null when the source does not exist or
	 * when creating or copying fails with IOException; the source file is left in place either
	 * way.
	 */
	private String copyFileToTempLocation(String filePath) {
		File destFile = null;
		File srcFile = new File(filePath);
		if(srcFile.exists()){
			String srcFileName = srcFile.getName();
			String srcFileExtension = FileUtils.getExtension(srcFileName).substring(0);
			try {
				destFile = File.createTempFile("NAV", srcFileExtension);
				FileUtils.filecopy(srcFile, destFile);
			} catch (IOException e) {
				destFile = null;
			}
		}
		return (destFile != null)?destFile.getAbsolutePath():null;
	}
			
	/**
	 * Returns the node's cached connection, or connects on port 16480 and caches the new handle.
	 * Every caller holds the node lock, so two threads cannot both create a connection for the
	 * same node.
	 */
	private ConnectionHandle getSyncConnection(NodeHandle node) {
		ConnectionHandle con = node2SyncConnection.get(node);
		if (con == null) {
			con = new ConnectionHandle();
			NavNet.connect(node, 16480, con);
			node2SyncConnection.put(node, con);
		}
		return con;
	}

	/**
	 * Disconnects and forgets the cached connection; does nothing when no connection is cached.
	 */
	private void removeSyncConnection(NodeHandle node) {
		ConnectionHandle con = node2SyncConnection.get(node);
		if (con != null) {
			NavNet.disconnect(con);
			node2SyncConnection.remove(node);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// public API
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public NodeHandle getHandle(INodeID nodeID) {
		return nodes.get(nodeID);
	}

	/**
	 * Returns the device IDs mapped at the time of the call as a new array; later connects and
	 * disconnects leave it unchanged.
	 */
	public INodeID[] getConnectedNodes() {
		return nodes.getDevices().clone();
	}
	
	/**
	 * NavNet results that the methods below treat as loss of the device, turning them into
	 * NodeNotResponsiveException before any other error mapping.
	 */
	private boolean isLostConnectivityResult(int result) {
		return result == -273 ||
		result == -258 ||
		result == -259 ||
		result == -257;
		
	}
	
	public void sendFileToNode(INodeID deviceID, String sourceFilePath, String destFilePath)
			throws NodeNotResponsiveException, NodeCommException {
		sendFileToNode(deviceID, sourceFilePath, destFilePath, null);
	}

	/**
	 * Sends one file under the node lock. When the file's extension matches one of the device's OS
	 * extensions, it is installed as an OS; otherwise it is put at destFilePath over the sync
	 * connection. An optional progress listener is fed by a ProgressRunner thread during the call.
	 * Results are turned into exceptions after the lock is released.
	 */
	public void sendFileToNode(INodeID deviceID, 
			String sourceFilePath,
			String destFilePath,
			IProgressListener progListener
	) throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		int result;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();

                Thread t = null;
                if (progListener != null) {
                       // The runner starts before the transfer, so it reports progress while the
                       // blocking NavNet call runs.
                       t = new Thread(new ProgressRunner(progListener, op));
                       t.start();
                }

				if(isOSFile(deviceID, sourceFilePath)){
					// drop the sync connection before installing the OS
					removeSyncConnection(node); 
					LOGGER.fine("Calling NavNet.installOS for node=" + nodeHandleToString(node)
							+ " sourceFilePath=" + sourceFilePath);
					// destFilePath plays no part in an OS install.
					result = NavNet.installOS(node, op, sourceFilePath, new IntegerBox(0));
					LOGGER.fine("NavNet.installOS for node=" +  nodeHandleToString(node)
							+ " sourceFilePath=" +  sourceFilePath + " returned result=" + result);
				}else {
					LOGGER.fine("Calling NavNet.putFile for node=" + nodeHandleToString(node)
							+ " sourceFilePath=" + sourceFilePath);
					result = NavNet.putFile(con, op, sourceFilePath, destFilePath);
					LOGGER.fine("NavNet.putFile for node=" +  nodeHandleToString(node)
							+ " sourceFilePath=" +  sourceFilePath + " returned result=" + result);
				}
				// Forces progress to its 10000 maximum, so the ProgressRunner loop, which runs
				// until it reads 10000, also ends when the transfer failed early. Without this,
				// the join below could wait indefinitely.
				setOperationMaxProgress(op);
                if (t != null) {
                       try
                       {
                              t.join();// wait for progress runner to finish
                              }
                       catch (InterruptedException ie)
                       {
                       }
                }

				// The handle is destroyed only after the runner has finished, because the runner
				// reads progress through it.
				NavNet.destroyOperationHandle(op);
			}
						
			if(isLostConnectivityResult(result)){
				throw new NodeNotResponsiveException();
			}
			// Maps NavNet codes to semantic codes for NodeCommException: -271 gives -3, -283 gives
			// -8, and the -275 to -285 group gives -5. A result of -1 gives -4, and any unlisted
			// code gives -1.
			if (result < 0) {
				int semanticResult = -1;
				switch(result){
				case -3:
					semanticResult = -6;
					break;
				case -277:
				case -264:
					semanticResult = -2;
					break;
				case -271:
					semanticResult = -3;
					break;
				case -270:
					semanticResult = -7;
					break;
				case -269:
					semanticResult = -9;
					break;
				case -283:
					semanticResult = -8;
					break;
				case -285:
				case -284:
				case -282:
				case -278:
				case -276:
				case -275:
					semanticResult = -5;
					break;
				case -1: semanticResult = -4;
				default:
				}
				throw new NodeCommException("sendFileToDevice failure", semanticResult);
			}
		} else {
			throw new NodeNotResponsiveException();
		}
	}
	
	@Override
	public void receiveFileFromNode(
			INodeID deviceID,
			String sourceFilePath,
			String destFilePath
	) throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		int result;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);

				OpHandle op = NavNet.createOperationHandle();
				LOGGER.fine("Calling NavNet.getFile for node=" + nodeHandleToString(node)
						+ " sourceFilePath=" + sourceFilePath);

				result = NavNet.getFile(con, op, sourceFilePath, destFilePath);

				LOGGER.fine("NavNet.getFile for node=" +  nodeHandleToString(node)
						+ " sourceFilePath=" +  sourceFilePath + " returned result=" + result);
				
				NavNet.destroyOperationHandle(op);
			}
			if(isLostConnectivityResult(result)){
				throw new NodeNotResponsiveException();
			}
			if (result < 0) {
				int semanticResult = -1;
				switch(result){
				case -278:
				case -276:
				case -275:
					semanticResult = -2;
					break;
				case -277:
				case -270:
				case -264:
					semanticResult = -5;
					break;
				case -1: semanticResult = -4;
				}
				throw new NodeCommException("receiveFileFromDevice failure", semanticResult);
			}
		} else {
			throw new NodeNotResponsiveException();
		}
	}
	
	/**
	 * Asks the node to sync its pending queued items.
	 */
	public void sendPendingQueuedItemsNotification(INodeID deviceID){
		NodeHandle node = nodes.get(deviceID);
		if (node != null) {
			synchronized (node) {
				
				OpHandle op = NavNet.createOperationHandle();

				LOGGER.fine("Calling NavNet.syncForce for node " + nodeHandleToString(node));
				int result = NavNet.syncForce(node, op);
				LOGGER.fine("NavNet.syncForce for node " + nodeHandleToString(node) + " returned result=" + result);

				NavNet.destroyOperationHandle(op);
				
			}
		}
	}

	/**
	 * Drops the cached sync connection of the node, if any.
	 */
	public void releaseConnection(INodeID deviceID){
		NodeHandle node = nodes.get(deviceID);
		if (node != null) {
			synchronized (node) {
				removeSyncConnection(node);
			}
		}		
	}	
	
	@Override
	public void sendQueueEmptyNotification(INodeID deviceID) throws NodeNotResponsiveException{
		NodeHandle node = nodes.get(deviceID);
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				if (con != null) {
					OpHandle op = NavNet.createOperationHandle();
					LOGGER.fine("Calling NavNet.syncQueueEmpty for node " + nodeHandleToString(node));
					int result = NavNet.syncQueueEmpty(con, op);
					LOGGER.fine("NavNet.syncQueueEmpty for node " + nodeHandleToString(node) + " returned result=" + result);
					NavNet.destroyOperationHandle(op);
				}
			}
		}		
	}

	/**
	 * Sends the session end message to the node asynchronously.
	 */
	public void sendSessionEndMessage(INodeID deviceID) {
    	// Failures are swallowed on the sending thread, so the caller gets no report.
    	sendMessageToNodeAsync(deviceID, new byte[] {MSG_END_SESSION}, 1);
	}
	
	/**
	 * Queries the path's attributes. Success means the path exists, and -264, -282 or -276 mean it
	 * does not. Any other result, including a lost connection, throws NodeNotResponsiveException.
	 */
	public boolean doesPathExist(INodeID deviceID, String path)
			throws NodeNotResponsiveException {
		NodeHandle node = nodes.get(deviceID);
		boolean rc = false;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();
				FileAttributes fileAttrs = new FileAttributes();
				LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
						+ " path=" + path);
				
				int result = NavNet.getFileAttributes(con, op, path, fileAttrs);
				
				LOGGER.fine("NavNet.getFileAttributes for node=" +  nodeHandleToString(node)
						+ " path=" + path + " returned result=" + result);
				NavNet.destroyOperationHandle(op);
				if (result == 1) {
					rc = true;
				} else if (result == -264 || result == -282
						|| result == -276) {
					rc = false;
				} else {
					throw new NodeNotResponsiveException();
				}
			}
			
		} else {
			throw new NodeNotResponsiveException();
		}
		return rc;
	}
	
	public boolean isFile(INodeID deviceID, String path)
			throws NodeNotResponsiveException, NodeCommException {
		// Only a path that exists and is not a folder counts as a file.
		return (!isFolder(deviceID, path) && doesPathExist(deviceID, path));
	}
	
	/**
	 * Returns the directory flag from the path's attributes. A result of -264 counts as not a
	 * folder, -259 throws NodeNotResponsiveException, and any other failure throws
	 * NodeCommException.
	 */
	public boolean isFolder(INodeID deviceID, String path)
			throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		boolean rc = false;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();
				FileAttributes fileAttrs = new FileAttributes();
				LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
						+ " path=" + path);
				
				int result = NavNet.getFileAttributes(con, op, path, fileAttrs);
				
				LOGGER.fine("NavNet.getFileAttributes for node=" +  nodeHandleToString(node)
						+ " path=" + path + " returned result=" + result);
				NavNet.destroyOperationHandle(op);
				if (result == 1) {
					rc = fileAttrs.isDirectory(); 
				} else if (result == -264) {
					rc = false;
				} else if (result == -259) {
					throw new NodeNotResponsiveException();
				} else {
					throw new NodeCommException();
				}
			}
			
		} else {
			throw new NodeNotResponsiveException();
		}
		return rc;
	}
	
	/**
	 * @return 1 for a folder, 2 for a file, otherwise the failed NavNet result
	 */
	public int isFolderPath(INodeID deviceID, String path) throws NodeNotResponsiveException {
		NodeHandle node = nodes.get(deviceID);
		int result = 0;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();
				FileAttributes fileAttrs = new FileAttributes();
				LOGGER.fine("Calling NavNet.getFileAttributes for node=" + nodeHandleToString(node)
						+ " path=" + path);
				
				result = NavNet.getFileAttributes(con, op, path, fileAttrs);
				
				LOGGER.fine("NavNet.getFileAttributes for node=" +  nodeHandleToString(node)
						+ " path=" + path + " returned result=" + result);
				NavNet.destroyOperationHandle(op);
				if (result == 1) {
					result = fileAttrs.isDirectory() ? IS_FOLDER : IS_FILE; 
				}
			}
			
		} else {
			throw new NodeNotResponsiveException();
		}
		return result;		
	}
	
	/**
	 * Counts the folder levels of folderPath after removing the device root and one trailing
	 * separator, and rejects more than one level on devices whose cached major version is below 2.
	 * It needs cached node info; without it, NodeNotResponsiveException is thrown.
	 */
	public void validateFolderStructureOnNode(
			INodeID deviceID,
			String folderPath
	) throws NodeNotResponsiveException, NodeCommException,
			FolderStructureNotSupportedException {
		
		if (null == deviceID || null == folderPath) {
			throw new IllegalArgumentException();
		}
		boolean isSupported = false;
		
		INodeInfo nni = this.getNodeInfoCached(deviceID);
		if (null == nni) {
			throw new NodeNotResponsiveException();
		}
		
		int deviceMajorVersion  = nni.getVersion().getMajor();
				
		String folders = folderPath.trim();
		if(folders.startsWith(this.getRoot(deviceID))){
			folders = folders.replaceFirst(this.getRoot(deviceID), "");
		}
		
		String fileSep = getFileSeparator(deviceID);
		if(folders.endsWith(fileSep)){
			folders = folders.substring(0, folders.lastIndexOf(fileSep));
		}
		
		// For example, "/a/b/" with root "/" becomes "a/b/", then "a/b", which splits into two
		// folders. "/a" becomes "a", which has no separator and counts as one, and "/" becomes "",
		// which counts as zero. String.split treats the separator as a regular expression.
		int numberOfFolders = 0;
		if(folders.contains(fileSep)){
			String[] structure = folders.split(fileSep);
			numberOfFolders = structure.length;
		}else{
			//no separators: a single folder, if any
			if (folders.length() > 0) {
				numberOfFolders = 1;
			} 
		}
		
		// older devices support only a single folder level
		isSupported = true;
		// On a device below major version 2, zero or one level passes; several levels are
		// rejected. Newer devices accept any depth.
		if (deviceMajorVersion < IRIS_DEVICE_MAJOR_BUILD_NUMBER){
			switch (numberOfFolders) {
			case 0:
			case 1:
				isSupported = true;
				break;
			default:
				isSupported = false;
				break;
			}
		}
		
		if (!isSupported){
			throw new FolderStructureNotSupportedException();
		}
		
	}
	
	/**
	 * Validates the depth first, then creates each missing ancestor and finally the path itself;
	 * null arguments return without doing anything. Each level costs an existence check and
	 * possibly a mkDir, and each of these takes the node lock separately.
	 */
	public void mkDirs(INodeID deviceID, String path)
			throws NodeNotResponsiveException, NodeCommException {
		if (null == deviceID || null == path) {
			return;
		}
		this.validateFolderStructureOnNode(deviceID, path);
		String folders = path;
		String fileSep = getFileSeparator(deviceID);
		if(folders.endsWith(fileSep)){
			folders = folders.substring(0, folders.lastIndexOf(fileSep));
		}
		
		// Each missing folder of the path is made, parents first, one mkDir each.
		int end = folders.indexOf(fileSep, 1);
		while (end > 0) {
			String parent = folders.substring(0, end);
			if (!doesPathExist(deviceID, parent)) {
				mkDir(deviceID, parent);
			}
			end = folders.indexOf(fileSep, end + 1);
		}
		if(!doesPathExist(deviceID, folders)){
			mkDir(deviceID, folders);
		}
	}

	
	/**
	 * Every node uses "/" as its root, whatever file separator the device reports.
	 */
	public String getRoot(INodeID nodeID) {
		return "/";
	}

	public int getMaxPathLength(INodeID nodeID) {
		return MAX_PATH_LENGTH;
	}
	
	public int getFolderMaxPathLength(INodeID nodeID) {
		return FOLDER_MAX_PATH_LENGTH;
	}
	
	/**
	 * Creates one folder over the sync connection. Lost-connectivity codes throw
	 * NodeNotResponsiveException. Other negative results throw NodeCommException with -5 for the
	 * seven listed codes, -8 for -283, -4 for -1 and -1 otherwise.
	 */
	public void mkDir(INodeID deviceID, String path)
			throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();
				LOGGER.fine("Calling NavNet.mkDir for node=" + nodeHandleToString(node)
						+ " path=" + path);
				int result = NavNet.mkDir(con, op, path);
				LOGGER.fine("NavNet.mkDir for node=" +  nodeHandleToString(node)
						+ " path=" + path + " returned result=" + result);
				NavNet.destroyOperationHandle(op);				
				if (isLostConnectivityResult(result) ) {
					throw new NodeNotResponsiveException();
				} else if (result < 0) {
					int semanticResult = -1;
					switch(result)
					{
					case -285:
					case -282:
					case -279:
					case -277:
					case -276:
					case -270:
					case -264:
						semanticResult = -5;
						break;

					case -283:
						semanticResult = -8;
						break;
						
					case -1: semanticResult = -4;
					}

					throw new NodeCommException("mkDir failure", semanticResult);
				}
			}
		} else {
			throw new NodeNotResponsiveException();
		}
	}

	/**
	 * Tries a file delete first; if that fails, it checks whether the path is a folder and, if so,
	 * removes it with rmDir. The sync connection is released after the first attempt and reopened
	 * before the checks, all under one node lock that the nested calls re-enter.
	 */
	public void deleteFileFromNode(INodeID deviceID, String filePath)
			throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		int result;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				OpHandle op = NavNet.createOperationHandle();
				LOGGER.fine("Calling NavNet.deleteFile for node=" + nodeHandleToString(node)
						+ " filePath=" + filePath);
				result = NavNet.deleteFile(con, op, filePath);
				LOGGER.fine("NavNet.deleteFile for node=" +  nodeHandleToString(node)
						+ " filePath=" + filePath + " returned result=" + result);
				
				NavNet.destroyOperationHandle(op);
				releaseConnection(deviceID);
				
				// After a failed delete, a folder is removed, or rmDir's error is thrown. A
				// non-folder path not ending in ".csv" throws with the delete result mapped. For a
				// ".csv" path, a failed isFolderPath throws with its own code mapped, while a file
				// result returns without an exception.
				if(result < 0){//Check to see if it was a folder we tried to delete
					con = getSyncConnection(node);
					int semanticResult = -1;
					int res = isFolderPath(deviceID, filePath);
					if (IS_FOLDER == res){ 
						op = NavNet.createOperationHandle();
						LOGGER.fine("Calling NavNet.rmDir for node=" + nodeHandleToString(node)
								+ " filePath=" + filePath);
						result = NavNet.rmDir(con, op, filePath);
						LOGGER.fine("NavNet.rmDir for node=" +  nodeHandleToString(node)
								+ " filePath=" + filePath + " returned result=" + result);
						NavNet.destroyOperationHandle(op);
						if (isLostConnectivityResult(result) ) {
							throw new NodeNotResponsiveException();
						} else if (result < 0) {
							switch(result)
							{
							case -270:
							case -269:
							case -282:
							case -264:
							case -277:
							case -280:
								semanticResult = -5;
								break;
								
							default:
							}
							throw new NodeCommException("deleteFileFromDevice failure", semanticResult);
						}
					}
					else if (!filePath.endsWith(".csv")){
						if (isLostConnectivityResult(result) ) {
							throw new NodeNotResponsiveException();
						} else {
							switch(result)
							{		
							case -270:
							case -277:
							case -264:
								semanticResult = -5;
								break;
							default:
							}
							throw new NodeCommException("deleteFileFromDevice failure", semanticResult);
						}						
					}
					
					if (res < 0) { // If we could not even figure out if this was a file or a folder
						switch(res)
						{								
						case -282:
						case -280:
						case -277:
						case -270:
						case -269:
						case -264:
							semanticResult = -5;
							break;
						default:
						}
						throw new NodeCommException("deleteFileFromDevice failure", semanticResult);
					}
				}
			}
		} else {
			throw new NodeNotResponsiveException();
		}
	}

	/**
	 * Returns the folder's entry names in the order NavNet lists them. Returns null when the final
	 * result is -264. Throws NodeNotResponsiveException on lost connectivity and NodeCommException
	 * for other failures, except -274, which ends a normal enumeration.
	 */
	public String[] listChildren(INodeID deviceID, String folderName)
			throws NodeNotResponsiveException, NodeCommException {
		NodeHandle node = nodes.get(deviceID);
		FileAttributes fattrs = new FileAttributes();
		Vector<String> children = new Vector<String>();
		byte dirEntryName[] = new byte[1024];
		int result;
		if (node != null) {
			synchronized (node) {
				ConnectionHandle con = getSyncConnection(node);
				
				OpHandle op = NavNet.createOperationHandle();
				result = NavNet.dirEnumInit(con, op, folderName);
				// The loop stops at the first result of 0 or below. That final result decides the
				// outcome after the lock is released, and dirEnumDone runs whatever it was.
				while(result > 0) {
				
					result = NavNet.dirEnumNext(op, dirEntryName, dirEntryName.length, fattrs);
					if (result > 0) {
				 		//we need to convert dirEntryName to a string.
				 		try {
					 		// Each name is decoded as UTF-8 and cut at its first NUL. A name
					 		// without a NUL makes substring throw, and that entry is logged and
					 		// skipped, as is any decoding failure.
					 		String entryName = new String(dirEntryName, "UTF-8");
							//we need to get this as a null byte terminated string.
							entryName = entryName.substring(0, entryName.indexOf('\0'));
							children.add(entryName);
				 		} catch (Exception e) {
				 			LOGGER.severe("listChildren() could not parse dirEntryName as a UTF-8 encoded string!");
				 		}
					}
				} 
				NavNet.dirEnumDone(op);
				NavNet.destroyOperationHandle(op);
			}
			if (result == -264) {
				return null;
			} else if(isLostConnectivityResult(result)){
				throw new NodeNotResponsiveException();
			}else if (result < 0 && result != -274 /* end of enumeration */) {
				int semanticResult = -1;
				switch(result){
				case -270:
				case -264:
					semanticResult = -5;
					break;
					
				}
				throw new NodeCommException("listChildren failure", semanticResult);
			}
		} else {
			throw new NodeNotResponsiveException();
		}
		return children.toArray(new String[children.size()]);
	}

	/**
	 * Turns a hex string into bytes, two characters per byte, padding an odd-length string with a
	 * leading '0'. A digit maps by subtracting '0', and any other character by subtracting 'A' and
	 * adding 10. For example, "1A2" becomes "01A2" and yields 0x01, 0xA2.
	 */
	private static byte[] eidStringToByteArray(String eidAsString) {
		int numBytes = eidAsString.length() / 2;
		if ((eidAsString.length() % 2) == 1) {
			eidAsString = "0" + eidAsString;
			numBytes++;
		}

		byte[] eidAsBytes = new byte[numBytes];
		for (int i = 0; i < numBytes; i++) {
			char aChar = eidAsString.charAt(i*2);
			if ((aChar >= '0') && (aChar <= '9')) {
				eidAsBytes[i] = (byte) ((aChar - '0') * 16);
			} else {
				eidAsBytes[i] = (byte) ((aChar - 'A' + 10) * 16);
			}
			aChar = eidAsString.charAt(i*2+1);
			if ((aChar >= '0') && (aChar <= '9')) {
				eidAsBytes[i] |= (byte) (aChar - '0');
			} else {
				eidAsBytes[i] |= (byte) (aChar - 'A' + 10);
			}
		}

		return eidAsBytes;
	}

	/**
	 * Label for a node in log lines: the handle's hash code in hex, or "NULL".
	 */
	private String nodeHandleToString(NodeHandle node) {
		String result;
		if (node == null) {
			result = "NULL";
		} else {
			result = Integer.toHexString(node.hashCode());
		}
		return result;
	}

	/**
	 * Sets an operation's progress to 10000, the full-scale value that ProgressRunner waits for.
	 */
	private void setOperationMaxProgress(OpHandle op) {
		NavNet.setOperationProgress(op, 10000);
	}
	
	/**
	 * Reads the node's info with retries, builds its INodeID from the device code and the
	 * electronic ID bytes, and registers it. Under the nodes lock, a device that is already mapped
	 * is first reported disconnected and unmapped, so listeners see the disconnect before the
	 * connect. The mapping and cache are updated before releaseConnection, which finds the node
	 * through the map, and before fireNodeConnected. If the info cannot be read, the failure is
	 * only logged and no event fires.
	 */
	private void addNode(NodeHandle node) {
		NodeInfo nodeInfo = new NodeInfo();
		int result = stubbornGetNodeInfo(node, nodeInfo);
		
		if (result > 0) {
			byte deviceCode = (byte) nodeInfo.getDeviceCode();
			byte[] eidAsBytes = eidStringToByteArray(nodeInfo.getElectronicId());
			INodeID deviceID = new NavNetNodeID(deviceCode, eidAsBytes);
			synchronized (nodes) {
				LOGGER.info("Adding node: " + node.getCPtr() + " for deviceCode=" + deviceCode
						+ " eid=" + nodeInfo.getElectronicId());
				
				// a device that is already known is reported as disconnected first
				if (nodes.get(deviceID) != null) {
					fireNodeDisconnected(deviceID);
					nodes.remove(nodes.get(deviceID));
				}
				
				nodes.put(node, deviceID);
				deviceInfoMap.put(deviceID, new NavNetNodeInfo(nodeInfo));
				this.releaseConnection(deviceID);
				fireNodeConnected(deviceID);
			}
		} else {
			LOGGER.severe("Could not get the node info for node handle: " + nodeHandleToString(node));
		}
	}

	/**
	 * Unmaps the handle and drops its cached connection entry. The device info is removed and a
	 * disconnect is fired only when the handle was mapped.
	 */
	private void removeNode(NodeHandle node) {
		INodeID deviceID = nodes.get(node);
		nodes.remove(node);
		node2SyncConnection.remove(node);
		if (deviceID != null) {
			deviceInfoMap.remove(deviceID);
			fireNodeDisconnected(deviceID);			
		}		
	}
	
	// Dumps the node/device maps for debugging
	public String dumpDevices() {
		return nodes.dumpDevices();	
	}
	
	/**
	 * Keeps two maps in step, so lookups work from handle to device and back. put and remove hold
	 * the NodeMap monitor so that both maps change together. put does not remove an older entry
	 * for the same device; addNode removes it beforehand.
	 */
	private class NodeMap {
		final private Map<NodeHandle, INodeID> node2Device = Collections
				.synchronizedMap(new HashMap<NodeHandle, INodeID>());
		final private Map<INodeID, NodeHandle> device2Node = Collections
				.synchronizedMap(new HashMap<INodeID, NodeHandle>());

		public synchronized void put(NodeHandle nodeHandle, INodeID deviceID) {
			LOGGER.fine("Doing a Put in node2Device - Node Handle: " + nodeHandle.getCPtr() + "   Device ID: " + deviceID);
			node2Device.put(nodeHandle, deviceID);
			LOGGER.fine("Doing a Put in device2Node - Node Handle: " + nodeHandle.getCPtr() + "   Device ID: " + deviceID);
			device2Node.put(deviceID, nodeHandle);
		}

		public synchronized void remove(NodeHandle nodeHandle) {
			LOGGER.fine("remove(NodeHandle)" + nodeHandle.getCPtr());
			if (node2Device.containsKey(nodeHandle)) {
				INodeID deviceID = node2Device.get(nodeHandle);
				node2Device.remove(nodeHandle);
				device2Node.remove(deviceID);
			}
		}

		public synchronized INodeID[] getDevices() {
			return device2Node.keySet().toArray(new INodeID[device2Node.size()]);
		}

		public synchronized NodeHandle[] getNodes() {
			return node2Device.keySet().toArray(new NodeHandle[node2Device.size()]);
		}

		public synchronized INodeID get(NodeHandle nodeHandle) {
			return node2Device.get(nodeHandle);
		}

		public NodeHandle get(INodeID deviceID) {
			return device2Node.get(deviceID);
		}
		
		/**
		 * Builds a two-section text dump with one "key:value" line per entry, printing handles
		 * through getCPtr.
		 */
		public String dumpDevices() {
			String dump = "Node 2 Device\n";
			for(NodeHandle key: node2Device.keySet()) {
				dump += key.getCPtr() + ":" + node2Device.get(key) + "\n";
			}
			dump += "Device 2 Node\n";
			for(INodeID key: device2Node.keySet()) {
				dump += key + ":" + device2Node.get(key).getCPtr() + "\n";
			}
			return dump;
		}		
	}

    /**
     * Polls an operation's progress every 500 ms and reports it to the listener scaled from
     * 0..10000 to 0..100; for example, 2500 becomes 25. It ends once progress reads 10000. When
     * the listener returns false, the operation is cancelled, and sendFileToNode later forces
     * progress to 10000 so the loop ends.
     */
    private class ProgressRunner implements Runnable

    {

           private static final int INTERVAL = 500;

           private static final int MAX_PROGRESS = 100;

           private final IProgressListener listener;

           private final OpHandle op;

          

           public ProgressRunner(IProgressListener listener, OpHandle op)

           {

                  this.listener = listener;

                  this.op = op;

           }

          

           public void run()

           {

                  IntegerBox progress = new IntegerBox();

                  while (progress.getValue() < 10000)

                  {

                 		NavNet.getOperationProgress(op, progress);

                 		// Integer division: 9999 * 100 / 10000 gives 99, so 100 is reported only
                 		// at full progress.
                 		if (!listener.progressUpdate(progress.getValue() * MAX_PROGRESS / 10000, MAX_PROGRESS))

                        {

                               // listener cancelled

                               NavNet.cancelOperation(op);

                        }

                        try

                        {

                               Thread.sleep(INTERVAL);

                        }

                        catch (Exception e)

                        {

                        }

                  }

           }

    }

	public int login(INodeID nodeID, String username, String password) throws NodeNotResponsiveException, NodeCommException{
		throw new RuntimeException("This should not be called for NavnetCommProxy...");
	}
	
	public void logout(INodeID nodeID) throws NodeNotResponsiveException, NodeCommException{
		throw new RuntimeException("This should not be called for NavnetCommProxy...");
	}

	/**
	 * Stops the login service, then NavNet; later calls only log. A negative NavNet.shutdown
	 * result is logged, but the flag is still set, so shutdown is not retried.
	 */
	public synchronized void shutdown() {
		if (!shutdownCalled) {
			LOGGER.info("Stopping login service...");
			stopLoginService();
			LOGGER.info("Calling NavNet.shutdown...");

			int result;
			if ((result = NavNet.shutdown()) < 0) {
				LOGGER.severe("NavNet.shutdown failed with return code: "
						+ result);
			}
			shutdownCalled = true;

		} else {
			LOGGER.info("NavNet.shutdown was already Called");
		}
	}

	public void reportResponseChange(
			INodeID nodeID,
			String guid,
			String response,
			boolean finalResponse
	) throws NodeNotResponsiveException, NodeCommException {
			throw new RuntimeException("method not implemented yet");	
	}

	/**
	 * True only for a NavNetNodeID that the node map currently resolves to a handle.
	 */
	public boolean isConnected(INodeID deviceID) {
		boolean isConnected = false;
		
		if((null != deviceID) && (deviceID instanceof NavNetNodeID) && 
				(null != nodes.get(deviceID))) {
			isConnected = true;
		}
		return isConnected;
	}
	
	/**
	 * Opens a connection on port 16465, the port startMessageService registers on, writes length
	 * bytes of data and disconnects. An unknown node returns without error, while a failed connect
	 * or write throws NodeNotResponsiveException.
	 */
	private void sendMessageToNode(INodeID nodeID, byte[] data, int length) 
		throws NodeNotResponsiveException {
		
		if((null == nodeID) || (null == data)){
			throw new IllegalArgumentException("node and / or data can not be null...");
		}
		NodeHandle connectedNode = nodes.get(nodeID);
		if (connectedNode != null) {
			synchronized (connectedNode) {
				ConnectionHandle con = new ConnectionHandle();
				int result = NavNet.connect(connectedNode, 16465, con);
				if (result == 1) {
					result = NavNet.write(con, data, length);
					NavNet.disconnect(con);
					if (result == 1) {
						LOGGER.log(Level.INFO, "Message sent to " + nodeHandleToString(connectedNode));
					}
					else {
						LOGGER.log(Level.SEVERE, "Unable to send message to " + nodeHandleToString(connectedNode));
						throw new NodeNotResponsiveException();
					}
				}
				else {
					LOGGER.log(Level.SEVERE, "Unable to connect to Navnet Msg service" + nodeHandleToString(connectedNode));
					throw new NodeNotResponsiveException();
				}
			}
		}
	}

	/**
	 * Sends on a new thread and swallows NodeNotResponsiveException there, so the caller learns
	 * nothing about delivery. Null arguments still throw IllegalArgumentException at once, and an
	 * unknown node starts no thread.
	 */
	private void sendMessageToNodeAsync(
			final INodeID nodeID,
			final byte[] data,
			final int length
	) {
		
		if((null == nodeID) || (null == data)){
			throw new IllegalArgumentException("node and / or data can not be null...");
		}
		NodeHandle connectedNode = nodes.get(nodeID);
		if (connectedNode != null) {
			new Thread("Sending message to " + nodeID){ 
				public void run(){
					try {
						sendMessageToNode(nodeID, data, length);	
					} catch (NodeNotResponsiveException nnre) {						
					}
				}
			}.start();			
		}
	}
	
	@Override
	public void updateTransferState(
			INodeID nodeID,
			int state
	) throws NodeNotResponsiveException {
		
		// States 0, 1 and 2 select the start, stop and finished messages. Any other state leaves
		// data null and throws IllegalArgumentException before anything is sent.
		byte[] data = null;
		switch(state){
		case 0:
			data = MessageFactory.createTransferStartStateMessage().toByteArray();
			break;
		case 1:
			data = MessageFactory.createTransferStopStateMessage().toByteArray();
			break;
		case 2:
			data = MessageFactory.createTransferFinishedStateMessage().toByteArray();
			break;			
		}
		if(null == data){
		 throw new IllegalArgumentException("Invalid state value...");			
		}
		sendMessageToNodeAsync(nodeID, data, data.length);
	}	
	
	/**
	 * True when NavNet reports transport 1 for the node. Both a null ID and an unmapped ID throw
	 * IllegalArgumentException.
	 */
	public boolean isUSBConnection(NavNetNodeID deviceID){

		if(null == deviceID){
			throw new IllegalArgumentException("Invalid NavNetNodeID object");			
		}

		boolean rc = false;
		NodeHandle nodeHandle = nodes.get(deviceID);	
		if(null == nodeHandle){
			throw new IllegalArgumentException("Invalid NavNetNodeID object");			
		}
		synchronized(nodeHandle){
			rc = NavNet.getCurrentTransport(nodeHandle) == 1;	
		}
		return rc;
	}

	/**
	 * Sends a key stroke over a new connection on port 16450 in two writes: the fixed command
	 * bytes, then a 26-byte event record. The event must be an NspireVirtualKeyStroke, or the cast
	 * throws ClassCastException. A failed write disconnects, and each failure throws
	 * NodeNotResponsiveException for lost connectivity or NodeCommException with -1 otherwise.
	 */
	public void sendEventToNode(INodeID deviceID, IEvent event)
			throws NodeNotResponsiveException, NodeCommException {
		NodeHandle connectedNode = nodes.get(deviceID);
		int result = 1;
		if (null != connectedNode) {
			synchronized (connectedNode) {
				
				NspireVirtualKeyStroke key = (NspireVirtualKeyStroke)event;
				byte[] keyBytesCode = key.getKeyCode();
				if(null == keyBytesCode){
					throw new NodeCommException("Can not send null key object to device ", -1);
				}
				ConnectionHandle ch = new ConnectionHandle();
				result = NavNet.connect(connectedNode, 16450, ch);
				
				if(result != 1){
					if (isLostConnectivityResult(result) ) {
						throw new NodeNotResponsiveException();
					}else{
						throw new NodeCommException("Connectig to TE service failed ", -1);						
					}
				}
				
				result = NavNet.write(ch, NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND, 
						NspireVirtualKeyStroke.VIRTUAL_KEY_STROKE_EVENT_COMMAND.length);
				
				if(result != 1){
					NavNet.disconnect(ch);
					if (isLostConnectivityResult(result) ) {
						throw new NodeNotResponsiveException();
					}else{
						throw new NodeCommException("Sending key event command failure ", -1);						
					}
				}
								
				// The event type sits at index 4 and 0x02 at index 5; key code bytes 0, 1 and 2
				// sit at indices 6, 8 and 24, with zeros elsewhere. The key code needs at least
				// three bytes, or indexing throws ArrayIndexOutOfBoundsException.
				byte[] keyEvent = {0x00,0x00,0x00,0x00, 
						((byte)(key.getEventType() & AND_OPERAND_FF)),
						0x02,((byte)(keyBytesCode[0]&AND_OPERAND_FF)),
						0x00,((byte)(keyBytesCode[1]&AND_OPERAND_FF)),
						0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
						0x00, 0x00,0x00,0x00, ((byte)(keyBytesCode[2] & AND_OPERAND_FF)), 0x00};
				
					
					
				result = NavNet.write(ch, keyEvent, keyEvent.length);
				if(result != 1){
					NavNet.disconnect(ch);
					if (isLostConnectivityResult(result) ) {
						throw new NodeNotResponsiveException();
					}else{
						throw new NodeCommException("Sending key event failure ", -1);	
					}
				}

				try {
					// The connection stays open 250 ms after the event before it is closed; an
					// interrupt only cuts this wait short.
					Thread.sleep(250);
				} catch (InterruptedException ie) {
					
					}
					
				NavNet.disconnect(ch);	
			}
		}else{
			throw new NodeNotResponsiveException();
		}
	}
	
	/**
	 * Uses the cached device info and fetches it when absent. If the fetch fails, the exceptions
	 * are printed and the file counts as not an OS. String.matches applies each OS extension as a
	 * regular expression to the whole file extension.
	 */
	private boolean isOSFile(INodeID deviceID,String sourceFilePath){
		boolean isOS = false;
		
		INodeInfo deviceInfo = getNodeInfoCached(deviceID);
		if (deviceInfo == null) {
			try {
				deviceInfo = getNodeInfo(deviceID);
			} catch (NodeCommException e) {
				e.printStackTrace();
			} catch (NodeNotResponsiveException e) {
				e.printStackTrace();
			}
		}
		
		if(deviceInfo != null){
			String ext = FileUtils.getExtension(sourceFilePath);
			if(ext != null){
				for(String osExt:deviceInfo.getOsExtensions()){
					if(ext.matches(osExt)){
						isOS = true;
						break;
					}
				}
			}
		}
		return isOS;
	}
	/**
	 * Returns null for a device that was never queried or has been removed; never contacts the
	 * device.
	 */
	public INodeInfo getNodeInfoCached(INodeID deviceID){
		return deviceInfoMap.get(deviceID);
	}
	
	@Override
	public String getFileSeparator(INodeID deviceID){
		String fileSeparator = "/";
		
		INodeInfo deviceInfo = getNodeInfoCached(deviceID);
		if (deviceInfo == null) {
			try {
				deviceInfo = getNodeInfo(deviceID);
			} catch (NodeNotResponsiveException e) {
				e.printStackTrace();
			} catch (NodeCommException e) {
				e.printStackTrace();
			}
		}
		
		if(deviceInfo != null){
			fileSeparator = deviceInfo.getFileSeparator();
		}
		return fileSeparator;
	}
	
	/**
	 * Installs the authenticator that the sync and login callbacks consult. Only one session may
	 * be active at a time, so endClassSession must run before another start.
	 */
	public void startClassSession(IAuthenticator authenticator) {
		if(authenticator == null){
			throw new IllegalArgumentException("authenticator cannot be null");
		}
		if(this.authenticator != null){
			throw new IllegalStateException("cannot start a class while another class is already started");
		}
		this.authenticator = authenticator;
	}
	
	public void endClassSession() {
		if(authenticator != null){		
			authenticator = null;
		}
	}

	/**
	 * Quick poll messages read by the message service have a 4-byte header whose byte 1 holds the
	 * state, then a 32-character GUID, then the UTF-8 response from offset 36. A state equal to
	 * WORKING fires a response change, and any other state fires a submit.
	 */
	private final int QUICK_POLL_CMD = 0x36;
	private final int GUID_LENGTH = 32;
	private final int HEADER_LENGTH = 4;
	private final int RESPONSE_OFFSET = GUID_LENGTH + HEADER_LENGTH; // 4 byte header, 32 byte guid
	private final byte WORKING = 0x0;
	
	/**
	 * Registers a handler on port 16465 for messages sent by devices. Each handler call identifies
	 * the sending device, reads one message into a 2048-byte buffer, dispatches on its first byte
	 * and disconnects at the end. The startService result is only logged.
	 */
	public void startMessageService(){

		Context context = new Context();

				
		int retval = NavNet.startService(16465, context, new ServiceCallbackListener() {
			    
				public void serviceCallback(ConnectionHandle connectionHandle, Context context) {
			    	LOGGER.fine("message service handler called");

					byte[] data = new byte[MESSAGE_LENGTH];
					IntegerBox length = new IntegerBox(MESSAGE_LENGTH);
					NodeHandle nodeHandle = new NodeHandle();
					int result = NavNet.getNodeHandle(connectionHandle, nodeHandle);
					if(result == 1){
						INodeID deviceID = nodes.get(nodeHandle);
						if(deviceID != null){
							int readResult = NavNet.read(connectionHandle, 0, data, length);
							int lengthResult = length.getValue();
							// A failed read, or a message of 2 bytes or fewer, is only logged.
							if (readResult == 1 && lengthResult > 2) {
								int command = data[0];
								if (LOGGER.isLoggable(Level.FINE))
									LOGGER.fine("COMMAND "+command);
								// Command 66 carries a binary GUID: each of bytes 1..16 becomes
								// two lowercase hex digits, for example 0x0A gives "0a", making a
								// 32-character GUID. The response is the UTF-8 text from byte 17
								// up to the read length.
								if(command==66){
									// 1 byte command, 16 byte binary guid, then the response
									try{
										String response = new String(data, 17, length.getValue()-17, "UTF-8");
										StringBuffer guidBuffer = new StringBuffer(GUID_LENGTH);
										for(int i = 1; i < 17; i++) {
											String s= Integer.toHexString(data[i] & AND_OPERAND_FF);
											if (s.length() < 2) {
												guidBuffer.append('0');
											}
											guidBuffer.append(s);
										}
										NavNetCommProxy.this.fireResponseChange(deviceID,guidBuffer.toString(),response);
									}catch(UnsupportedEncodingException e){
										e.printStackTrace();
									}
								}
								
									
								else if (command==QUICK_POLL_CMD){
									
										try{
											if (length.getValue()>=GUID_LENGTH){
											final String response = new String(data, RESPONSE_OFFSET, length.getValue()-RESPONSE_OFFSET,"UTF-8");
									 		StringBuffer guidBuffer = new StringBuffer(GUID_LENGTH);
									 		// The GUID bytes are taken one by one as characters,
									 		// unlike the hex conversion for command 66.
									 		for(int i = HEADER_LENGTH; i < RESPONSE_OFFSET; i++){
									 			guidBuffer.append((char)data[i]);
									 		}
									 		final String guid = guidBuffer.toString();							
											if (data[1]==WORKING)
												NavNetCommProxy.this.fireResponseChange(deviceID, guid, response);
											else
												NavNetCommProxy.this.fireResponseSubmit(deviceID, guid, response);
											}

									 	}catch(Exception e){
									 		LOGGER.log(Level.SEVERE, "Error parsing quick poll message",e);
									 	}
								}
								else { 
									LOGGER.info("unknown command value=" + command);
								}
							} else {
								LOGGER.info("read failed result="+readResult);
							}
						} else {
							// For an unknown node, the known handles are logged so the two can be
							// compared.
							LOGGER.info("DeviceID was null for nodeHandle=" + nodeHandle.getCPtr());
							LOGGER.info("Known nodes:");
							for(NodeHandle nh : nodes.getNodes()){
								LOGGER.info("  node:" + nh.getCPtr());
							}
						}
					}else{
						LOGGER.info("get node handle failed result="+result);
					}
					NavNet.disconnect(connectionHandle);
                }});

		LOGGER.info("startService(MESSAGE_SERVICE) returned: "+retval);
	}
	
	private class NavNetLoginCallbackListener implements LoginCallbackListener{
		/**
		 * Answers a device login from the current authenticator. A node that is not yet mapped is
		 * added first, because node notifications are handled on separate threads and the add may
		 * still be pending. With a null password, the session handle the device sent is checked
		 * with validateSession; otherwise the credentials are authenticated and login issues a new
		 * handle.
		 */
		public int loginCallback(NodeHandle nodeHandle, String username, String password, IntegerBox sessionHandle, IntegerBox userType, IntegerBox actions) {
			LOGGER.fine("loginCallback- nodeHandle:" + nodeHandle.getCPtr() + "  username:" + username);
			int loginResult;
			INodeID deviceID = nodes.get(nodeHandle);
			if(deviceID == null){
				LOGGER.warning("loginCallback- Someone stole my Node Notification.  Adding node=" + nodeHandle.getCPtr());
				addNode(nodeHandle);
				deviceID = nodes.get(nodeHandle);
			}
			// Read once into a local, so an endClassSession that clears the field during this call
			// does not affect this login.
			IAuthenticator auth =  authenticator;
			if(auth != null){
				int handle = 0x0;
				if(password == null){
					boolean isValidSession = auth.validateSession(username, sessionHandle.getValue(), deviceID);
					LOGGER.fine("loginCallback-  isValidSession?: " + isValidSession);
					if(isValidSession){
						handle = sessionHandle.getValue();
					}
				}else{
					boolean authenticated = auth.authenticate(username, password);
					if(authenticated){
						handle = auth.login(username, deviceID);
					}
				}

				// Only a positive handle counts as success. It is written back with the user type
				// and zero actions, and 1 is returned; otherwise the answer is -272. With no
				// authenticator the answer is -5, the same codes the sync callback uses.
				if(handle > 0x0){
					sessionHandle.setValue(handle);
					userType.setValue(auth.isTeacher(username)?USERTYPE_TEACHER:USERTYPE_STUDENT);
					actions.setValue(0);
					loginResult = 1;
				}else{
					loginResult = -272;
				}
			}else{
				loginResult = -5;
			}
			return loginResult;
		}
	}

	@Override
	public byte[] getSupportedNodesTypeCodes() {
		return SUPPORTED_NODES_TYPE;
	}	
	
	/**
	 * One-byte commands sent over the message connection by the quick poll, monitoring and
	 * pause/resume methods.
	 */
	private static byte NAV_POLL_START = 0x35;
	private static byte NAV_POLL_STOP = 0x34;
	private static byte NAV_MONITOR_START = 0x50;
	private static byte NAV_MONITOR_STOP = 0x51;
	private static byte NAV_PAUSE = 0x37;
	private static byte NAV_RESUME = 0x39;

	@Override
	public void startQuickPoll(INodeID node, boolean resubmit, boolean allowDocAccess, int qpid) throws NodeNotResponsiveException {
		byte ret[] = new byte[9];
		int i = 0;
		ret[i++] = NAV_POLL_START;
		ret[i++] = (byte)(allowDocAccess?1:0);
		ret[i++] = (byte)(resubmit?1:0);
		ret[i++] = 4;	/* QPID length. */
		ret[i++] = (byte)qpid;
		ret[i++] = (byte)(qpid >> 8);
		ret[i++] = (byte)(qpid >> 16);
		ret[i++] = (byte)(qpid >> 24);
		ret[i++] = 0;	/* Query length. */
		
		sendMessageToNode(node, ret, ret.length);
	}

	@Override
	public void stopQuickPoll(INodeID node) throws NodeNotResponsiveException {
		sendMessageToNode(node, new byte[] {NAV_POLL_STOP}, 1);
	}

	@Override
	public void startMonitoring(INodeID node) throws NodeNotResponsiveException {
		sendMessageToNode(node, new byte[] {NAV_MONITOR_START}, 1);
	}

	@Override
	public void stopMonitoring(INodeID node) throws NodeNotResponsiveException {
		sendMessageToNode(node, new byte[] {NAV_MONITOR_STOP}, 1);
	}
	
	@Override
	public void pauseNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException {
		// Pause and resume are sent asynchronously, so delivery failures are not reported to the
		// caller, unlike the quick poll and monitoring commands.
		sendMessageToNodeAsync(node, new byte[] { NAV_PAUSE }, 1);
	}

	@Override
	public void resumeNodes(INodeID node) throws NodeCommException, NodeNotResponsiveException {
		sendMessageToNodeAsync(node, new byte[] { NAV_RESUME }, 1);
	}

	@Override
	public Image getScreen(INodeID deviceID, boolean wholeScreen) throws NodeNotResponsiveException {
	OpHandle opHandle = null;	
	if (getNodeInfoCached(deviceID) == null) {
		throw new NodeNotResponsiveException();
	}
	NodeInfo nInfo = ((NavNetNodeInfo)getNodeInfoCached(deviceID)).getNodeInfo();
	IntegerBox byteLength = new IntegerBox();
	Rectangle rect = new Rectangle(); 
	
	int width = nInfo.getScreen().getWidth();
	int height = nInfo.getScreen().getHeight();
	int bitsPerPixel = nInfo.getScreen().getBitsPerPixel();
			
	// The buffer size is width * height * bitsPerPixel / 8; for example, 320 * 240 * 16 / 8 gives
	// 153600 bytes.
	byte[] imgArr = new byte[width * height * bitsPerPixel / BITS_PER_BYTES];		
	BufferedImage image = null;
	byteLength.setValue(width * height * bitsPerPixel / BITS_PER_BYTES);
	
	opHandle = NavNet.createOperationHandle();
	NodeHandle node = nodes.get(deviceID);
	synchronized(node){
		int response = NavNet.getNodeScreen((NodeHandle)deviceID.getHandle(), opHandle, imgArr, byteLength, rect);
		NavNet.destroyOperationHandle(opHandle);
		if(response <= 0){
			throw new NodeNotResponsiveException();
		}
	}
	if(null != imgArr){
		if(!isColorNode(deviceID)){
			image = new  BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);			
            DataBuffer dataBuffer = image.getRaster().getDataBuffer();         
            int j = 0;            
            // Each byte yields two gray pixels, high nibble first, each kept in the upper four
            // bits: 0x3C gives 0x30 and 0xC0.
            for(int i = 0; i < imgArr.length;i++) {
            	dataBuffer.setElem(j++, imgArr[i] & 0xF0);
            	dataBuffer.setElem(j++, (imgArr[i] << NIBBLE_SIZE) & 0xF0);              	
            }
		}else{
			image = new  BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);				            
            DataBuffer dataBuffer = image.getRaster().getDataBuffer();            
            // Each pixel takes two bytes, low byte first: 0x1F followed by 0xF8 gives 0xF81F.
            for(int i = 0; i < imgArr.length;i += 2) {
            	dataBuffer.setElem(i/2, (imgArr[i]& AND_OPERAND_FF) | ((imgArr[i+1] & AND_OPERAND_FF)) << BITS_PER_BYTES);              	
            }            
		}	            		
	}
	return image;
}

	@Override
	public void deleteAllFilesFromNode(INodeID deviceID) throws NodeNotResponsiveException, NodeCommException {
		// Deletes everything except "/Developer Unit"; the overload that takes the exempt list
		// does the work.
		List <String> exempt = new LinkedList<String>();

		exempt.add(getRoot(deviceID) + DEVELOPER_UNIT_FOLDER);
		
		deleteAllFilesFromNode(deviceID, exempt);
	}

	@Override
	public void identifyNode(INodeID nodeID, boolean state) throws NodeNotResponsiveException, NodeCommException {
		// Starts from the blink-off message and replaces it with blink-on when state is true.
		byte[] data = MessageFactory.createBlinkOFFMessage().toByteArray();
		if(state){
			data = MessageFactory.createBlinkONMessage().toByteArray();

		}
		sendMessage2Node(nodeID, data);
	}

	/**
	 * Throws NodeNotResponsiveException at once for an unknown node. Otherwise it connects, writes
	 * and disconnects on a new thread, where failures are only logged.
	 */
	private void sendMessage2Node(
			final INodeID nodeID,
			final byte [] msg
	) throws NodeNotResponsiveException {
		if((null == nodeID) || (null == msg)){
			throw new IllegalArgumentException("node or msg cannot be null...");
		}
		final NodeHandle connectedNode = nodes.get(nodeID);
		if (null == connectedNode) {
			throw new NodeNotResponsiveException();
		}

		new Thread("Sending message to " + nodeID){ 
 			public void run(){
 				synchronized (connectedNode) {
					ConnectionHandle ch = new ConnectionHandle();
					int result = NavNet.connect(connectedNode, 16465, ch);
					if (result == 1) {
						result = NavNet.write(ch, msg, msg.length);
						NavNet.disconnect(ch);
						if (result == 1) {
							LOGGER.log(Level.FINE, "Message sent to " + nodeHandleToString(connectedNode));
						}else {
							LOGGER.log(Level.SEVERE, "Unable to send message to " + nodeHandleToString(connectedNode));
						}
					} else {
						LOGGER.log(Level.SEVERE, "Unable to connect to Navnet Msg service");
					}
				}
 			}
 		}.start();			
	}
	
	/**
	 * Subset of SUPPORTED_NODES_TYPE whose screens getScreen decodes as 565 color.
	 */
	private static byte[] COLOR_TYPES = { 0x0f, 0x1f, 0x10, 0x20 };

	/**
	 * Compares the node type code with each color type; a null ID throws IllegalArgumentException.
	 */
	public static boolean isColorNode(INodeID deviceID) {
		boolean isColorNode = false;
		if (deviceID == null) {
			throw new IllegalArgumentException();
		}
		for (byte colorType : COLOR_TYPES) {
			if (deviceID.getNodeTypeCode() == colorType) {
				isColorNode = true;
				break;
			}
		}
		return isColorNode;
	}
}
