package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.navnet.Handheld;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.ScreenInfo;
import com.ti.eps.navnet.Version;
import com.ti.et.education.commproxy.ICommProxyListener;
import com.ti.et.education.commproxy.INodeID;
import com.ti.et.education.commproxy.events.NodeRequestEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * One proxy for the test class, started as a caller starts it, with a listener that records
 * every event; each test plays its own handhelds.
 */
abstract class ProxyTestSupport {

	/**
	 * One listener callback. detail holds the request event or the GUID, and response holds the
	 * poll answer.
	 */
	record Event(String kind, INodeID node, Object detail, String response) {
	}

	record Played(Handheld handheld, File storage, INodeID id) {
	}

	/**
	 * The listener thread writes here while tests stream the list. It is never cleared, so every
	 * query filters by node.
	 */
	static final List<Event> EVENTS = new CopyOnWriteArrayList<Event>();
	static final int MESSAGE_PORT = 16465;
	/**
	 * Gives each described handheld its own electronic ID, so play can tell its connected event
	 * from those of earlier handhelds.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	static NavNetCommProxy proxy;

	@TempDir
	static Path temp;

	@BeforeAll
	static synchronized void startProxy() {
		// @BeforeAll runs for every test class, but all of them share this one static proxy, so it
		// is set up only once.
		if (proxy != null) {
			return;
		}
		proxy = NavNetCommProxy.init(temp.toFile(), "NavNetTest", -1);
		proxy.addListener(new ICommProxyListener() {
			public void nodeConnected(INodeID nodeID) {
				EVENTS.add(new Event("connected", nodeID, null, null));
			}

			public void nodeDisconnected(INodeID nodeID) {
				EVENTS.add(new Event("disconnected", nodeID, null, null));
			}

			public void nodeRequest(NodeRequestEvent event) {
				EVENTS.add(new Event("request", event.getNodeID(), event, null));
			}

			public void responseChange(INodeID nodeID, String guid, String response) {
				EVENTS.add(new Event("change", nodeID, guid, response));
			}

			public void responseSubmit(INodeID nodeID, String guid, String response) {
				EVENTS.add(new Event("submit", nodeID, guid, response));
			}
		});
		proxy.startLoginService();
		proxy.startSyncService();
		proxy.startMessageService();
	}

	/**
	 * A handheld of its own electronic ID, with a 320x240 16-bit screen.
	 */
	static NodeInfo description(int deviceCode, int majorVersion) {
		NodeInfo info = new NodeInfo();
		int n = NEXT_ID.getAndIncrement();
		info.setName("Handheld " + n);
		// n = 1 gives "0C00000000000001": "0C" plus 14 hex digits, 16 in all.
		info.setElectronicId(String.format("0C%014X", n));
		info.setDeviceCode(deviceCode);
		info.setVersion(new Version(majorVersion, 1, 7));
		info.setOsExtensions(".tco;.tcc");
		info.setScreen(new ScreenInfo(320, 240, 16));
		return info;
	}

	/**
	 * Attaches a handheld so described and waits until the proxy reports it connected.
	 */
	static Played play(NodeInfo info) throws Exception {
		File storage = Files.createTempDirectory(temp, "handheld").toFile();
		Handheld handheld = new Handheld(info, storage);
		handheld.attach();
		// The info may not be cached yet when the event arrives, and events of earlier handhelds
		// remain, so the match is on the cached electronic ID.
		INodeID id = await(() -> EVENTS.stream()
				.filter(e -> e.kind().equals("connected") && proxy.getNodeInfoCached(e.node()) != null
						&& info.getElectronicId().equals(proxy.getNodeInfoCached(e.node()).getElectronicId()))
				.map(Event::node).findFirst().orElse(null));
		return new Played(handheld, storage, id);
	}

	static List<String> kinds(INodeID node) {
		return EVENTS.stream().filter(e -> e.node().equals(node)).map(Event::kind).collect(Collectors.toList());
	}

	/**
	 * Waits until the handheld got n writes on the port, and gives the n-th.
	 */
	static byte[] write(Played played, int port, int n) {
		return await(() -> {
			List<byte[]> writes = played.handheld().getWrites(port);
			return writes.size() >= n ? writes.get(n - 1) : null;
		});
	}

	/**
	 * Polls until the probe gives a value other than null or false, for 15 seconds at most.
	 */
	static <T> T await(Supplier<T> probe) {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		for (;;) {
			T value = probe.get();
			// Boolean.FALSE counts as not ready, so a probe can return a plain condition.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// Fails the test through an assertion once 15 seconds have passed, instead of waiting
			// forever.
			assertTrue(System.nanoTime() < deadline, "timed out waiting");
			LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(10));
		}
	}
}
