/*
 * Purchase confirmation variant that shows the sale period and an original and discounted price.
 * It overrides setupViews, so the base class's price list, radio group and callback wiring are
 * never set up. The inherited show2() calls this override once and then shows the panel.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TSPurchaseBargainConfirmView extends TSPurchaseConfirmView {
	private SimpleDateFormat dateFormat;

	public TSPurchaseBargainConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void setupViews() {
		if (this.initialized) {
			return;
		}

		PurchaseManager pm = PurchaseManager.getInstance(getContext());

		TextView tvDuration = (TextView) findViewWithTag("tv_bargain_duration");

		if (tvDuration != null) {
			// PurchaseManager fills index 0 and 1, which are formatted as start and end with a "~"
			// between them.
			Date[] dates = new Date[2];

			pm.fillDates(dates);

			// The formatter is created once and kept for later calls.
			if (dateFormat == null) {
				dateFormat = DateUtils.newDateFormat("yyyy.MM.dd");
			}

			tvDuration.setText(DateUtils.formatDate(dateFormat, dates[0])
					+ " ~ " + DateUtils.formatDate(dateFormat, dates[1]));
		}

		// A single space stays as the price text when neither sale kind is active.
		String priceOriginal = " ";
		String priceBarg = " ";

		// Bargain sales read getLabel and special sales read getAltLabel, at indices 1 and 2 in
		// both cases.
		if (pm.isBargainSale()) {
			priceOriginal = pm.getLabel(1, " ");
			priceBarg = pm.getLabel(2, " ");
		} else if (pm.isSpecialSale()) {
			priceOriginal = pm.getAltLabel(1, " ");
			priceBarg = pm
					.getAltLabel(2, " ");
		}

		TextView tvPriceOrigin = (TextView) findViewWithTag("tv_price_orgin");

		if (tvPriceOrigin != null) {
			tvPriceOrigin.setText(priceOriginal);
		}

		TextView tvPriceBargain = (TextView) findViewWithTag("tv_price_bargain");

		if (tvPriceBargain != null) {
			tvPriceBargain.setText(priceBarg);
		}

		Button button1 = (Button) findViewWithTag("btn_purchase_now");

		if (button1 != null) {
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}

		Button button2 = (Button) findViewWithTag("btn_purchase_later");

		if (button2 != null) {
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
		}

		this.initialized = true;
	}
}
