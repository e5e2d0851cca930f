/*
 * Runs the keyboard's main settings screen: it loads the preference list, drops rows the device
 * can't use, and keeps row subtitles (skin, version, purchase) and the key-tone and vibration
 * previews in step with stored settings. Row taps and setting changes arrive through the
 * PrefListener callbacks and are routed to sub-screens, share sheets or dialogs. Delayed work goes
 * through integer message codes that onMessage dispatches: 0 tone preview, 1 vibration preview, 2
 * show a numbered dialog, 3 debug-mode toggle, 4 finish. The version check is asynchronous:
 * ensureContainer shows a loading dialog and onVersion closes it and picks the result dialog.
 */
package com.ralnelia.input.koreanlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.Market;
import com.ralnelia.gkbd.AppSettings;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.loader.AppUpdater;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.feedback.SoundFeedback;
import com.ralnelia.gkbd.feedback.VibrationFeedback;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.PreferenceItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.view.popup.EditTextDialog;
import com.ralnelia.gkbd.view.popup.LoadingDialog;

import java.security.MessageDigest;

/**
 * Registers itself both as the update checker's version listener and as the preference list's item
 * listener, so the same instance receives update results and row events.
 */
public class TSKeyboardSettingActivity extends TSPreferenceActivity implements AppUpdater.VersionListener, TSPreferenceActivity.PrefListener {
	/**
	 * Loading spinner shown while an update check runs; only toggleDialog creates or clears it.
	 */
	LoadingDialog dialog;
	/**
	 * Set by showInfo and cleared by toggleDebugMode, which closes it before prompting.
	 */
	KeyboardInfoDialog infoDialog;
	/**
	 * Created lazily in refreshSettings and may stay null, so every use is either null-checked or
	 * wrapped in a try.
	 */
	protected SoundFeedback keyTonePlayer;
	protected VibrationFeedback vibrationHelper;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the input method service, start
	 * this screen; Android refuses such a start without it.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, TSKeyboardSettingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

	@Override
	public void onMessage(int what, Object data) {
		// Codes must match the senders below: refreshKeyTone sends 0, refreshVibration sends 1,
		// showDialogDelayed sends 2 with the dialog flag as a String, showLatestVersionDelayed
		// sends 3, finishDelayed sends 4.
		switch (what) {
		case 0:
			// Plays the tone with no key definition, as a preview of the current tone and volume.
			if(keyTonePlayer != null) keyTonePlayer.playKey((KeyDefinition) null);
			break;
		
		case 1:
			if(vibrationHelper!= null) vibrationHelper.vibrate();
			break;
			
		case 2:
			// The flag travels as a String, for example "3", which is parsed back to 3 and handed
			// to onCreateDialog; a bad string or an unknown flag (null dialog) shows nothing.
			try {
				int dlgFlag = Integer.parseInt((String) data);
				Dialog dialog = onCreateDialog(dlgFlag);
				if(dialog != null) dialog.show();
			} catch(Exception e) {
				
			}
			break;  
		case 3:
			toggleDebugMode();
			break;
		case 4:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Any failure while building the list lands in the catch below, which closes the
			// screen after a short delay instead of leaving it half-built.
			loadItems("pref_main_settings", SettingsStore.getInstance(this));
			setItemListener(this);
			
			DisplayInfo displayInfo = DisplayInfo.getInstance(this);
			if(displayInfo != null) {
				// Rows are removed before refreshSettings so it never tries to update rows this
				// device doesn't offer.
				if(!displayInfo.oneHandSupported) {
					removeItem("use_one_hand_mode");
				}
				
				if(!displayInfo.isThanksEnabled()) {
					removeItem("thanksto");
				}
			}
			
			refreshSettings();
		} catch(Exception e) {
			e.printStackTrace();
			finishDelayed();
		}
	}
	
	private void finishDelayed() {
		// 500 is passed as the delay argument; message 4 is handled in onMessage by calling
		// finish().
		sendMessage(4, 500);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs again on every return from a sub-screen, which is how changes made there reach the
		// subtitles here.
		refreshSettings();
	}
	
