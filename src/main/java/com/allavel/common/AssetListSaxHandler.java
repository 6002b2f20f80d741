/*
 * Turns a search-server XML reply into VideoAssets across the SAX callbacks. startElement opens a
 * new asset at each doc and records the name attribute of a field element. characters gathers that
 * element's text, and endElement stores the trimmed text through set. A finished doc is added both
 * to the page's AssetList and to the shared VideoAssetMap.
 */
package com.allavel.common;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析搜索服务器的应答: result 的 numFound 为总数, 每个 doc 为一个视频, 其字段为子元素,
 * 以 name 属性命名. 解析出的视频同时放入 VideoAssetMap.
 */
public class AssetListSaxHandler extends DefaultHandler {

	private final AssetList assetList;
	private VideoAsset asset;
	private String field;
	private final StringBuilder text = new StringBuilder();

	public AssetListSaxHandler(Context context, AssetList assetList) {
		this.assetList = assetList;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Falls back to the qualified name when the parser gives no local name, so tags match
		// whether or not the parser is namespace-aware.
		String tag = localName == null || localName.length() == 0 ? qName : localName;
		if ("result".equals(tag)) {
			// A numFound that is absent or not a number leaves the total at 0.
			assetList.setTotalResultCount(ConvertUtil.NVL(attributes.getValue("numFound"), 0));
		} else if ("doc".equals(tag)) {
			asset = new VideoAsset();
		} else if (asset != null && attributes.getValue("name") != null) {
			field = attributes.getValue("name");
		}
		// Clearing at every start tag leaves text holding only what followed the latest start tag,
		// which is a field element's own text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may split one element's text over several calls, so the pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = localName == null || localName.length() == 0 ? qName : localName;
		if ("doc".equals(tag)) {
			assetList.add(asset);
			VideoAssetMap.instance().put(asset);
			asset = null;
		} else if (asset != null && field != null) {
			set(field, text.toString().trim());
			// Clearing the field keeps a later closing tag, such as the doc's own, from
			// overwriting the value just stored.
			field = null;
		}
	}

	/**
	 * Maps each known name to a VideoAsset field and drops unknown names. personnel1 and
	 * personnel2 go to director and actor. Numeric fields get 0 when the text is blank or
	 * unparseable, e.g. year "n/a" gives assetYear 0.
	 */
	private void set(String name, String value) {
		if ("key".equals(name)) {
			asset.assetKey = value;
		} else if ("id".equals(name)) {
			asset.assetId = ConvertUtil.NVL(value, 0L);
		} else if ("itemId".equals(name)) {
			asset.itemId = ConvertUtil.NVL(value, 0L);
		} else if ("idx".equals(name)) {
			asset.assetIdX = ConvertUtil.NVL(value, 0L);
		} else if ("assetType".equals(name)) {
			asset.assetType = value;
		} else if ("type".equals(name)) {
			asset.type = value;
		} else if ("assetName".equals(name)) {
			asset.assetName = value;
		} else if ("assetCode".equals(name)) {
			asset.assetCode = value;
		} else if ("personnel1".equals(name)) {
			asset.assetDirector = value;
		} else if ("personnel2".equals(name)) {
			asset.assetActor = value;
		} else if ("description".equals(name)) {
			asset.assetDescription = value;
		} else if ("category".equals(name)) {
			asset.category = value;
		} else if ("year".equals(name)) {
			asset.assetYear = ConvertUtil.NVL(value, 0);
		} else if ("showTime".equals(name)) {
			asset.showTime = value;
		} else if ("bigImageUrl".equals(name)) {
			asset.bigImageUrl = value;
		} else if ("smallPhotoImageUrl".equals(name)) {
			asset.smallPhotoImageUrl = value;
		}
	}
}
