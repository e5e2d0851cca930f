/*
 * Shared clock that, while running, wakes every 100 ms on a java.util.Timer thread, refreshes a
 * cached time and passes it to each registered TickListener. setRunning(true) creates the single
 * timer and setRunning(false) cancels and drops it. Listeners and the cached time are static, so
 * registrations survive a stop and restart.
 */
package com.ralnelia.gkbd.timer;

import com.ralnelia.gkbd.util.DateUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TickTimer extends Timer {
	private static ArrayList<TickListener> listeners;
	private static long currentTime;
	private static TickTimer instance;
	
	public static void setRunning(boolean running) {
		if (running) {
			if (instance == null) {
				instance = new TickTimer();
			}
		} else {
			if (instance != null) {
				try {
					instance.cancel();
				} catch (Exception e) {
				}
				instance = null;
			}
		}
	}
	
	// use setRunning
	private TickTimer() {
		super();
		currentTime = DateUtils.currentTimeMillis();
		
		// First tick fires at once, then every 100 ms on the timer's own thread, so listeners run
		// off the caller's thread.
		schedule(new TimerTask() {
			@Override
			public void run() {
				notifyListeners();
			}
		}, 0, 100);
	}
	
	private void notifyListeners() {
		currentTime = DateUtils.currentTimeMillis();
		
		ensureListeners();
		// Listeners run with the list lock held, so an add or remove from another thread waits for
		// the pass to end; an exception from one listener is swallowed and the rest still run.
		synchronized(listeners) {
			for(TickListener listener : listeners) {
				try {
					listener.onTick(this, currentTime);
				} catch(Exception e) {
				}
			}
		}
	}
	
	public static long getTime() {
		// While stopped nothing refreshes the cache, so the clock is read directly.
		if(instance == null) {
			currentTime = DateUtils.currentTimeMillis();
		}
		return currentTime;
	}
	
	private static void ensureListeners() {
		if(listeners == null) {
			listeners = new ArrayList<TickListener>();
		}
	}
	
	public static void addListener(TickListener listener) {
		ensureListeners();
		synchronized(listeners) {
			// Null listeners and ones already present by equals are ignored.
			if(listener != null && listeners.indexOf(listener) < 0) {
				listeners.add(listener);
			}
		}
	}
	
	public static void removeListener(TickListener listener) {
		ensureListeners();
		synchronized(listeners) {
			if(listener != null) {
				int position = listeners.indexOf(listener);
				if(position >= 0) {
					listeners.remove(position);
				}
			}
		}
	}
	
	public interface TickListener {
		public void onTick(TickTimer instance, long currentTime);
	}

}
