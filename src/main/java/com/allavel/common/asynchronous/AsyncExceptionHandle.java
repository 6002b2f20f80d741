/*
 * Gets the exception thrown by AsyncProcess.process, plus a new Message.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

/**
 * 处理抛出异常时在主线程中调用
 */
public interface AsyncExceptionHandle {

	void handle(Context context, Exception e, Message msg);
}
