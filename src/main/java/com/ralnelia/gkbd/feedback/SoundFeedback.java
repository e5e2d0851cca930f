/*
 * Plays key-press sounds through one shared instance. setKeytone looks up a raw resource by name,
 * falling back to keytone_default, then builds a SoundPool and loads that clip three times. The
 * load-complete listener records each sample id and plays a press that arrived before any copy had
 * loaded. playKey either rotates through the loaded copies via playNext or, for the default
 * keytone when audioManagerEnabled is set, asks AudioManager for a key-specific system effect.
 * Both paths share one 0–10 level scaled to a 0.0–1.0 gain.
 */
package com.ralnelia.gkbd.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import com.ralnelia.gkbd.key.KeyDefinition;

public class SoundFeedback {
	private Context context;
	private SoundPool soundPool;
	/**
	 * Sample ids of the loaded copies in the order they finished loading; 0 marks an empty slot.
	 */
	int[] loadedSoundIds;
	/**
	 * Stream id last returned for each slot, kept so stopAll can stop sounds still playing.
	 */
	int[] streamIds;
	int loadedCount;
	/**
	 * Slot played most recently; playNext advances it before use, so with loadedCount 3 and
	 * playIndex 0 presses play slots 1, 2, 0, 1 and so on.
	 */
	int playIndex;
	/**
	 * Starts at -1 so the constructor's setVolume(5) never hits the unchanged-level early return.
	 */
	private int level = -1;
	private float volume;
	private String keytoneName;
	/**
	 * Set when a press arrives before any copy has loaded; the load listener then plays once and
	 * clears it.
	 */
	private boolean pendingPlay = false;

	// when set, the default keytone is played through AudioManager sound effects
	private static boolean audioManagerEnabled;
	private AudioManager audioManager;
	private boolean useSystemSound;
	private static SoundFeedback instance;
	
	/**
	 * Creates the instance on first call and applies the keytone on every call; exceptions are
	 * swallowed, so null comes back if construction threw.
	 */
	public static SoundFeedback getInstance(Context context, String keytone) {
		try {
			if (instance == null) {
				instance = new SoundFeedback(context);
			}
			instance.setKeytone(keytone);
		} catch (Exception e) {
		}
		return instance;
	}

	// use getInstance
	private SoundFeedback(Context context) {
		this.context = context;
		setVolume(5);
		this.loadedSoundIds = new int[3];
		this.streamIds = new int[3];
		this.loadedCount = 0;
		this.playIndex = 0;
		
		// audioManagerEnabled is static, so its value when the first instance is built decides
		// whether an AudioManager is ever fetched.
		if (audioManagerEnabled)
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		useSystemSound = false;
	}

	public synchronized void setKeytone(String keytone) {
		if (keytone == null) {
			keytone = "keytone_default";
		}

		// Also reloads when nothing has loaded yet, so calling again with the same name retries a
		// load that never completed.
		if ((this.keytoneName == null || !this.keytoneName.equals(keytone)) || loadedCount == 0) {
			release();
			this.keytoneName = null;

			Resources res = context.getResources();
			int resId = res.getIdentifier(keytone, "raw", context.getPackageName());
			// getIdentifier gives 0 when no raw resource has the name; the default is then tried,
			// and if it is absent too no pool is created and keytoneName stays null.
			if (resId <= 0) {
				resId = res.getIdentifier("keytone_default", "raw", context.getPackageName());
			}
			if (resId <= 0) {
				return;
			}

			int poolSize = Math.max(6, 10);
			soundPool = new SoundPool(poolSize, AudioManager.STREAM_SYSTEM, 0);
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// Status 0 means success; isLoaded stops a repeated callback for an id from
					// taking a second slot.
					if (sampleId > 0 && status == 0 && !isLoaded(sampleId)) {
						loadedSoundIds[loadedCount] = sampleId;
						loadedCount++;
						if (pendingPlay) {
							playKey(null);
							pendingPlay = false;
						}
					}
				}
			});

			// Loads the same resource once per slot, giving three samples that playNext rotates
			// through.
			for (int i = 0; i < loadedSoundIds.length; i++) {
				soundPool.load(context, resId, 1);
			}

			this.keytoneName = keytone;

			if (audioManagerEnabled) {
				// keytone_default는 미리 로드된 소리를 사용하지 않고 시스템을 사용
				if ("keytone_default".equals(this.keytoneName)) {
					// Only the default keytone uses system effects; any other name plays the
					// pooled clip.
					useSystemSound = true;
				} else {
					useSystemSound = false;
				}
			} else {
				useSystemSound = false;
			}
		}
	}
	
	private boolean isLoaded(int sampleId) {
		for(int i = 0; i < loadedSoundIds.length; i++) {
			if (loadedSoundIds[i] == sampleId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clamps to 0..10 and maps to a gain, e.g. level 7 gives 0.7; level 0 makes both play paths
	 * return at once.
	 */
	public void setVolume(int level) {
		if (level < 0)
			level = 0;
		if (level > 10)
			level = 10;

		if (this.level == level)
			return;

		this.level = level;
		volume = level / 10.0f;
	}

	public void playKey(KeyDefinition key) {
		if (volume == 0)
			return;
		
		// keytone_default는 시스템에서 내는 소리
		if (!useSystemSound) {
			playNext();
			return;
		}

		if (audioManager == null)
			return;
		
		// Enter, space and delete get their own effects; a null key uses the standard one.
		int effect = AudioManager.FX_KEYPRESS_STANDARD;
		if (key != null) {
			if (key.keyCode == KeyEvent.KEYCODE_ENTER) {
				effect = AudioManager.FX_KEYPRESS_RETURN;
			} else if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
				effect = AudioManager.FX_KEYPRESS_SPACEBAR;
			} else if (key.keyCode == KeyEvent.KEYCODE_DEL) {
				effect = AudioManager.FX_KEYPRESS_DELETE;
			}
		}
		audioManager.playSoundEffect(effect, volume);
	}

	private void playNext() {
		if (volume == 0)
			return;
		
		if (loadedCount == 0) {
			pendingPlay = true;
        } else {
			pendingPlay = false;

			playIndex++;
			// loadedCount can grow while loads finish, so the rotation widens to cover every copy
			// loaded so far.
			playIndex %= loadedCount;
			
			final int soundId = loadedSoundIds[playIndex];
			streamIds[playIndex] = soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
		}
	}

	private void stopAll() {
		for (int i = 0; i < streamIds.length; i++) {
			if (streamIds[i] > 0) {
				try {
					soundPool.stop(streamIds[i]);
				} catch (Exception e) {
				}
			}
			streamIds[i] = 0;
		}
		playIndex = 0;
		pendingPlay = false;
	}

	/**
	 * Stops streams, unloads each sample, then frees and drops the pool; pool exceptions are
	 * ignored so the fields are reset regardless.
	 */
	private void release() {
		stopAll();

		for (int i = 0; i < loadedSoundIds.length; i++) {
			if (loadedSoundIds[i] > 0) {
				try {
					soundPool.unload(loadedSoundIds[i]);
				} catch (Exception e) {
				}
			}
			loadedSoundIds[i] = 0;
		}
		loadedCount = 0;

		try {
			soundPool.release();
		} catch (Exception e) {
		}
		soundPool = null;
	}
}
