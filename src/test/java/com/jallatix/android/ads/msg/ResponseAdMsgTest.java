/*
 * Builds an ad response byte by byte, in the order ResponseAdMsg.fillByStream reads it, and checks
 * each field it fills: single-byte fields, four-byte little-endian ints and strings prefixed by
 * their length. It also checks reading from a stream that returns few bytes at a time, and that a
 * wrong protocol version leaves the defaults.
 */
package com.jallatix.android.ads.msg;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseAdMsgTest {

	/**
	 * One buffer, shared by the helpers, which append to it; each test calls response once, and
	 * the chunked read reuses the same bytes.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private void intLE(int v) {
		// Low byte first; write keeps only the low 8 bits of each shift, so 0x01020304 goes out as
		// 04 03 02 01.
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private void text(String s) {
		// The prefix is the character count and that many bytes are written, which matches only
		// while every character takes one byte, as in the ASCII strings used here.
		intLE(s.length());
		out.write(s.getBytes(), 0, s.length());
	}

	private byte[] response(int version) {
		out.write(version);
		out.write(3); // status
		intLE(0x01020304); // ad id
		out.write(2); // ad type
		text("<b>ad</b>");
		out.write(1); // action
		text("http://click");
		text("chk");
		intLE(320);
		intLE(50);
		intLE(30);
		text("extra");
		intLE(7);
		intLE(8);
		intLE(16);
		intLE(17);
		text("http://logo");
		return out.toByteArray();
	}

	@Test
	public void readsEveryFieldLittleEndian() {
		ResponseAdMsg msg = new ResponseAdMsg();
		msg.fillByStream(new ByteArrayInputStream(response(AbsMessageVO.CurrentVersion)));
		assertEquals(3, msg.getStatusID());
		assertEquals(0x01020304, msg.getAdID());
		assertEquals(2, msg.getAdType());
		assertEquals("<b>ad</b>", msg.getDefaultHTML());
		assertEquals("http://click", msg.getClickHTML());
		assertEquals("chk", msg.getCheckCode());
		assertEquals(320, msg.getLandingWidth());
		assertEquals(50, msg.getLandingHeight());
		assertEquals(30, msg.getIntervalTime());
		assertEquals(7, msg.getTrackType());
		assertEquals(8, msg.getTrackTimeType());
		assertEquals(16, msg.getLogoWight());
		assertEquals(17, msg.getLogoHeight());
		assertEquals("http://logo", msg.getLogoURL());

		// the network hands the bytes over a few at a time
		ResponseAdMsg chunked = new ResponseAdMsg();
		chunked.fillByStream(new ByteArrayInputStream(out.toByteArray()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read returns at most 3 bytes, so fillByStream has to keep reading until a
				// field is complete, not take one read as a whole field.
				return super.read(b, off, Math.min(len, 3));
			}
		});
		assertEquals("<b>ad</b>", chunked.getDefaultHTML());
		assertEquals(30, chunked.getIntervalTime());
		assertEquals("http://logo", chunked.getLogoURL());
	}

	@Test
	public void otherProtocolVersionLeavesStatusZero() {
		ResponseAdMsg msg = new ResponseAdMsg();
		// The first byte is the version; any other value leaves status 0, id 0 and an empty HTML
		// string.
		msg.fillByStream(new ByteArrayInputStream(response(AbsMessageVO.CurrentVersion + 1)));
		assertEquals(0, msg.getStatusID());
		assertEquals(0, msg.getAdID());
		assertEquals("", msg.getDefaultHTML());
	}
}
