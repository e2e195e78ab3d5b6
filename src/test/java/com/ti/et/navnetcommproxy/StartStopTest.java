package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.eps.navnet.NavNet;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartStopTest {

	@Test
	void J01_startAndStop(@TempDir Path logDir) {
		// The nanoTime suffix keeps this run's temp folder names apart from others, so the deletes
		// below succeed only for entries this init created.
		String prefix = "StartStop" + System.nanoTime();
		NavNetCommProxy proxy = NavNetCommProxy.init(logDir.toFile(), prefix, 4);
		assertSame(proxy, NavNetCommProxy.getInstance());
		String logFile = new File(logDir.toFile(), "navnetlog.csv").getAbsolutePath();
		assertEquals("-c 0 -d 4 -l \"" + logFile + "\"", NavNet.getInitArguments());
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		assertTrue(new File(tmp, prefix + "Incomming").delete());
		assertTrue(new File(tmp, prefix + "EmptyDir").delete());
		assertThrows(IllegalStateException.class, () -> NavNetCommProxy.init(logDir.toFile(), "Again", 4));

		assertEquals(1, proxy.startLoginService());
		assertTrue(NavNet.isLoginServiceStarted());
		proxy.shutdown();
		// This second call must not reach NavNet.shutdown again, which the count of 1 checks.
		proxy.shutdown();
		assertFalse(NavNet.isLoginServiceStarted());
		assertEquals(1, NavNet.getShutdownCount());
	}
}
