/*
 * Hidden panel listing three price options as radio buttons, with buttons to buy now, decide later
 * or open an FAQ dialog. show2() builds the content once. Prices come from setPrices(), or else
 * from PurchaseManager with fixed fallback labels. The chosen radio button is tracked in
 * selectedIndex. Buy now reports true with that index, later reports false with -1, and the panel
 * hides before the callback runs.
 */
package com.ralnelia.gkbd.view.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.input.koreanlite.R;

import java.util.Locale;

public class TSPurchaseConfirmView extends LinearLayout {
	protected boolean initialized;
	/**
	 * 0, 1 and 2 correspond to raido_button_sub, raido_button_iap6 and raido_button_iap12.
	 */
	protected int selectedIndex;

	private PurchaseConfirmCallback callback;

	/**
	 * Starts as three nulls, so without setPrices() the manager lookup below is always taken.
	 */
	private String[] priceLabels = new String[3];
	private String[] priceValues = new String[3];

	private TextView confirmTextView;

	/**
	 * The arrays are kept by reference and need at least three entries; index 0 decides whether
	 * they are used at all.
	 */
	public void setPrices(String[] labels, String[] values) {
		this.priceLabels = labels;
		this.priceValues = values;
	}

	public TSPurchaseConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initialized = false;
		setVisibility(View.GONE);
	}

	protected void setupViews() {
		if (this.initialized) {
			return;
		}

		TextView tvPriceYear = (TextView) findViewWithTag("confirm_purchase_price");
		TextView tvPrice6month = (TextView) findViewWithTag("confirm_purchase_price1");
		TextView tvPrice12month = (TextView) findViewWithTag("confirm_purchase_price2");

		// Only the first view is null-checked, so a layout holding the first tag must also hold
		// the other two.
		if (tvPriceYear != null) {
			// Each view's current text serves as a format string taking the label and then an
			// empty string. For example "%s%s" with ₩999 gives ₩999.
			String format0 = tvPriceYear.getText().toString();
			String format1 = tvPrice6month.getText().toString();
			String format2 = tvPrice12month.getText().toString();

			PurchaseManager pm = PurchaseManager.getInstance(getContext());
			String[] labels = this.priceLabels;
			String[] values = this.priceValues;

			// A missing label or value at index 0 discards both supplied arrays and rebuilds them
			// from the manager.
			if (this.priceLabels[0] == null || this.priceValues[0] == null) {
				labels = new String[3];
				values = new String[3];

				// 초기화
				for (int i = 0; i < labels.length; i++) {
					labels[i] = null;
					values[i] = null;
				}

				// Each branch asks the manager for indices 0 to 2 with the same fallback labels
				// and values.
				if (pm.isBargainSale()) {
					labels[0] = pm.getLabel(0,
							"₩999");
					values[0] = pm.getPriceValue(0,
							"1000");
					labels[1] = pm.getLabel(1,
							"₩1,499");
					values[1] = pm.getPriceValue(
							1, "1500");
					labels[2] = pm.getLabel(2,
							"₩2,499");
					values[2] = pm.getPriceValue(2,
							"2500");

				} else if (pm.isSpecialSale()) {
					labels[0] = pm.getLabel(0,
							"₩999");
					values[0] = pm.getPriceValue(0,
							"1000");
					labels[1] = pm.getLabel(1,
							"₩1,499");
					values[1] = pm.getPriceValue(
							1, "1500");
					labels[2] = pm.getLabel(2,
							"₩2,499");
					values[2] = pm.getPriceValue(2,
							"2500");
				}
				else {
					labels[0] = pm.getLabel(0,
							"₩999");
					values[0] = pm.getPriceValue(0,
							"1000");
					labels[1] = pm.getLabel(
							1,"₩1,499");
					values[1] = pm.getPriceValue(
							1, "1500");
					labels[2] = pm.getLabel(2,
							"₩2,499");
					values[2] = pm.getPriceValue(2,
							"2500");
				}
				Log.e("TSS_TSTORE","pricePremimum :"+labels);
				
			}


			String price1 = String.format(Locale.getDefault(), format0,
					labels[0], "");
			String price2 = String.format(Locale.getDefault(), format1,
					labels[1], "");
			String price3 = String.format(Locale.getDefault(), format2,
					labels[2], "");

			tvPriceYear.setText(price1);
			tvPrice6month.setText(price2);
			tvPrice12month.setText(price3);

			RadioGroup rg = (RadioGroup) findViewWithTag("radio_group");

			// The check happens before the listener is attached, so the listener does not fire;
			// selectedIndex is set to 0 by hand to match.
			rg.check(R.id.raido_button_sub);

			selectedIndex = 0;

			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checked) {
					switch (checked) {
					case R.id.raido_button_sub:
						selectedIndex = 0;
						break;
					case R.id.raido_button_iap6:
						selectedIndex = 1;
						break;
					case R.id.raido_button_iap12:
						selectedIndex = 2;
						break;
					// Unknown ids fall back to the first option.
					default:
						selectedIndex = 0;
						break;
					}
				}
			});

			// These are looked up by id, not tag, and are relabelled only when all three exist.
			RadioButton rd1 = (RadioButton) findViewById(R.id.raido_button_sub);
			RadioButton rd2 = (RadioButton) findViewById(R.id.raido_button_iap6);
			RadioButton rd3 = (RadioButton) findViewById(R.id.raido_button_iap12);

			if (rd1 != null && rd2 != null && rd3 != null) {
				rd1.setText(price1);
				rd2.setText(price2);
				rd3.setText(price3);
			}
		}

		confirmTextView = (TextView) findViewWithTag("tv_confirm_purchase");

		Button button1 = (Button) findViewWithTag("btn_purchase_now");

		if (button1 != null) {
			button1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The index is read at click time, so it reflects the latest radio choice.
					dismissWithChoice(true, selectedIndex);
				}
			});
		}

		Button button2 = (Button) findViewWithTag("btn_purchase_later");

		if (button2 != null) {
			button2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismissWithChoice(false, -1);
				}
			});
		}

		Button button3 = (Button) findViewWithTag("btn_faq");

		if (button3 != null) {
			button3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showFaq();
				}
			});
		}

		this.initialized = true;
	}

	// FAQ
	private void showFaq() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		builder.setTitle(R.string.btn_faq);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		@SuppressLint("InflateParams")
		View dataView = inflater.inflate(R.layout.dlg_faq, null);
		builder.setView(dataView);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void show2() {
		if (!this.initialized) {
			setupViews();
		}

		setVisibility(View.VISIBLE);
	}

	private void hide() {
		setVisibility(View.GONE);
	}

	/**
	 * Hiding first means a callback that calls show2() again leaves the panel visible.
	 */
	protected void dismissWithChoice(boolean choice, int selectedIndex) {
		hide();

		if (callback != null) {
			callback.onChoice(choice, selectedIndex);
		}
	}

	public void setCallback(PurchaseConfirmCallback callback) {
		this.callback = callback;
	}

	public static interface PurchaseConfirmCallback {
		public void onChoice(boolean choice, int selectedIndex);
	}
}