	@Override
	protected void onStop() {
		// Dismisses any loading dialog so it is not left attached to a stopped activity.
		toggleDialog(false);
		super.onStop();
	}

	@Override
	public void onIntChanged2(String name, int value) {
		// The new value is applied to the live player first and then previewed; a null player
		// throws and the exception is swallowed, so the setting is stored but not previewed.
		if (name.equals("key_tone_vol")) {
			try {
				keyTonePlayer.setVolume(value);
				refreshKeyTone();
			} catch (Exception e) {}
		} else if (name.equals("key_vib_duration")) {
			try {
				vibrationHelper.setLevel(value);
				refreshVibration();
			} catch (Exception e) {}
		}
	}

	private void refreshVibration() {
		// Clears a still-pending message 1 before sending another, so a run of slider changes does
		// not queue one vibration per step.
		removeMessages2(1);
		sendMessage(1, 100);
	}

	private void refreshKeyTone() {
		removeMessages2(0);
		sendMessage(0, 100);
	}

	@Override
	public void onStringChanged2(String name, String value) {
		// Only the tone name is handled here; other string settings need no live update.
		if(name.equals("key_tone")){
			try {
				keyTonePlayer.setKeytone(value);
				refreshKeyTone();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@Override
	public void onItemClicked(String key) {
		if(key == null) return;
		Intent intent = null;
		// Stays true for every recognised key; only an unknown key skips the refresh at the end.
		boolean needRefresh = true;
		if (key.equals("currentskin")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TSSkinSettingActivity.class);
		}  else if(key.equals("customeskin")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TSCustomSkinActivity.class );
		} else if (key.equals("languageset")) {
			intent = TSKoreanSettingDetailActivity.createIntent(this);
		} else if (key.equals("initaidic")) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.title_setting_init_aidic)
					.setMessage(R.string.alert_msg_dic_clear)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Clearing both the learned and the user dictionary happens
									// only after the user confirms with OK.
									TSSuggestAI server = TSSuggestAI.getInstance(TSKeyboardSettingActivity.this);
									server.clearAiDictionary();
									server.clearUserDictionary();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		} else if (key.equals("downloaddic")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TSDictionaryDownloadActivity.class);
		} else if (key.equals("help")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TSKeyboardHelpDetailActivity.class);
		} else if (key.equals("edit_toolbar_keyboard")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(this, TSEditToolbarKeyActivity.class);
		} else if (key.equals("ver")) {
			ensureContainer();
		} else if(key.equals("recommend")) {
			recommendApp();
		} else if (key.equals("suggest")) {
			// Flag 1 is the suggestion prompt built in onCreateDialog; its Yes button calls
			// sendSuggestionEmail.
			showDialogDelayed(1);
		} else if (key.equals("info")) {
			showInfo();
		} else if(key.equals("puchaseinfo")) {
			showPurchase();
		} else if (key.equals("policy")) {
			// The system language is mapped to the path segment the policy page expects, for
			// example "ja" gives "jp".
			String country = toCountryCode(LanguageList.getSystemLanguage());
			Intent policyIntent = new Intent();
			policyIntent.setAction(Intent.ACTION_VIEW);
			policyIntent.setData(Uri.parse("http://m.vendor.example/online_policy/" + country));
			startActivity(policyIntent);
		} else if(key.equals("thanksto")) {
			updateTitle();
		} else {
			needRefresh = false;
		}

		// Rows that open another screen skip the refresh here, because onResume refreshes when the
		// user comes back.
		if (intent != null) {
			startActivity(intent);
		} else {
			if(needRefresh) {
				refreshSettings();
			}
		}
	}

	private String toCountryCode(String origLg) {
		// Case-insensitive: "KO" and "ko" both give "kor"; any language outside the four listed,
		// such as "fr", falls back to "eng".
		if(origLg.equalsIgnoreCase("ko")) return "kor";
		else if(origLg.equalsIgnoreCase("ja")) return "jp";
		else if(origLg.equalsIgnoreCase("en")) return "eng";
		else if(origLg.equalsIgnoreCase("zh")) return "chi";
		return "eng";
	}

	protected void ensureContainer() {
		// The loading dialog must be up before checkUpdate, since onVersion closes it when the
		// result arrives.
		toggleDialog(true);
		AppUpdater appUpdate = AppUpdater.getInstance(this);
		appUpdate.checkUpdate(this, true);
	}

	protected void updateTitle() {
		String  title = getString(R.string.title_setting_thanksto);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] names = new String[] {
				"홍길동님", 
				"mintcat님",
				"이하늘/박바다님",
				"최구름님",
				"정별님",
				"paperfox님",
				"BlueRiverZ님",
				"한소나무님"
		};
		
		StringBuilder message = new StringBuilder();
		message.append("\nTS 키보드 1.1.0 개발에 좋은 의견을 보내 주신  ");
		// Joins the names with ", " between entries, so eight names give seven separators and no
		// trailing comma.
		for(int i=0;i<names.length;i++) {
			if(i>0) message.append(", ");
			message.append(names[i]);
		}
		
		message.append("께 진심으로 감사드립니다.\n");
		
		builder.setTitle(title)
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton(android.R.string.ok, null)
		.setMessage(message.toString())
		.show();
	}

	protected void showInfo() {
		infoDialog = new KeyboardInfoDialog(this);
		infoDialog.show();
	}
	
	protected void showPurchase() {
		PurchaseManager purchase = PurchaseManager.getInstance(this);
		purchase.showPurchaseDialog();
	}

	/**
	 * Builds a share intent for mail apps whose HTML body carries the user's message followed by
	 * device details (network country, brand, model, device, app version, locale, Android release,
	 * market) to help diagnose the suggestion.
	 */
	protected void sendSuggestionEmail() {
		Resources res = getResources();
		String eMailSubject = res.getString(R.string.email_suggetion_title);
		String eMailBody = res.getString(R.string.email_suggtion_message);
		String sendTitle = res.getString(R.string.title_setting_suggest);
		String cantSend = res.getString(R.string.suggest_alert_cant_sendmail);
		
		// 인텐트 생성
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message/rfc822 type narrows the chooser to mail-capable apps.
        intent.setType("message/rfc822"); // E-mail을 보내기위해 지정하는 type
        
        intent.putExtra(Intent.EXTRA_SUBJECT, eMailSubject);
        
        String versionName = AppUpdater.getInstance(this).getCurrentVersionName();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String marketName = Market.getMarketName(this);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
        		 "<FONT COLOR=BLUE><b>" +
        		 eMailBody +
        		 "</b></FONT><br><br><br><FONT COLOR=GREY><b>----------------------------------- </b></FONT>" +
        		 "<br><FONT COLOR=GREY>Country: </FONT>"+telephonyManager.getNetworkCountryIso() +
        		 "<br><FONT COLOR=GREY>Brand: </FONT>"+android.os.Build.BRAND + 
        		 "<br><FONT COLOR=GREY>Model: </FONT>"+android.os.Build.MODEL + 
        		 "<br><FONT COLOR=GREY>Device: </FONT>"+android.os.Build.DEVICE + 
        		 "<br><FONT COLOR=GREY>Version: </FONT>"+versionName + 
        		 "<br><FONT COLOR=GREY>Locale: </FONT>"+getResources().getConfiguration().locale.getDisplayName() + 
        		 "<br><FONT COLOR=GREY>Android version: </FONT>"+android.os.Build.VERSION.RELEASE + 
        		 "<br><FONT COLOR=GREY>Market: </FONT>"+marketName + 
        		 "<br><FONT COLOR=GREY><b>----------------------------------- </b></FONT><br>"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile@vendor.example"});
        // When no app can take the intent, a short toast replaces the chooser.
        try {
        	Intent chooser = Intent.createChooser(intent, sendTitle);
        	startActivity(chooser);
        } catch (android.content.ActivityNotFoundException ex) {
        	Toast.makeText(this, cantSend, Toast.LENGTH_SHORT).show();
        }
	}
	
	private void recommendApp() {
		String updateUrl = AppUpdater.getInstance(this).getUpdateUrl();
		String sendTitle = getString(R.string.recommend_title);
		String caption1 = getString(R.string.recommend_1);
		String caption2 = getString(R.string.recommend_2);
		// 인텐트 생성
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, caption1);

		// The update link goes on its own line after the caption, so it stays a separate, tappable
		// line.
		intent.putExtra(Intent.EXTRA_TEXT, caption2 + "\n" + updateUrl);

		Intent chooser = Intent.createChooser(intent, sendTitle);
		startActivity(chooser);
	}
	
	/**
	 * Re-derives every dynamic row and the feedback helpers from stored settings; it is safe to
	 * call repeatedly, which onCreate, onResume and onItemClicked all do.
	 */
	protected void refreshSettings() {
		SettingsStore settings = SettingsStore.getInstance(this);
		updateCurrentSkin(settings);
		
		updateVersionSubtitle();
		updatePurchaseSubtitle();
		
		// Defaults are "keytone_default" and volume 5 when nothing is stored.
		String keyTone = settings.getString("key_tone", "keytone_default");
		if(keyTonePlayer == null) keyTonePlayer = SoundFeedback.getInstance(this, keyTone);
		if (keyTonePlayer != null) {
			keyTonePlayer.setKeytone(keyTone);
			keyTonePlayer.setVolume(settings.getInt("key_tone_vol", 5));
		}
		
		// The vibration helper is built once; if getInstance or setLevel throws, it stays null and
		// later vibration previews are skipped.
		if(vibrationHelper == null) {
			try {
				vibrationHelper = VibrationFeedback.getInstance(this);
				vibrationHelper.setLevel(settings.getInt("key_vib_duration", 5));
			} catch(Exception e) {
				vibrationHelper = null;
			}
		}
		// The suffix shows whether the custom skin is in use, for example "<subtitle> [On]" when
		// "usecustomskin" is true.
		TSSettingListItemWithNone item = (TSSettingListItemWithNone) findItem("customeskin").view;
		String subTitle = item.subtitle;
		if(this.getBooleanValue("usecustomskin", false)) {
			subTitle = subTitle + " [On]";
		} else {
			subTitle = subTitle + " [Off]";
		}
		
		item.setSubtitle(subTitle);
		
        // Redraws the running keyboard, if one exists, so changed settings show without reopening
        // it.
        TSGlobalIME ime = TSGlobalIME.getInstance();
        if (ime != null) ime.refreshKeyboardView();
	}
	
	/**
	 * Replaces the "##_value_##" token in the row's subtitle with the current skin's display name,
	 * or with an empty string when no skin is found; any failure leaves the row as it was.
	 */
	private void updateCurrentSkin(SettingsStore settings) {
		PreferenceItem currentSkin = findItem("currentskin");
		try {
			TSSettingListItemWithNone item = (TSSettingListItemWithNone) currentSkin.view;
			String skinId = settings.getCurrentSkin();
			Skin skin = SkinManager.getInstance(this).getSkinOrDefault(skinId);
			String skinName = skin == null ? "" : skin.getDisplayName();
			
			String subTitle = item.subtitle;
			if(subTitle != null) {
				subTitle = subTitle.replace("##_value_##", skinName);
				item.setSubtitle(subTitle);
			}
		} catch(Exception e) {

		}
	}
	
	/**
	 * Picks a title and subtitle for the purchase row from three states: purchased gives a fixed
	 * subtitle; trial gives a changed title plus either the purchase details or a purchase prompt;
	 * otherwise the subtitle reads "<start label>: N<day label>".
	 */
	private void updatePurchaseSubtitle() {
		PreferenceItem puchaseInfo = findItem("puchaseinfo");
		String bar = "";
		String title = getString(R.string.title_setting_puchaseinfo);
		RecycledStringBuilder sb = null;
		try {
			TSSettingListItemWithNone item = (TSSettingListItemWithNone) puchaseInfo.view;
			boolean isTrial;
			boolean isPurchased;
			PurchaseManager autUtils = PurchaseManager.getInstance(this);
			// When the manager is null, the default title and an empty subtitle are still applied
			// below.
			if(autUtils != null) {
				isPurchased = autUtils.isPurchased();
				isTrial = autUtils.isTrial();
				if(isPurchased) {
					bar = getString(R.string.label_setting_puchaseinfo_sub);
				} else if(isTrial) {
					title = getString(R.string.label_setting_puchaseinfo_title);
					
					sb = RecycledStringBuilder.obtain();
					
					if(autUtils.getPurchaseInfo() != null) {
						SettingsStore storage= SettingsStore.getInstance(this);
						String id = storage.getString("paid_item_id", null);
						// For the first id in PAID_ITEM_IDS only the first info entry is shown;
						// for any other stored id, including none, the second entry is appended as
						// a purchase-date note in parentheses.
						if(PurchaseManager.PAID_ITEM_IDS[0].equalsIgnoreCase(id)) {
							sb.append(autUtils.getPurchaseInfo()[0]);
						} else {
							sb.append(autUtils.getPurchaseInfo()[0]);
							sb.append("   (구매일: ");
							sb.append(autUtils.getPurchaseInfo()[1]);
							sb.append(")");
						}
						
						bar = sb.toString();
					} else {
						bar = getString(R.string.label_setting_puchaseinfo_sub_purchase);
					}
				} else {
					String base = getString(R.string.label_setting_puchaseinfo_sub_start);
					String day = getString(R.string.label_setting_puchaseinfo_sub_day);
					sb = RecycledStringBuilder.obtain();
					sb.append(base);
					sb.append(": ");
					// For example 7 trial days gives "<start label>: 7<day label>".
					sb.append(String.valueOf(autUtils.getTrialDays()));
					sb.append(day);
					
					bar = sb.toString();
				}
			}
			item.setTitle(title);
			item.setSubtitle(bar);
		}catch(Exception e) {
		} finally {
			// Recycling in finally returns the pooled builder even when a lookup above throws.
			if(sb != null) {
				sb.recycle();
			}
		}
	}

	/**
	 * Writes "<current label>:<version>" and, when the checker knows of a newer version, appends
	 * ",<latest label>:<version>", for example "<cur>:2.0,<last>:2.1".
	 */
	private void updateVersionSubtitle() {
		PreferenceItem ver = findItem("ver");
		
		RecycledStringBuilder sb = null;
		
		try {
			TSSettingListItemWithNone item = (TSSettingListItemWithNone) ver.view;
			AppUpdater updateAgent = AppUpdater.getInstance(this);
			String currentVersion = updateAgent.getCurrentVersionName();
			String curStr = getString(R.string.label_cur_ver);
			sb = RecycledStringBuilder.obtain();
			sb.append(curStr);
			sb.append(":");
			sb.append(currentVersion);

			String lastestVersion = updateAgent.getLatestVersion();
			// Both checks are needed: an out-of-date result with no known latest version would
			// otherwise print "null".
			if (!updateAgent.isUpToDate() && lastestVersion != null) {
				String lastverStr = getString(R.string.label_last_ver);
				sb.append(",");
				sb.append(lastverStr);
				sb.append(":");
				sb.append(lastestVersion);
			}
			
			item.setSubtitle(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sb != null) {
				sb.recycle();
			}
		}
	}
	
	/**
	 * Any existing dialog is always dismissed and dropped first, so calling with false is harmless
	 * when none is shown and calling with true never stacks two.
	 */
	public void toggleDialog(boolean show) {
		if(dialog != null) {
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		
		if(show) {
			dialog = LoadingDialog.create(this);
		}
	}
	
	@Override
	public void onVersion(String latestVersion) {
		toggleDialog(false);
		updateVersionSubtitle();
		
		AppUpdater appUpdater = AppUpdater.getInstance(this);
		if(appUpdater.isUpToDate()) {
			showDialogDelayed(3);
		} else {
			showDialogDelayed(2);
		}
	}
	
	protected void showDialogDelayed(int dlgFlag) {
		// The flag is sent as a String and parsed back in onMessage before onCreateDialog is
		// called.
		postMessage(2, String.valueOf(dlgFlag), 10);
	}
	
	private static final String DEBUG_PASSWORD_SHA256 = "3f5a0217c1f38df56b2d9b9940a2ec98ebd352cded0944eedaf2f7291408d9d3";

	/**
	 * Returns the digest as lowercase hex, two characters per byte, so 64 characters; on any
	 * exception it returns null, which never equals the stored constant.
	 */
	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * The info dialog is closed first so the password prompt isn't stacked over it.
	 */
	protected void toggleDebugMode() {
		if(infoDialog != null) {
			try {
				infoDialog.dismissDialog();
				infoDialog = null;
			} catch(Exception e) {}
		}
		AppSettings appSettings = AppSettings.getInstance(this);
		// Turning the mode on asks for the password; turning it off needs none and happens at
		// once.
		if(!appSettings.isDebugMode()) {
            EditTextDialog dialog = null;
            dialog = new EditTextDialog(this, 0, new EditTextDialog.ConfirmListener() {
                @Override
                public void onConfirm(EditTextDialog dlg, String text) {
                    TSKeyboardSettingActivity activity = TSKeyboardSettingActivity.this;
                    // Debug mode is switched on only when the SHA-256 digest of the typed text
                    // matches the password's; any other text, including null, shows the
                    // wrong-password toast and leaves the mode off.
                    if(text != null && DEBUG_PASSWORD_SHA256.equals(sha256(text))) {
                        AppSettings settings = AppSettings.getInstance(activity);
                        settings.setDebugMode(true);
                        Toast.makeText(activity, "디버깅 모드가 실행되었습니다.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activity, "비밀번호 틀림", Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.setTitle("Password For Debug Mode");
            dialog.show();
		} else {
			appSettings.setDebugMode(false);
			Toast.makeText(this, "디버깅 모드가 해제됨", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	protected void showLatestVersionDelayed() {
		// Message 3 is routed by onMessage to toggleDebugMode.
		postMessage(3, null, 10);
	}
	
	@Override
	protected Dialog onCreateDialog(int dlgFlag) {
		Dialog dialog = null;
		switch (dlgFlag) {
		case 1:
			dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.title_setting_suggest)
			        .setMessage(R.string.dlg_suggetion_message)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dlg, int btnId) {
			            	sendSuggestionEmail();
			            }
			        })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        })
			        .create();
			break;
		case 2:
		{
			AppUpdater updateAgent = AppUpdater.getInstance(this);
			String currentVersion = updateAgent.getCurrentVersionName();
			// The latest version comes from the check that just finished, so this dialog is meant
			// to be built only after onVersion.
			String lastestVersion = updateAgent.getLatestVersion();
			
			String updateAvailable = getString(R.string.dlg_update_body);
			String cur = getString(R.string.label_cur_ver);
			String last = getString(R.string.label_last_ver);
			dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.title_setting_ver)
			        .setMessage(updateAvailable + "\n\n" + cur +": " + currentVersion + "\n" + last +": " + lastestVersion)
			        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dlg, int btnId) {
			            	try {
			            		// The intent comes from DeviceInfoText.createIntent; a null intent
			            		// or a failed launch simply does nothing.
			            		Intent intent = DeviceInfoText.createIntent(TSKeyboardSettingActivity.this);
			            		if(intent != null) {
			            			startActivity(intent);
			            		}
			            	} catch(Exception e) {
			            		
			            	}
			            }
			        })
			        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        })
			        .create();
		}
			break;
		case 3:
			dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.title_setting_ver)
	        .setMessage(R.string.itislatestversion)
	        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .create();
			break;
		}
		
		return dialog;
	}

	/**
	 * These listener callbacks need no action on this screen; toggles are stored by the base list
	 * and only int and string changes get live previews.
	 */
	@Override
	public void onBoolChanged(String key, boolean value) {
		
	}
	@Override
	public void onReset(String key) {
		
	}
	@Override
	public void onItemViewClicked(String key, View view) {
		
	}
}
