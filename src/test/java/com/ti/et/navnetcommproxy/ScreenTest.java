/*
 * These tests check how getScreen turns the handheld's raw screen bytes into a BufferedImage, for
 * a 16-bit colour screen and a 4-bit gray one. They also check that capturing leaves the count of
 * open NavNet operation handles unchanged.
 */
package com.ti.et.navnetcommproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ti.eps.navnet.NavNet;
import com.ti.eps.navnet.NodeInfo;
import com.ti.eps.navnet.ScreenInfo;
import com.ti.et.education.commproxy.exceptions.NodeNotResponsiveException;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class ScreenTest extends ProxyTestSupport {

	@Test
	void J12_captureAColourScreen() throws Exception {
		Played played = play(description(0x0f, 3));
		// The pixels are read little-endian: 1F F8 becomes 0xF81F and 34 12 becomes 0x1234. Pixels
		// beyond the given bytes are 0.
		played.handheld().setScreen(new byte[] { 0x1F, (byte) 0xF8, 0x34, 0x12 });
		int openOperations = NavNet.getOpenOperationHandles();
		BufferedImage image = (BufferedImage) proxy.getScreen(played.id(), true);
		assertEquals(openOperations, NavNet.getOpenOperationHandles());
		assertEquals(BufferedImage.TYPE_USHORT_565_RGB, image.getType());
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		DataBuffer pixels = image.getRaster().getDataBuffer();
		assertEquals(0xF81F, pixels.getElem(0));
		assertEquals(0x1234, pixels.getElem(1));
		assertEquals(0, pixels.getElem(2));
		assertThrows(NodeNotResponsiveException.class,
				() -> proxy.getScreen(new NavNetNodeID((byte) 0x0f, new byte[] { 9, 9 }), true));
	}

	@Test
	void aGrayScreenHasTwoPixelsAByte() throws Exception {
		NodeInfo description = description(0x0e, 3);
		description.setScreen(new ScreenInfo(320, 240, 4));
		Played played = play(description);
		// The single byte 0xA5 holds two pixels, high nibble first.
		played.handheld().setScreen(new byte[] { (byte) 0xA5 });
		BufferedImage image = (BufferedImage) proxy.getScreen(played.id(), true);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, image.getType());
		DataBuffer pixels = image.getRaster().getDataBuffer();
		// Each 4-bit value is shifted up four bits: 0xA gives 0xA0 and 0x5 gives 0x50. The image
		// still has one element per pixel, 320 × 240.
		assertEquals(0xA0, pixels.getElem(0));
		assertEquals(0x50, pixels.getElem(1));
		assertEquals(320 * 240, pixels.getSize());
	}
}
