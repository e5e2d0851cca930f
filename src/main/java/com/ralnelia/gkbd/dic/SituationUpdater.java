/*
 * Background thread whose run reports an invalid response, with mode 0, score 70 and threshold 25,
 * to its listener on this thread.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;

class SituationUpdater extends Thread {
	protected Context context;
	protected UpdateListener listener;
	
	public SituationUpdater(Context context, UpdateListener listener) {
		this.context = context;
		this.listener = listener;	
	}
	
	@Override
	public void run() {
		if (this.listener != null) {
			this.listener.onUpdate(false, 0, 70, 25);
		}
	}
	
	public interface UpdateListener {
		public void onUpdate(boolean isValidResponse, int mode, int score, int threshold);
	}
}
