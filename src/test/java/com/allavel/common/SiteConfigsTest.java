/*
 * Checks how SiteConfigs sorts a list of sites into per-format lists, builds URL-encoded filter
 * queries from them, and matches URLs or PlayUrl entries against each site's rules. The site and
 * playUrl helpers build fixtures, and setUp loads five sites into the shared configs. Both tests
 * call setUp themselves because it carries no @Before.
 */
package com.allavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;

import com.allavel.R;

@RunWith(RobolectricTestRunner.class)
public class SiteConfigsTest {

	/**
	 * Passed to the query builders, which read the low-bitrate preference through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance for each method, so each test starts from an empty
	 * SiteConfigs.
	 */
	private final SiteConfigs configs = new SiteConfigs();

	/**
	 * The inner-class form configs.new Site() needs an enclosing SiteConfigs. Referer is set to
	 * the code's length, so "bb" gets 2, which isReferer returns for b's URL. Rules are copied
	 * into a mutable list.
	 */
	private SiteConfigs.Site site(String code, String fileType, int bitrate, String... rules) {
		SiteConfigs.Site site = configs.new Site();
		site.setCode(code);
		site.setFileType(fileType);
		site.setBitratelevel(bitrate);
		site.setReferer(code.length());
		site.setUrlRules(new ArrayList<String>(Arrays.asList(rules)));
		return site;
	}

	private PlayUrl playUrl(String code, String url, int hd) {
		PlayUrl playUrl = new PlayUrl();
		playUrl.setResourcecode(code);
		playUrl.setUrl(url);
		playUrl.setHd(hd);
		return playUrl;
	}

	/**
	 * A comma in fileType puts one site into several format lists, so "bb" counts as both flv_sd
	 * and mp4. Only "bb" has bitrate level 1, which the low-bitrate case removes.
	 */
	private void setUp() {
		ArrayList<SiteConfigs.Site> sites = new ArrayList<SiteConfigs.Site>();
		sites.add(site("a", "mp4", 0, "http://a.example/"));
		sites.add(site("bb", "flv_sd,mp4", 1, "http://b.example/"));
		sites.add(site("openv", "mp4", 0, "http://openv.example/"));
		sites.add(site("c", "mp4_sd,m3u8", 0, "http://c.example/"));
		sites.add(site("web", "webpage", 0, "http://w.example/"));
		configs.setSiteConfigs(sites);
	}

	@Test
	public void sortsSitesIntoListsAndBuildsQueryStrings() {
		setUp();
		// Four of the five sites are playable, while webpageSiteConfigs holds only the "web" site.
		assertEquals(4, configs.playableSiteConfigs.size());
		assertEquals(1, configs.flvSiteConfigs.size());
		assertEquals(1, configs.flvSDSiteConfigs.size());
		assertEquals(1, configs.mp4SDSiteConfigs.size());
		assertEquals(1, configs.m3u8SiteConfigs.size());
		assertEquals(1, configs.webpageSiteConfigs.size());

		// sites after openv are left out of the play sources
		assertEquals("fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28bb%29", configs.getPlaySourcesQueryString(app));
		// The short-video form uses the field reservedstr2 and stops at the same point. Decoded,
		// %3A is ":", %28 and %29 are brackets and "+" is a space, so it reads fq=reservedstr2:(a)
		// OR reservedstr2:(bb).
		assertEquals("fq=reservedstr2%3A%28a%29+OR+reservedstr2%3A%28bb%29", configs.getPlaySourcesQueryStringForShortVideo(app));
		// The download query has no cut and lists all five codes in their order.
		assertEquals("fq=resourcesCode%3A%28a%29+OR+resourcesCode%3A%28bb%29+OR+resourcesCode%3A%28openv%29"
				+ "+OR+resourcesCode%3A%28c%29+OR+resourcesCode%3A%28web%29", configs.getDownloadSourcesQueryString(app));
		assertEquals("fq=resourcesCode%3A%28web%29", configs.getWebpageSourcesQueryString(app));

		// With low bitrate on, "bb" (level 1) drops out of both the play and the download queries,
		// and only "a" is left to play.
		PreferenceSetting.setPreferenceManagerValue(app, app.getString(R.string.setting_lowbitrate_model_key), true);
		assertEquals("fq=resourcesCode%3A%28a%29", configs.getPlaySourcesQueryString(app));
		assertFalse(configs.getDownloadSourcesQueryString(app).contains("bb"));
	}

	@Test
	public void checksSitesByRulesFiltersAndHd() {
		setUp();
		assertTrue(configs.isMp4Site("http://a.example/v.mp4", null, false));
		// The same URL fails once the filter string contains a_mp4.
		assertFalse(configs.isMp4Site("http://a.example/v.mp4", "x,a_mp4", false));
		assertFalse(configs.isMp4Site("http://b.example/v", null, true));
		// a site of both flv and mp4 is mp4 only from hd 1 on
		assertFalse(configs.isMp4Site(playUrl("bb", "http://b.example/v", 0), null, false));
		assertTrue(configs.isMp4Site(playUrl("bb", "http://b.example/v", 1), null, false));
		// Code "a" paired with a URL under b's rule is rejected, so the code and the URL have to
		// match the same site.
		assertFalse(configs.isMp4Site(playUrl("a", "http://b.example/v", 1), null, false));
		// hd decides the SD lists: c counts as mp4_sd at hd 2 but not at hd 1.
		assertTrue(configs.isMp4SDSite(playUrl("c", "http://c.example/v", 2), null, false));
		assertFalse(configs.isMp4SDSite(playUrl("c", "http://c.example/v", 1), null, false));
		assertTrue(configs.isFlvSDSite(playUrl("bb", "http://b.example/v", 2), null, false));
		assertTrue(configs.isFlvSite("http://b.example/v", null, false));
		// A filter entry of bb_flv excludes the b site from the flv check.
		assertFalse(configs.isFlvSite("http://b.example/v", "bb_flv", false));
		assertTrue(configs.isM3u8Site("http://c.example/v", null, true));
		assertTrue(configs.isWebpageSite("http://w.example/p", null, false));
		// openv is downloadable even though it is left out of the play sources. A URL that matches
		// no rule is not.
		assertTrue(configs.isDownloadableSite("http://openv.example/v", null));
		assertFalse(configs.isDownloadableSite("http://elsewhere.example/v", null));
		// isReferer gives the matching site's referer value, here "bb".length() = 2, and 0 when no
		// rule matches.
		assertEquals(2, configs.isReferer("http://b.example/v"));
		assertEquals(0, configs.isReferer("http://elsewhere.example/v"));
	}
}
