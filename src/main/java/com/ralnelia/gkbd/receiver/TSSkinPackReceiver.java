/*
 * Receives broadcasts without acting on them, because its onReceive method does nothing at all.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TSSkinPackReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
