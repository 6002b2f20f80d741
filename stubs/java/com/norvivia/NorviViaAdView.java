/*
 * Stand-in for the NorviVia ad SDK's ad view: given an ad description (the ad XML that
 * AdResource.parseElement reads) it runs AdResource's parsing and caching; it keeps the
 * events it is told. It draws nothing and is not the real SDK.
 */
package com.norvivia;

import android.content.Context;
import android.util.Xml;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class NorviViaAdView extends View {

	public final ArrayList<AdView.NorviViaAdListener.NorviViaEventCode> events = new ArrayList<AdView.NorviViaAdListener.NorviViaEventCode>();

	public NorviViaAdView(Context context) {
		super(context);
	}

	/**
	 * Parses the ad description and caches its creative when it is not cached yet.
	 * @return the cache file name of the ad's creative
	 */
	public String showAd(String adXml) throws Exception {
		AdResource resource = new AdResource();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(adXml));
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				resource.parseElement(getContext(), parser, parser.getName());
			}
		}
		if (!resource.checkCache(this)) {
			InputStream in = new URL(resource.getUrl()).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				resource.data = out.toByteArray();
			} finally {
				in.close();
			}
			resource.saveToCache(this);
		}
		return resource.getFileName();
	}

	void onEvent(AdView.NorviViaAdListener.NorviViaEventCode code) {
		events.add(code);
	}
}
