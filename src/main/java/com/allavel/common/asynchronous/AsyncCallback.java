/*
 * Receives the process's callback parameters and a fresh Message once Asynchronous finishes
 * without an exception.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

import java.util.Map;

/**
 * 处理完成后在主线程中调用
 */
public interface AsyncCallback {

	void callback(Context context, Map<String, Object> outputparameter, Message msg);
}
