/*
 * Loads the site configuration XML, preferring a fresh download and falling back to the copy saved
 * in the app's files directory. It then turns every site element into a SiteConfigs.Site with
 * code, name, file type, referer, bit-rate level and match rules. instance repeats the download
 * and parsing on each call and returns null when load yields no document.
 */
package com.allavel.common;

import android.app.Application;

import com.allavel.docapp.InterfaceConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 系统配置(SITECONFIGURL): 站点及其地址规则, 视频服务入口. 取得的配置保存在程序的文件中,
 * 网络不通时使用保存的配置.
 */
public class SystemConfigs {

	private static final String TAG = "SystemConfigs";
	private static final String SAVED_FILE = "SystemConfigs.xml";

	private SiteConfigs siteConfigs;

	/**
	 * 配置; 网络不通且没有保存的配置时为 null
	 */
	public static SystemConfigs instance(Application app) {
		Document document = load(app);
		if (document == null) {
			return null;
		}
		SystemConfigs systemConfigs = new SystemConfigs();
		systemConfigs.siteConfigs = new SiteConfigs();
		ArrayList<SiteConfigs.Site> sites = new ArrayList<SiteConfigs.Site>();
		NodeList siteNodes = document.getElementsByTagName("site");
		for (int i = 0; i < siteNodes.getLength(); i++) {
			Element siteNode = (Element) siteNodes.item(i);
			// Site is an inner class of SiteConfigs, so each one must be created through the
			// owning SiteConfigs instance.
			SiteConfigs.Site site = systemConfigs.siteConfigs.new Site();
			site.setCode(text(siteNode, "code"));
			site.setName(text(siteNode, "name"));
			site.setFileType(text(siteNode, "filetype"));
			site.setReferer(ConvertUtil.NVL(text(siteNode, "referer"), 0));
			site.setBitratelevel(ConvertUtil.NVL(text(siteNode, "bitratelevel"), 0));
			NodeList rules = siteNode.getElementsByTagName("match");
			for (int j = 0; j < rules.getLength(); j++) {
				// getElementsByTagName searches all descendants, so match elements at any depth
				// inside this site count, each trimmed.
				site.getUrlRules().add(rules.item(j).getTextContent().trim());
			}
			sites.add(site);
		}
		systemConfigs.siteConfigs.setSiteConfigs(sites);
		return systemConfigs;
	}

	public SiteConfigs getSiteConfigs() {
		return siteConfigs;
	}

	static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// Returns the trimmed text of the first descendant with that tag, or null when there is
		// none, e.g. a site without a referer element.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/**
	 * 取得配置并保存; 网络不通时读保存的配置
	 */
	static Document load(Application app) {
		File saved = new File(app.getFilesDir(), SAVED_FILE);
		try {
			String xml = StringUtil.getStringFromURL(InterfaceConstants.SITECONFIGURL);
			// The download is parsed before it is saved, so text that is not valid XML never
			// overwrites the saved copy. A failure while saving also drops to the fallback below,
			// even after a good parse.
			Document document = parse(xml.getBytes("UTF-8"));
			FileOutputStream out = new FileOutputStream(saved);
			out.write(xml.getBytes("UTF-8"));
			out.close();
			return document;
		} catch (Exception e) {
			Log.v(TAG, "load " + InterfaceConstants.SITECONFIGURL + " failed: " + e);
		}
		if (!saved.exists()) {
			return null;
		}
		try {
			// The whole file is read into one array sized from its length.
			byte[] data = new byte[(int) saved.length()];
			FileInputStream in = new FileInputStream(saved);
			try {
				in.read(data);
			} finally {
				in.close();
			}
			return parse(data);
		} catch (Exception e) {
			Log.v(TAG, "read " + saved + " failed: " + e);
			return null;
		}
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}
