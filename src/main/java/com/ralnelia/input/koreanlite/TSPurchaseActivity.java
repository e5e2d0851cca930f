/*
 * Runs the paid-upgrade screen. The first popup is chosen from the "withConfirm" extra and the
 * purchase state, and each popup choice is routed through numbered messages handled in onMessage:
 * finishing, reopening the price list, showing the FAQ, showing or hiding a loading dialog, or
 * stamping a check time. A chosen price starts payment through ActivityResultHandler, whose result
 * arrives through onActivityResult. On success the receipt is saved with PurchaseManager before
 * the screen closes. Popups are added to the purchase_main_view container.
 */
package com.ralnelia.input.koreanlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.billing.ActivityResultHandler;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.popup.LoadingDialog;
import com.ralnelia.gkbd.view.popup.TSExpiredConfirmView;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;
import com.ralnelia.gkbd.view.popup.TSPurchasedConfirmView;

public class TSPurchaseActivity extends TSActivity{

	TSPurchaseActivity activeInstance;
	
	private boolean withConfirm;
	private boolean freshPurchase;
	private ActivityResultHandler purchaseHelper;
	private TSPurchaseConfirmView confirmView;
	private Context context;
	public static String pendingProduct;
	public static String pendingOption;
	private ViewGroup container;
	LoadingDialog progressDialog;

