/*
 * A unit of work run by Asynchronous; its callbackParameter map is handed as is to the callback.
 */
package com.allavel.common.asynchronous;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 在后台线程中执行的处理; setCallbackParameter 设置的值交给 AsyncCallback
 */
public abstract class AsyncProcess {

	final Map<String, Object> callbackParameter = new HashMap<String, Object>();

	/**
	 * Asynchronous passes a new empty map as inputparameter and ignores the returned int.
	 */
	public abstract int process(Context context, Map<String, Object> inputparameter) throws Exception;

	public void setCallbackParameter(String key, Object value) {
		callbackParameter.put(key, value);
	}
}
