/*
 * Decides whether the keyboard may be used freely by combining a stored receipt with the days
 * since install. The single instance reads paid_item_id and paid_time from SettingsStore when it
 * is created, again on refresh, and right after saveReceipt writes them. isPurchased,
 * isTrialExpired and getPurchaseInfo all work from those two cached fields. The price, sale and
 * billing methods return fixed values, and the two show methods open the purchase screen in its
 * normal or expired mode.
 */
package com.ralnelia.gkbd.purchase;

import android.content.Context;

import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.input.koreanlite.TSPurchaseActivity;

import java.util.Date;

/**
 * The app's licence, trial and purchase state. A purchase counts only through a receipt saved by
 * saveReceipt; without one the free period decides, and after it every key asks for a purchase.
 */
public class PurchaseManager {
	/**
	 * [0] subscription, [1] 6-month pass, [2] 12-month pass.
	 */
	public static final String[] PAID_ITEM_IDS = { "koreanlite_sub", "koreanlite_iap6", "koreanlite_iap12" };

	// length of the free period in days
	private static final int FREE_DAYS = 30;

	// how long each paid item runs, in days; 0 = as long as it is stored (subscription)
	private static final int[] PAID_DAYS = { 0, 182, 365 };

	/**
	 * Equals 86,400,000. Because it is a long, PAID_DAYS[index] * DAY_MILLIS is computed as a
	 * long; 365 days in millis would overflow an int.
	 */
	private static final long DAY_MILLIS = 1000L * 60 * 60 * 24;

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static PurchaseManager instance = null;

	private Context context;

	// the stored receipt, read by refresh()
	private String paidItemId;
	/**
	 * The purchase time in millis as stored by saveReceipt; 0 when no time is stored.
	 */
	private long paidTime;

	/**
	 * Keeps the application context when one exists and falls back to ctx itself.
	 */
	public static PurchaseManager getInstance(Context ctx) {
		if (instance == null) {
			Context appContext = ctx.getApplicationContext();
			if (appContext == null)
				appContext = ctx;
			instance = new PurchaseManager(appContext);
		}
		return instance;
	}

	/**
	 * With check false, this only creates the instance; with check true, it also reads the receipt
	 * again, subject to the recent-check limit.
	 */
	public static void init(Context ctx, boolean check) {
		PurchaseManager manager = getInstance(ctx);
		if (check)
			manager.refresh(false);
	}

	/**
	 * The receipt is read at once, so the first isPurchased call already sees the stored state.
	 */
	private PurchaseManager(Context ctx) {
		context = ctx;
		readReceipt();
	}

	/**
	 * Re-reads the stored receipt, unless a check ran in the last few minutes and force is false.
	 */
	public void refresh(boolean force) {
		SettingsStore store = SettingsStore.getInstance(context);
		// force true skips the recent-check limit; markCheckTime runs only after an actual read.
		if (!force && store.isCheckedRecently())
			return;

		readReceipt();
		store.markCheckTime();
	}

	private void readReceipt() {
		SettingsStore store = SettingsStore.getInstance(context);
		paidItemId = store.getString("paid_item_id", null);
		// Reset first so that a removed paid_time does not leave the previous value behind.
		paidTime = 0;
		String time = store.getString("paid_time", null);
		if (time != null && time.length() > 0)
			paidTime = Long.parseLong(time);
	}

	/**
	 * Matches ignoring case; an unknown or absent id gives -1, which every caller treats as
	 * nothing bought.
	 */
	private int getPaidIndex() {
		if (paidItemId == null)
			return -1;
		for (int i = 0; i < PAID_ITEM_IDS.length; i++) {
			if (PAID_ITEM_IDS[i].equalsIgnoreCase(paidItemId))
				return i;
		}
		return -1;
	}

	/**
	 * True while a saved purchase runs: the subscription as long as it is stored, a pass until its
	 * days since paid_time are over.
	 */
	public boolean isPurchased() {
		int index = getPaidIndex();
		if (index < 0)
			return false;
		if (PAID_DAYS[index] == 0)
			return true;
		// For example, a 6-month pass paid at time T runs until T + 182 * 86,400,000 ms and stops
		// counting at exactly that moment.
		return DateUtils.nowMillis() < paidTime + PAID_DAYS[index] * DAY_MILLIS;
	}

	/**
	 * Days of free use left.
	 */
	public int getTrialDays() {
		// For example, 12 days since install gives 18, and 40 days gives 0 rather than a negative
		// number.
		return Math.max(0, FREE_DAYS - SettingsStore.getInstance(context).getDaysSinceInstall());
	}

	/**
	 * True once the free period is over with no running purchase: the settings row then shows the
	 * bought item's info instead of the days left.
	 */
	public boolean isTrial() {
		return isTrialExpired();
	}

	public boolean isTrialExpired() {
		return !isPurchased() && getTrialDays() == 0;
	}

	/**
	 * No licence source other than a purchase exists.
	 */
	public boolean isLicensed() {
		return false;
	}

	/**
	 * {item title, purchase date "yyyy.MM.dd"}, or null when nothing was bought.
	 */
	public String[] getPurchaseInfo() {
		int index = getPaidIndex();
		if (index < 0)
			return null;
		// The date comes from paidTime, so a receipt without paid_time shows the date for 0
		// millis.
		String date = DateUtils.formatDate(DateUtils.newDateFormat("yyyy.MM.dd"), new Date(paidTime));
		return new String[] { getLabel(index, PAID_ITEM_IDS[index]), date };
	}

	/**
	 * Records a completed purchase; called only for a billing OK result.
	 */
	public void saveReceipt(String productId, String purchaseData) {
		SettingsStore store = SettingsStore.getInstance(context);
		store.putString("paid_item_id", productId);
		store.putString("paid_time", String.valueOf(DateUtils.nowMillis()));
		store.putString("paid_receipt", purchaseData);
		// Reading again right away lets isPurchased see the new item without waiting for refresh.
		readReceipt();
	}

	/****************************************************************************
	 * Prices and sales: there is no price source, so the defaults are returned.
	 ****************************************************************************/

	public String getLabel(int product, String def) {
		return def;
	}

	public String getPriceValue(int product, String def) {
		return def;
	}

	public String getAltLabel(int product, String def) {
		return def;
	}

	public boolean isBargainSale() {
		return false;
	}

	public boolean isSpecialSale() {
		return false;
	}

	/**
	 * No sale runs, so both dates are null.
	 */
	public void fillDates(Date[] out) {
		out[0] = null;
		out[1] = null;
	}

	/****************************************************************************
	 * Billing connection.
	 ****************************************************************************/

	public boolean isReady() {
		return true;
	}

	public void connect(boolean show) {
	}

	/****************************************************************************
	 * Screens.
	 ****************************************************************************/

	/**
	 * The purchase options.
	 */
	public void showPurchaseDialog() {
		TSPurchaseActivity.start(context, false);
	}

	/**
	 * The trial-expired dialog.
	 */
	public void showPurchaseScreen() {
		TSPurchaseActivity.start(context, true);
	}
}
