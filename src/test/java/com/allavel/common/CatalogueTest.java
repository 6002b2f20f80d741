/*
 * Tests site configuration and video lookup against BackendServer: SystemConfigs and ServiceConfig
 * loading with a saved copy as fallback, ObtainVideoService play URLs and media files, and
 * SiteUrls splitting sources into play and download lists. SITECONFIGURL is static, so it is reset
 * before and after each test and a changed value cannot leak into the next test.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import backend.BackendServer;

import com.allavel.common.entity.VideoUrl;
import com.allavel.docapp.InterfaceConstants;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Read when the class loads, before any test changes it.
	 */
	private static final String configUrl = InterfaceConstants.SITECONFIGURL;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		InterfaceConstants.SITECONFIGURL = configUrl;
	}

	@After
	public void tearDown() {
		InterfaceConstants.SITECONFIGURL = configUrl;
	}

	@Test
	public void systemConfigsFallsBackToItsSavedCopy() {
		SystemConfigs configs = SystemConfigs.instance(app);
		// The configuration lists three sites, the second named "站点B".
		assertEquals(3, configs.getSiteConfigs().getSiteConfigs().size());
		assertEquals("站点B", configs.getSiteConfigs().getSiteConfigs().get(1).getName());
		assertEquals(2, ServiceConfig.instance(app).getServiceList().size());
		assertEquals("service2.videohost.example", ServiceConfig.instance(app).getServiceList().get(1).getEntrance());

		// With the URL pointing nowhere, instance still gives the three sites, from the copy saved
		// as SystemConfigs.xml in the files directory.
		InterfaceConstants.SITECONFIGURL = "http://config.example/missing.xml";
		assertEquals(3, SystemConfigs.instance(app).getSiteConfigs().getSiteConfigs().size());
		// With neither the URL nor the saved file, SystemConfigs.instance is null and
		// ServiceConfig has no service list.
		assertTrue(new File(app.getFilesDir(), "SystemConfigs.xml").delete());
		assertNull(SystemConfigs.instance(app));
		assertNull(ServiceConfig.instance(app).getServiceList());
	}

	@Test
	public void obtainsPlayAddressesAndVideoFiles() throws Exception {
		// Asset key "101_10101" of type "16" is the first episode.
		VideoAsset episode = VideoAssetMap.instance().getAsset("101_10101", "16", app);
		ArrayList<PlayUrl> playUrls = ObtainVideoService.getNewPlayUrls(episode, app);
		// Three play URLs for the episode, one per site; the first is sitea with hd 1.
		assertEquals(3, playUrls.size());
		assertEquals("sitea", playUrls.get(0).getResourcecode());
		assertEquals(1, playUrls.get(0).getHd());
		assertEquals("http://v.siteb.example/v/101_10101", playUrls.get(1).getUrl());
		// getPlayUrls gives the same three entries.
		assertEquals(3, ObtainVideoService.getPlayUrls(episode, app).size());

		VideoUrl flv = ObtainVideoService.getVideoUrl(playUrls.get(1).getUrl(), app, ObtainVideoService.TYPE_FLV);
		assertEquals("flv", flv.getFiletype());
		// The flv lookup on the second site gives two media files and valid 1.
		assertEquals(2, flv.getMediaFileList().size());
		assertEquals(1, flv.getValid());
		ArrayList<String> mp4 = ObtainVideoService.getVideos(playUrls.get(0).getUrl(), app, ObtainVideoService.TYPE_MP4);
		assertEquals("http://downloads.example/media/sitea/101_10101/1.mp4", mp4.get(0));
		// An unknown-type page still gives one video entry.
		assertEquals(1, ObtainVideoService.getVideos(playUrls.get(2).getUrl(), app, ObtainVideoService.TYPE_UNKNOWN).size());
		try {
			// A page without a video throws KSException with the flvcat_exception_notfound text as
			// its message.
			ObtainVideoService.getVideoUrl("http://v.sitea.example/play/none.html", app, ObtainVideoService.TYPE_MP4);
			fail();
		} catch (KSException e) {
			assertEquals(app.getString(com.allavel.R.string.flvcat_exception_notfound), e.getMessage());
		}
		// An empty asset gives null rather than an empty list.
		assertNull(ObtainVideoService.getNewPlayUrls(new VideoAsset(), app));
	}

	@Test
	public void siteUrlsSortsPlayAndDownloadSources() {
		SiteConfigs siteConfigs = SystemConfigs.instance(app).getSiteConfigs();
		ArrayList<PlayUrl> urls = ObtainVideoService.getNewPlayUrls(VideoAssetMap.instance().getAsset("101_10101", "16", app), app);
		// Joins both episodes: 3 + 2 = 5 sources in.
		urls.addAll(ObtainVideoService.getNewPlayUrls(VideoAssetMap.instance().getAsset("101_10102", "16", app), app));
		SiteUrls siteUrls = new SiteUrls();
		siteUrls.newInitialize(urls, siteConfigs, app);
		// episode 1: sitea mp4, siteb flv, sitec webpage; episode 2: sitea mp4, siteb flv sd
		assertEquals(3, siteUrls.getPlayUrls().size());
		assertEquals(ObtainVideoService.TYPE_MP4, siteUrls.getPlayUrls().get(0).getUrlType());
		assertEquals("站点A(MP4)", siteUrls.getPlayUrls().get(0).getDisplayName());
		assertEquals(ObtainVideoService.TYPE_UNKNOWN, siteUrls.getPlayUrls().get(1).getUrlType());
		assertEquals("sitec", siteUrls.getPlayUrls().get(1).getResouceCode());
		// Four download entries; the fourth is episode 2's sd flv from the second site.
		assertEquals(4, siteUrls.getDownloadUrls().size());
		assertEquals(ObtainVideoService.TYPE_FLV, siteUrls.getDownloadUrls().get(1).getUrlType());
		assertEquals(ObtainVideoService.TYPE_FLV_SD, siteUrls.getDownloadUrls().get(3).getUrlType());
		assertEquals("http://v.siteb.example/v/101_10102", siteUrls.getDownloadUrls().get(3).url);

		// A null list leaves an empty play list and a non-null download list.
		siteUrls.newInitialize(null, siteConfigs, app);
		assertTrue(siteUrls.getPlayUrls().isEmpty());
		assertNotNull(siteUrls.getDownloadUrls());
	}
}
