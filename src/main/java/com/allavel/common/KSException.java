/*
 * Checked exception carrying only a message, so callers must declare or catch it.
 */
package com.allavel.common;

public class KSException extends Exception {

	private static final long serialVersionUID = 1L;

	public KSException(String message) {
		super(message);
	}
}
