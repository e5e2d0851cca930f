package com.ralnelia.gkbd.feedback;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Plays SoundItems one by one from a single file descriptor; each item is a byte range played with
 * offset and length.
 */
class SoundPlayerThread extends Thread {
	private FileDescriptor fileDescriptor;
	private boolean running;
	private MediaPlayer player;
	private Vector<SoundItem> queue;
	private Object lock = new Object();
	
	public SoundPlayerThread(FileDescriptor fd) {
		this.fileDescriptor = fd;
		queue = new Vector<SoundItem>();
	}
	
	public void clearQueue() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}
	
	public void shutdown() {
		running = false;
		try {
			clearQueue();
			resetPlayer();
		} catch (Exception e) {}
		
		try {
			synchronized (lock) {
				this.lock.notifyAll();
			}
		} catch (Exception e) {}
	}
	
	public void enqueueAll(ArrayList<SoundItem> items) {
		// Whatever is still pending is dropped, so only the latest key press set gets played.
		clearQueue();
		synchronized (queue) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				queue.add(items.get(i));
			}
		}
	}
	
	@Override
	public void run() {
		running = true;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				synchronized (lock) {
					try {
						lock.notifyAll();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		
		while (running) {
			SoundItem item = null;
			synchronized (queue) {
				// Only the head is taken, under the queue lock, so clearQueue cannot race with the
				// removal.
				if (queue.size() > 0 && queue.size() > 0) {
					item = queue.get(0);
					queue.remove(0);
				}
			}
			if (item != null) {
				// The previous sound is stopped before the next one starts, so a fast key press
				// cuts off the last sound.
				resetPlayer();
				// 기존 소리를 끊고 지금 (synchronized) player 를 내가 사용한다. 
				synchronized (lock) {
					try {
						
						player.setDataSource(fileDescriptor, item.offset, item.length);
						player.prepare();
						player.start();
					}
					catch (Exception e)
					{
						// No completion callback will come for this item, so move on to the next one.
						continue;
					}
					// 재생 완료(OnCompletionListener) 또는 shutdown()의 알림을 기다린다.
					try {
						// Playback has started, so the completion callback or shutdown wakes the
						// thread.
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			} else {
				try {
					// Polls the queue every 100 ms when it is empty instead of blocking.
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}
		try {
			player.release();
			player = null;
		} catch (Exception e) { }
	}
		
	/**
	 * Called from both the player thread and shutdown, so it is synchronized on this object.
	 */
	private synchronized void resetPlayer() {
		try {
			player.stop();
		} catch (Exception e) { }
		try {
			// 다음 setDataSource를 위해 IDLE 상태로 되돌린다.
			player.reset();
		} catch (Exception e) { }

	}
	
}
