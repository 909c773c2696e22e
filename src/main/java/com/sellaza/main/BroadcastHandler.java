/*
 * Turns handler messages that carry an HttpResult into broadcasts with the action "com.sellaza",
 * tagged with the message's what code. The context is held weakly, so messages that arrive after
 * it has been collected are dropped.
 */
package com.sellaza.main;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.sellaza.net.HttpResult;

import java.lang.ref.WeakReference;

public class BroadcastHandler extends Handler {
	private final WeakReference<Context> contextRef;

	public BroadcastHandler(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void handleMessage(Message msg) {
		HttpResult res = null;

		if (contextRef.get() == null) {
			return;
		}
		// 除19外，没有结果的消息不处理
		if (msg.what != 19) {
			if (null == msg.obj)
				return;
		}
		// Code 19 may arrive without a result; it is then broadcast as a failure with no url or text.
		res = msg.obj != null ? (HttpResult) msg.obj : new HttpResult();
		Intent intent = new Intent("com.sellaza");
		intent.putExtra("tag", msg.what);
		// Receivers must read this key exactly as written, "succes".
		intent.putExtra("succes", res.success);
		intent.putExtra("url", res.url);
		// Codes -3, -2 and -1 build the intent but return before sending, so no broadcast goes out
		// for them.
		switch (msg.what) {
		case -3:
		case -2:
		case -1:
			return;// 不发送广播
		}
		intent.putExtra("result", res.result);
		contextRef.get().sendBroadcast(intent);
	}
}