	/**
	 * onCreate reads confirm as withConfirm; true starts with the expired-subscription popup
	 * instead of the purchase flow.
	 */
	public static void start(Context context, boolean confirm) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSPurchaseActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("withConfirm", confirm);
		context.startActivity(intent);
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (activeInstance != null) {
			activeInstance.finish();
			activeInstance = null;
		}
		context = this;
		activeInstance = this;
		super.initActivity(savedInstanceState, false);
		setContentView(R.layout.purchase_activity);
		container = (ViewGroup) findViewById(R.id.purchase_main_view);
		Intent intent = getIntent();
		withConfirm = intent.getBooleanExtra("withConfirm", false);
		freshPurchase = false;
		// With confirm, the expired popup decides the next step. Otherwise the purchased popup
		// appears if a purchase is already owned, and the price list appears if not.
		if(withConfirm) {
			showExpiredConfirm();
		}else {
			if(withConfirm==false) {
				freshPurchase = true;
			}
			
			PurchaseManager manager = PurchaseManager.getInstance(this);
			if (manager.isPurchased()) {
				showPurchasedConfirm();
			} else {
				if (!manager.isReady()) {
					// The manager connects only if it is not ready; withConfirm is false in this
					// branch, so true is passed.
					manager.connect((false == withConfirm));
				}
				if (withConfirm) {
					sendMessage(2, 500);
				} else {
					showPurchaseOptions();
				}
			}
		}

	}
	
	private void showExpiredConfirm(){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TSExpiredConfirmView expiredConfirmAccount = (TSExpiredConfirmView)inflater.inflate(R.layout.sub_expired_confirm, null);
		if (expiredConfirmAccount != null) {
			expiredConfirmAccount.setCallback(new TSExpiredConfirmView.ExpiredConfirmCallback() {
				@Override
				public void onSelected(int choice) {
					// Choice 1 closes the screen and opens the input-method picker, 2 only closes
					// it, and 3 shows the price list; other values do nothing.
					if (choice == 1) {
						sendMessage(1, 500);
						ensureContainer();
					} else if (choice == 2) {
						sendMessage(1, 500);
					} else if (choice == 3) {
						sendMessage(2, 500);
					}
				}
			});
			container.addView(expiredConfirmAccount, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			expiredConfirmAccount.show();
		}else {
			// If the view cannot be inflated, the screen just closes.
			sendMessage(1, 500);
		}
	}

	
	protected void ensureContainer() {
		DisplayInfo.showImePicker(context);
	}
	
	private void showPurchasedConfirm() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TSPurchasedConfirmView purchasedConfirmView = (TSPurchasedConfirmView)inflater.inflate(R.layout.sub_purchased_confirm, null);
		if (purchasedConfirmView!=null) {
			purchasedConfirmView.setCallback(new TSPurchasedConfirmView.PurchasedConfirmCallback() {
				@Override
				public void onResult(boolean result) {
					// true opens the activity from DeviceInfoText and closes the screen; if no
					// intent is returned, the screen stays open.
					if (result == true) {
						updateTitle();
					} else {
						sendMessage(1, 500);
					}
				}
			});
			container.addView(purchasedConfirmView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			purchasedConfirmView.show();
		}else {
			sendMessage(1, 500);
		}
	}

	protected void updateTitle() {
		Intent i = DeviceInfoText.createIntent(context);
		if (i != null) {
			startActivity(i);
			sendMessage(1, 500);
		}
	}

	private void showPurchaseConfirm(String[] titles, String[] prices) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TSPurchaseConfirmView purchaseConfirmView = (TSPurchaseConfirmView)inflater.inflate(R.layout.sub_purchase_confirm, null);
		if (purchaseConfirmView != null) {
			purchaseConfirmView.setPrices(titles, prices);
		}
		if(purchaseConfirmView!=null) {
			purchaseConfirmView.setCallback(new TSPurchaseConfirmView.PurchaseConfirmCallback() {
				@Override
				public void onChoice(boolean yesOrNo, int choice) {
					// Yes starts payment for the chosen index. A no with -100 shows the FAQ
					// (message 6), and any other no closes the screen.
					if(yesOrNo) {
						startPayment(choice);
					}else {
						if (choice == -100) {
							sendMessage(6, 500);
						} else {
							sendMessage(1, 500);
						}
					}
				}
			});
			container.addView(purchaseConfirmView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			purchaseConfirmView.show2();
			confirmView = purchaseConfirmView;
		}else {
			sendMessage(1, 500);
		}
	}
	
	private void showSimpleConfirm() {
		PurchaseManager manager = PurchaseManager.getInstance(this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout depends on isBargainSale; answering yes leads on to the price list.
		TSPurchaseConfirmView purchaseConfirmView = (TSPurchaseConfirmView)inflater.inflate(manager.isBargainSale() ? R.layout.purchase_bargain_confirm : R.layout.purchase_confirm, null);
		if (purchaseConfirmView != null) {
			purchaseConfirmView.setCallback(new TSPurchaseConfirmView.PurchaseConfirmCallback() {
				@Override
				public void onChoice(boolean yesOrNo, int choice) {
					if (yesOrNo) {
						showPurchaseOptions();
					} else {
						sendMessage(1, 500);
					}
				}
			});
			container.addView(purchaseConfirmView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			purchaseConfirmView.show2();
			confirmView = purchaseConfirmView;
		}
	}
	
	private void startPayment(int index) {
		// Message 7 stamps the check time in SettingsStore before payment starts.
		sendMessage(7, 100);
		// Only one handler exists at a time and both callbacks clear it, so a second call while a
		// payment is pending reuses the handler and does not restart payment.
		if (purchaseHelper == null) {
			final int productIndex = index;
			purchaseHelper = new ActivityResultHandler(this, new ActivityResultHandler.Callback() {
				@Override
				public void onResult(int resultCode, String purchaseData) {
					// resultCode 0 is treated as success: the receipt is saved under the product
					// id at the chosen index of PAID_ITEM_IDS. The screen closes in either case.
					if (resultCode == 0) {
						PurchaseManager manager = PurchaseManager.getInstance(TSPurchaseActivity.this);
						String productID = PurchaseManager.PAID_ITEM_IDS[productIndex];
						manager.saveReceipt(productID, purchaseData);
					}
					purchaseHelper = null;
					sendMessage(1, 500);
				}
				
				@Override
				public void onCancel() {
					purchaseHelper = null;
					// Cancelling only hides the loading dialog and leaves the price list on
					// screen.
					dismissProgress(false);
				}
			});
			purchaseHelper.start(index);
		}
		// Message 0 shows the loading dialog while the payment runs.
		sendMessage(0, 500);
		pendingProduct = null;
	}

	private void resetBilling() {
		SettingsStore.getInstance(this).markCheckTime();
	}
	
	private void showFaqDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(false);
		b.setTitle(R.string.btn_faq);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View faqView = inflater.inflate(R.layout.dlg_faq, null);
		b.setView(faqView);
		
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendMessage(1, 500);
			}
		});
		b.create().show();
	}
	
    private void showPurchaseOptions() {
    	String[] items;
    	String[] prices;
    	// Labels and prices come from product indices 0, 1 and 2, and the index of the chosen row
    	// is what startPayment receives.
    	if (freshPurchase) {
			PurchaseManager manager = PurchaseManager.getInstance(this);
			items = new String[] { 
				manager.getLabel(0, null), 
				manager.getLabel(1, null),
				manager.getLabel(2, null) };
			prices = new String[] { 
				manager.getPriceValue(0, null), 
				manager.getPriceValue(1, null),
				manager.getPriceValue(2, null) };
			showPurchaseConfirm(items, prices);
		} else {
			PurchaseManager manager = PurchaseManager.getInstance(this);
			items = new String[] { 
				manager.getLabel(0, null), 
				manager.getLabel(1, null),
				manager.getLabel(2, null) };
			prices = new String[] { 
				manager.getPriceValue(0, null), 
				manager.getPriceValue(1, null),
				manager.getPriceValue(2, null) };
			showPurchaseConfirm(items, prices);	
		}
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending handler sees the result first; only results it does not claim go on to the
		// default handling.
		if (purchaseHelper == null || purchaseHelper.handleResult(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
    /**
     * Always dismisses and drops any current dialog; with show true it then creates a fresh one,
     * so message 0 never stacks two dialogs.
     */
    private void dismissProgress(boolean show) {
    	try {
    		if (progressDialog != null) {
    			if (progressDialog.isShowing()) {
    				progressDialog.dismiss();
    			}
    			progressDialog = null;
    		}
    	} catch (Exception e) {
    	} finally {
    		progressDialog = null;
    	}
    	if (show) {
    		progressDialog = LoadingDialog.create(this);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	dismissProgress(false);
		super.onDestroy();
    }
    
	@Override
	public void onMessage(int what, Object obj) {
		// Code 0 shows the loading dialog, 1 finishes, 2 shows the price list, 3 shows the simple
		// confirm, 5 hides the loading dialog and then shows the simple confirm, 6 shows the FAQ,
		// and 7 stamps the check time; other codes are ignored.
		switch (what) {
		case 0: {
			dismissProgress(true);
		} break;
		case 1: {
			finish();
		} break;
		case 2: {
			showPurchaseOptions();
		} break;
		case 3: {
			showSimpleConfirm();
		} break;
		case 5: {
			dismissProgress(false);
			showSimpleConfirm();
		} break;
		case 6: {
			showFaqDialog();
		} break;
		case 7: {
			resetBilling();
		} break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back hides the loading dialog before the default handling, which can then close the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissProgress(false);
		}
		return super.onKeyDown(keyCode, event);
	}

}
