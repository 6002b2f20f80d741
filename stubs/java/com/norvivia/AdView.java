/*
 * Stand-in for the NorviVia ad SDK's AdView: only the listener's event codes that
 * CacheManager reports. Not the real SDK.
 */
package com.norvivia;

public class AdView {

	public interface NorviViaAdListener {

		enum NorviViaEventCode {
			HasRes, noHasRes
		}
	}
}
