/*
 * Carries one request's stages from worker threads to a listener on the main thread. Workers call
 * the send methods, and each posts a Message tagged with its stage code. handleMessage turns each
 * message back into the matching listener call. The cancelled flag is volatile because workers
 * read it while cancel() sets it. It is checked when posting and again when delivering, so a
 * message queued just before cancel() is still dropped.
 */
package com.taltarel.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the stages of one request to its listener on the UI thread. After cancel() nothing more
 * is delivered.
 */
public class AnyncHandler extends Handler {

	public interface HandlerListener {
		void onStart();

		void onFinish();

		void onSuccess(String content);

		void onFailure(Throwable error, String content);
	}

	/**
	 * Message codes. FAILURE carries the error and its text packed in a two-element Object array,
	 * which handleMessage unpacks in the same order.
	 */
	private static final int START = 0, SUCCESS = 1, FAILURE = 2, FINISH = 3;
	private final HandlerListener mListener;
	private volatile boolean mCancelled = false;

	public AnyncHandler(HandlerListener listener) {
		super(Looper.getMainLooper());
		mListener = listener;
	}

	public void cancel() {
		mCancelled = true;
		// A null token removes every callback and message queued on this handler, so stages
		// already posted are discarded too.
		removeCallbacksAndMessages(null);
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	void sendStart() {
		send(START, null);
	}

	void sendSuccess(String content) {
		send(SUCCESS, content);
	}

	void sendFailure(Throwable error, String content) {
		send(FAILURE, new Object[] { error, content });
	}

	void sendFinish() {
		send(FINISH, null);
	}

	private void send(int what, Object obj) {
		if (!mCancelled) {
			sendMessage(obtainMessage(what, obj));
		}
	}

	@Override
	public void handleMessage(Message msg) {
		if (mCancelled || mListener == null) {
			return;
		}
		switch (msg.what) {
		case START:
			mListener.onStart();
			break;
		case SUCCESS:
			mListener.onSuccess((String) msg.obj);
			break;
		case FAILURE:
			Object[] failure = (Object[]) msg.obj;
			mListener.onFailure((Throwable) failure[0], (String) failure[1]);
			break;
		case FINISH:
			mListener.onFinish();
			break;
		}
	}
}
