/*
 * Stand-in for the AdWhirl custom event handler (an ad service, not rebuilt): it only keeps the
 * layout it serves. Not the real SDK.
 */
package com.adwhirl.eventadapter;

import com.adwhirl.AdWhirlLayout;

public class GmAdWhirlEventHandler {

	final AdWhirlLayout layout;

	public GmAdWhirlEventHandler(AdWhirlLayout layout, Object listener) {
		this.layout = layout;
	}
}
