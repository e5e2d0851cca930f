/*
 * Keeps one shared 28-slot flag array whose set indices are handed to a listener as situation ids.
 * Slots 7 to 27 come from the current month, season and time of day on each refresh. Slots 1 to 6
 * come from the mode, score and threshold passed to onUpdate. refreshSituation starts a
 * SituationUpdater thread when no update has arrived yet or the last one is over 4 hours old, and
 * that thread calls back into onUpdate.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;

import com.ralnelia.gkbd.util.DateUtils;

import java.util.Date;

public class SituationManager implements SituationUpdater.UpdateListener {
	protected static SituationManager instance = null;
	protected Context context;
	protected boolean[] situationFlags;
	protected SituationUpdater updater;
	protected SituationListener listener;
	
	protected long lastUpdateTime;	
	
	/**
	 * The first call creates the instance and computes flags at once; refreshInstance returns null
	 * until this has run.
	 */
	public static SituationManager getInstance(Context context) {
		if (instance == null) {
			instance = new SituationManager(context);
			instance.refreshSituation();
		}
		return instance;
	}
	
	public static SituationManager refreshInstance() {
		if (instance != null) {
			instance.refreshSituation();
		}
		return instance;
	}
	
	protected SituationManager(Context context) {
		this.context = context;
		this.lastUpdateTime = 0;
	}
	
	protected synchronized void refreshSituation() {
		boolean[] nFlags = new boolean[28];		
		int nMonth;
		int whatMonth;
		Date date = new Date();
		
		// getMonth is 0-based, so adding one gives 1 to 12.
		whatMonth = date.getMonth();		
		int hour = date.getHours();
		int minute = date.getMinutes();
		nMonth = whatMonth+1;	
		if(nMonth < 1) {
			nMonth = 1;
		} else if(nMonth > 12) {
			nMonth = 12;				
		}
		// Months map in order to flags 7 to 17, with July setting none, so August takes 13.
		switch (nMonth) {
		case 1:
			nFlags[7] = true;
			break;
		case 2:
			nFlags[8] = true;
			break;
		case 3:
			nFlags[9] = true;
			break;
		case 4:
			nFlags[10] = true;
			break;
		case 5:
			nFlags[11] = true;
			break;
		case 6:
			nFlags[12] = true;
			break;
		case 7:
			break;
		case 8:
			nFlags[13] = true;
			break;
		case 9:
			nFlags[14] = true;
			break;
		case 10:
			nFlags[15] = true;
			break;
		case 11:
			nFlags[16] = true;
			break;
		case 12:
			nFlags[17] = true;
			break;
		}
		// Season flags: March to May 18, June to August 19, September to November 20, December to
		// February 21.
		if(nMonth >= 3 && nMonth < 6) {
			nFlags[18] = true;
		} else if(nMonth >= 6 && nMonth < 9) {
			nFlags[19] = true;
		} else if(nMonth >= 9 && nMonth < 12) {
			nFlags[20] = true;	
		} else if(nMonth >= 01 && nMonth < 3 || nMonth == 12) {
			nFlags[21] = true;		
		} 
		// Time as fractional hours, e.g. 14:30 gives 14.5 and sets flag 24; hours 4 to 6 and 11.0
		// to 11.5 set no time flag.
		float curtime = minute;
		curtime /= 60;
		curtime += hour;
		
		if(curtime < 4) {
			nFlags[22] = true;
		} else if(curtime >= 6.0 && curtime <11.0) {
			nFlags[23] = true;
		} else if(curtime >= 11.5 && curtime <15.0) {
			nFlags[24] = true;
		} else if(curtime >= 15.0 && curtime <18.0) {
			nFlags[25] = true;
		} else if(curtime >= 18.0 && curtime <21.0) {
			nFlags[26] = true;
		} else if(curtime >= 21.0) {
			nFlags[27] = true;
		}
		// Only slots 7 to 27 are overwritten, so flags 1 to 6 from the last onUpdate survive a
		// refresh.
		if (situationFlags == null) {
			situationFlags = nFlags;
		} else {
			System.arraycopy(nFlags, 7, situationFlags, 7, 21);
		}
		
		// Do we need to update situation score?
		if (isUpdateDue()) startUpdater();
	}
	
	private void startUpdater() {
		if (this.updater != null) return;
		this.updater = new SituationUpdater(context, this);
		this.updater.start();
	}
	
	/**
	 * Due when nothing has been received yet or more than 4 hours (14,400,000 ms) have passed
	 * since onUpdate stamped the time.
	 */
	private boolean isUpdateDue() {
		if (this.lastUpdateTime == 0) return true;
		long dt = DateUtils.nowMillis() - this.lastUpdateTime;
		// 4 hours
		return (dt > (4 * 60 * 60 * 1000) ); 
	}
	
	/**
	 * Registering refreshes the flags and pushes the current ids to the new listener once;
	 * refreshSituation itself does not notify it.
	 */
	public void setListener(SituationListener listener) {
		this.listener = listener;
		if (listener != null) {
			refreshSituation();
			listener.onSituationChanged(getSituationIds());
		}
	}

	/**
	 * Two passes: first count the set flags, then fill their indices in ascending order, e.g.
	 * flags 8, 19 and 24 give [8, 19, 24].
	 */
	public int[] getSituationIds() {
		if (situationFlags == null) return null;
		try {
			int len = situationFlags.length;
			
			int idSize = 0;
			for (int i=0; i<len; i++) {
				if (situationFlags[i]) idSize++;
			}
			int[] ids = new int[idSize];
			int arrIndex = 0;
			for (int i=0; i<len; i++) {
				if (situationFlags[i]) {
					try {
						ids[arrIndex++] = i;
					} catch (Exception e) {
					}
				}
			}
			return ids;
		} catch (Exception e) {
			return null;
		}
	}

	private void applyScoreFlags(int score) {
		if (situationFlags == null) situationFlags = new boolean[28];
		if (score >= 80) situationFlags[5] = true;
		else situationFlags[5] = false;
		
		if (score <= 30) situationFlags[6] = true;
		else situationFlags[6] = false;
	}
	private void applyModeFlags(int mode) {
		if (situationFlags == null) situationFlags = new boolean[28];
		if (mode == 1) situationFlags[3] = true;
		else situationFlags[3] = false;
		
		if (mode == 2) situationFlags[4] = true;
		else situationFlags[4] = false;
	}
	private void applyThresholdFlags(int threshold) {
		if (situationFlags == null) situationFlags = new boolean[28];
		if (threshold <= -3) situationFlags[1] = true;
		else situationFlags[1] = false;
		
		if (threshold >= 30) situationFlags[2] = true;
		else situationFlags[2] = false;
	}
	
	/**
	 * Runs on the updater thread. An invalid response falls back to mode 0, score 70 and threshold
	 * 25, which reach none of the cut-offs and so clear flags 1 to 6.
	 */
	@Override
	public void onUpdate(boolean isValidResponse, int mode, int score, int threshold) {
		if (!isValidResponse) {
        	mode = 0; score = 70; threshold = 25;
        }
		this.updater = null;
		this.lastUpdateTime = DateUtils.nowMillis();
		applyModeFlags(mode);
		applyScoreFlags(score);
		applyThresholdFlags(threshold);
	}
	
	public interface SituationListener {
		public void onSituationChanged(int[] situationIds);
	}
}
