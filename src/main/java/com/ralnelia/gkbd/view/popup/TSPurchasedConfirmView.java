/*
 * Panel describing the current purchase. show() fills it once and then makes it visible. The
 * purchase type comes from purchase info entry 0. When purchased, the stored paid_item_id is
 * compared with the first paid item id: a match shows the type info and store button, anything
 * else shows the date from entry 1 and hides both. The store button reports true and OK reports
 * false, each hiding the panel first.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.input.koreanlite.R;

public class TSPurchasedConfirmView extends LinearLayout {
	private Context context;
	private PurchasedConfirmCallback callback;
	protected boolean initialized;

	public TSPurchasedConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.initialized = false;

		setVisibility(View.GONE);
	}

	protected void setupViews() {
		if (this.initialized) {
			return;
		}

		TextView tvType = (TextView) findViewWithTag("confirm_purchase_type");
		TextView tvDate = (TextView) findViewWithTag("confirm_purchase_date");
		TextView tvTypeInfo = (TextView) findViewWithTag("confirm_purchase_type_info");
		final String[] purchasedinfo;
		Button btPlayStrore = (Button) findViewWithTag("btn_playstore");
		// Buttons are wired even when the text views are missing.
		if (btPlayStrore != null) {
			btPlayStrore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithResult(true);

				}
			});
		}

		Button btOK = (Button) findViewWithTag("btn_ok");
		if (btOK != null) {
			btOK.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissWithResult(false);
				}
			});
		}
		// Text is filled only when all three text views exist.
		if (tvType != null && tvDate != null && tvTypeInfo != null) {
			String purchaseText = "";
			String dateText = "";

			PurchaseManager pm = PurchaseManager.getInstance(context);
			purchasedinfo = pm.getPurchaseInfo();

			tvTypeInfo.setText(context
					.getString(R.string.confirm_purchase_type_info));

			if (pm != null && purchasedinfo != null) {
				boolean purchaseType = pm.isPurchased();

				// purchaseText stays empty when entry 0 is null.
				if (purchasedinfo[0] != null) {
					purchaseText = pm.getPurchaseInfo()[0];
				}
					if (purchaseType) {
					RecycledStringBuilder sb = RecycledStringBuilder.obtain();
						if (pm.getPurchaseInfo() != null) {
							SettingsStore settingsStore = SettingsStore.getInstance(context);
							// The constant is the receiver, so a missing stored id compares false
							// and takes the in-app branch.
							if( PurchaseManager.PAID_ITEM_IDS[0].equalsIgnoreCase(settingsStore.getString("paid_item_id",null)) ){
								// 구독권으로 결제 한 경우
								sb.append(pm.getPurchaseInfo()[0]);
								dateText = "";
								tvTypeInfo.setVisibility(VISIBLE);
								// The store button is dereferenced here, so the layout must
								// contain it when these text views exist.
								btPlayStrore.setVisibility(VISIBLE);
							}else{
								// 인앱 결제의 경우...
								// 두번째 인덱스에 Date 가 들어 있다...
								sb.append("(구매일: ");
								sb.append(pm.getPurchaseInfo()[1]);
								sb.append(")");
								dateText = sb.toString();
								tvTypeInfo.setVisibility(GONE);
								// INVISIBLE keeps the button's space in the layout, while the info
								// text is removed with GONE.
								btPlayStrore.setVisibility(INVISIBLE);
							}

						} else {
							dateText = context
									.getString(R.string.label_setting_puchaseinfo_sub_purchase);
						}
				}

				// When not purchased, dateText stays empty, so the date view is cleared.
				if (purchaseText != null) {
					tvType.setText(purchaseText);
				}

				if (dateText != null) {
					tvDate.setText(dateText);
				}
			} else {
				// Without purchase info both views are hidden but still take up space.
				tvType.setVisibility(View.INVISIBLE);
				tvDate.setVisibility(View.INVISIBLE);
			}
		}
		// Marked initialized even if views were missing, so later show() calls never retry the
		// setup.
		this.initialized = true;
	}

	public void show() {
		if (!this.initialized) {
			setupViews();
		}

		setVisibility(View.VISIBLE);
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	protected void dismissWithResult(boolean succeeded) {
		hide();

		if (callback != null) {
			callback.onResult(succeeded);
		}
	}

	public void setCallback(PurchasedConfirmCallback callback) {
		this.callback = callback;
	}

	public static interface PurchasedConfirmCallback {
		public void onResult(boolean succeeded);
	}
}
