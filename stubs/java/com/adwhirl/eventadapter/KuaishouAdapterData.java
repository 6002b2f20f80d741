/*
 * Stand-in for the ad mediation's id table (an ad service, not rebuilt): one id per package.
 * Not the real SDK.
 */
package com.adwhirl.eventadapter;

public class KuaishouAdapterData {

	public static String getAdwhirlID(String packageName) {
		return Integer.toHexString(packageName.hashCode());
	}
}
