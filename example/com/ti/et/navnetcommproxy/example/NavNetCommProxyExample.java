/*
 * Example: the caller's part of using NavNetCommProxy, with one handheld played by the NavNet
 * stand-in of stubs/.
 */
package com.ti.et.navnetcommproxy.example;

import com.ti.eps.navnet.Handheld;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.ScreenInfo;
import com.ti.eps.navnet.Version;
import com.ti.et.education.commproxy.ICommProxyListener;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.INodeInfo;
import com.ti.et.education.commproxy.events.NodeRequestEvent;
import com.ti.et.navnetcommproxy.NavNetCommProxy;

import java.awt.image.RenderedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Starts the proxy, attaches one colour handheld, sends it the file given on the command line,
 * lists its folder, fetches the file back, saves its screen as a PNG and detaches it.
 */
public class NavNetCommProxyExample {

	public static void main(String[] args) throws Exception {
		// The program needs exactly one argument naming a readable regular file. Anything else
		// prints the usage line and exits with status 1 before a proxy exists.
		if (args.length != 1 || !new File(args[0]).isFile() || !new File(args[0]).canRead()) {
			System.out.println("usage: java -cp target/classes " + NavNetCommProxyExample.class.getName() + " FILE");
			System.exit(1);
		}
		// The absolute form makes both the host path passed to sendFileToNode and the file name
		// used on the handheld independent of the working directory.
		File file = new File(args[0]).getAbsoluteFile();
		// A fresh temporary directory holds the proxy's working files, the handheld's storage, the
		// fetched copy and the screenshot, so nothing from an earlier run is mixed in.
		File work = Files.createTempDirectory("navnet-example").toFile();

		// The proxy is created and the listener added before the handheld attaches further down.
		// Its connect event therefore reaches the queue that main waits on.
		NavNetCommProxy proxy = NavNetCommProxy.init(work, "NavNetExample", -1);
		// The listener callbacks hand node IDs to main through these thread-safe queues. Main can
		// then block on them with a timeout instead of sharing plain fields.
		BlockingQueue<INodeID> connected = new LinkedBlockingQueue<INodeID>();
		BlockingQueue<INodeID> disconnected = new LinkedBlockingQueue<INodeID>();
		proxy.addListener(new ICommProxyListener() {
			public void nodeConnected(INodeID nodeID) {
				System.out.println("event: node connected " + nodeID.getIDDisplayString());
				connected.add(nodeID);
			}

			public void nodeDisconnected(INodeID nodeID) {
				System.out.println("event: node disconnected " + nodeID.getIDDisplayString());
				disconnected.add(nodeID);
			}

			public void nodeRequest(NodeRequestEvent event) {
				System.out.println("event: " + event.getClass().getSimpleName() + " from " + event.getNodeID().getIDDisplayString());
			}

			public void responseChange(INodeID nodeID, String guid, String response) {
				System.out.println("event: response change " + guid + " " + response);
			}

			public void responseSubmit(INodeID nodeID, String guid, String response) {
				System.out.println("event: response submit " + guid + " " + response);
			}
		});
		// The login and sync start calls return a value that is only printed here. The message
		// service call's result is not looked at.
		System.out.println("login service: " + proxy.startLoginService());
		System.out.println("sync service: " + proxy.startSyncService());
		proxy.startMessageService();

		// Device code 0x0f with a 320x240 16-bit screen is the colour kind that the tests check
		// with isColorNode and capture as a 565 RGB image.
		NodeInfo description = new NodeInfo();
		description.setName("Classroom handheld 7");
		description.setSerialNumber("1234567890AB");
		description.setElectronicId("0C1A2B3C4D5E6F70");
		description.setDeviceCode(0x0f);
		description.setVersion(new Version(4, 5, 1205));
		description.setFileExtensions(".tns;.tnsp");
		description.setOsExtensions(".tco;.tcc");
		description.setScreen(new ScreenInfo(320, 240, 16));
		File storage = new File(work, "handheld");
		// The mkdir result is ignored because "handheld" is new inside a freshly made directory.
		storage.mkdir();
		Handheld handheld = new Handheld(description, storage);
		handheld.attach();
		// This waits up to 30 seconds for the connect event, and poll gives null if none came.
		INodeID node = connected.poll(30, TimeUnit.SECONDS);

		INodeInfo info = proxy.getNodeInfo(node);
		System.out.println("name: " + info.getName());
		System.out.println("electronic ID: " + info.getElectronicId());
		System.out.println("display string: " + node.getIDDisplayString());
		System.out.println("version: " + info.getVersion());
		System.out.println("CAS: " + info.isCAS());

		// The root is joined to the name without a separator, which works because the root ends in
		// one: the tests see "/", giving "/Example".
		String folder = proxy.getRoot(node) + "Example";
		proxy.mkDirs(node, folder);
		System.out.println("folder made: " + folder + " exists=" + proxy.doesPathExist(node, folder));
		// The path is built with the node's own separator. For a host file notes.tns this gives
		// "/Example/notes.tns".
		String nodeFile = folder + proxy.getFileSeparator(node) + file.getName();
		// The callback receives done, printed as a percentage, and total, and it answers true
		// every time. The transfer tests see done reach 100 on the last call.
		proxy.sendFileToNode(node, file.getPath(), nodeFile, (done, total) -> {
			System.out.println("progress: " + done + "%");
			return true;
		});
		System.out.println("children of " + folder + ": " + Arrays.toString(proxy.listChildren(node, folder)));
		File fetched = new File(work, "fetched-" + file.getName());
		// The copy is written into the work directory, so fetched.length() afterwards counts the
		// bytes that came back from the handheld.
		proxy.receiveFileFromNode(node, nodeFile, fetched.getPath());
		System.out.println("fetched " + nodeFile + ": " + fetched.length() + " bytes");

		// getScreen returns an Object. For this 16-bit screen the tests get a BufferedImage of
		// type USHORT_565_RGB, which the cast and ImageIO's PNG writer accept.
		RenderedImage screen = (RenderedImage) proxy.getScreen(node, true);
		File png = new File(work, "screen.png");
		ImageIO.write(screen, "png", png);
		System.out.println("screen " + screen.getWidth() + "x" + screen.getHeight() + " saved: " + png);

		// After detaching, main waits up to 30 seconds for the disconnect event before shutting
		// the proxy down, so that event is delivered first.
		handheld.detach();
		disconnected.poll(30, TimeUnit.SECONDS);
		proxy.shutdown();
		System.out.println("shut down");
	}
}
