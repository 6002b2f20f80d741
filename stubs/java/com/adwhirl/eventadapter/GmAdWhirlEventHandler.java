/*
 * Stand-in for the AdWhirl custom event handler (an ad service, not rebuilt): it does nothing.
 * Not the real SDK.
 */
package com.adwhirl.eventadapter;

import com.adwhirl.AdWhirlLayout;

public class GmAdWhirlEventHandler {

	public GmAdWhirlEventHandler(AdWhirlLayout layout, Object listener) {
	}
}
