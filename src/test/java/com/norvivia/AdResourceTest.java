/*
 * Runs ad descriptions through a pull parser, handing each start tag to AdResource.parseElement,
 * then checks which creative is chosen and what its cache file is named. Images are given as a
 * base URL plus three sizes around the screen's short side. A video element, when present, wins
 * over the images.
 */
package com.norvivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.util.Xml;

@RunWith(RobolectricTestRunner.class)
public class AdResourceTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private AdResource parse(String xml) throws Exception {
		AdResource resource = new AdResource();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// parseElement gets the parser at the start tag, so it reads the attributes of
				// that element only.
				resource.parseElement(context, parser, parser.getName());
			}
		}
		return resource;
	}

	private String images() {
		// Widths are twice, equal to and half the short side; for a short side of 320 that is 640,
		// 320 and 160. The expected pick is the one equal to the screen width.
		int sw = DeviceInfo.getInstance().getShortSide(context);
		return "<img dld_base=\"http://download.example/ad/\" duration=\"5\">"
				+ "<i width=\"" + sw * 2 + "\" height=\"100\" value=\"big.png\"/>"
				+ "<i width=\"" + sw + "\" height=\"50\" value=\"fit.png\"/>"
				+ "<i width=\"" + sw / 2 + "\" height=\"25\" value=\"small.png\"/></img>";
	}

	@Test
	public void choosesTheImageFittingTheScreenWidthAndNamesItsCacheFile() throws Exception {
		AdResource resource = parse("<ad type=\"banner\">" + images() + "<clk url=\"http://click.example\"/></ad>");
		assertEquals(3, resource.items.size());
		assertEquals("5", resource.selectBestItem().duration);
		// The download URL is dld_base followed by the chosen item's value.
		String url = "http://download.example/ad/fit.png";
		assertEquals(url, resource.getUrl());
		String md5 = DeviceInfo.toHex(MessageDigest.getInstance("MD5").digest(url.getBytes()));
		// The cache name is the hex MD5 of the URL's bytes, keeping the image's extension.
		assertEquals(md5 + ".png", resource.getFileName());
		assertEquals("http://click.example", resource.clickInfo.attributes.get("url"));
		// needLogo is true when no need-logo element is given; value 0 turns it off.
		assertTrue(resource.needLogo);
		assertFalse(parse("<ad type=\"banner\"><need-logo value=\"0\"/>" + images() + "</ad>").needLogo);
	}

	@Test
	public void aVideoTakesPrecedenceOverImages() throws Exception {
		AdResource resource = parse("<ad type=\"full\">" + images() + "<video url=\"http://download.example/ad/v.mp4\"/></ad>");
		assertEquals("http://download.example/ad/v.mp4", resource.getUrl());
		// The video's file name is the last path segment of its URL, and the cache name keeps the
		// .mp4 extension.
		assertEquals("v.mp4", resource.videoInfo.fileName);
		assertTrue(resource.getFileName().endsWith(".mp4"));
	}
}
