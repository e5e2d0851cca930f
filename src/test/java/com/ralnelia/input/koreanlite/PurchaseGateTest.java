/*
 * Checks the free trial and the purchase gate end to end. Each test writes install_date into
 * SettingsStore to set how old the install is, then types through ImeHost. A test then reads the
 * "구매 정보" row of the settings list or opens TSPurchaseActivity from the intents the keys started.
 * Purchase state comes from PurchaseManager, either as its own billing answer or as a receipt a
 * test saves. rowOf and rowText are static so that other tests can find list rows by text.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseGateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Each test starts as a fresh install. */
    @Before
    public void freshInstall() {
        ImeHost.freshSingletons();
    }

    @Test
    public void afterTheTrialEveryKeyOpensThePurchaseScreenAndUnpaidBillingUnlocksNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // the trial clock: with no external storage the app keeps the install time in its settings
        SettingsStore.getInstance(app).putString("install_date", String.valueOf(System.currentTimeMillis() - 10 * DAY));
        ImeHost host = new ImeHost();
        host.type("hi");
        assertEquals("hi", host.text());
        assertEquals("[구매 정보, 무료 사용 남은 기간: 20일]", purchaseRow());

        // Thirty-one days is past the trial. startInput below makes the IME look at the date
        // again.
        SettingsStore.getInstance(app).putString("install_date", String.valueOf(System.currentTimeMillis() - 31 * DAY));
        host.startInput();
        // Neither key reaches the editor, so the text stays "hi". Each key starts
        // TSPurchaseActivity, and the two intents are checked in turn.
        host.type("a", "KEYCODE_SPACE");
        assertEquals("hi", host.text());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TSPurchaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(TSPurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        Activity purchase = Robolectric.buildActivity(TSPurchaseActivity.class, started).setup().get();
        assertTrue(button(purchase, "btn_gochange_kdb").isShown());
        assertTrue(button(purchase, "btn_exit").isShown());
        button(purchase, "btn_go_purchase").performClick();
        // Idling 600 ms lets the screen run the delayed switch to its confirm view.
        idle(600);
        assertTrue(button(purchase, "btn_purchase_now").isShown());
        assertEquals("6개월 이용권 ₩1,499", ((TextView) purchase.getWindow().getDecorView().findViewWithTag("confirm_purchase_price1")).getText().toString());
        // the purchase sheet opens with a spinner behind it until its answer comes back; then it can start again
        for (int i = 0; i < 2; i++) {
            button(purchase, "btn_purchase_now").performClick();
            idle(600);
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(spinner.isShowing());
            ShadowActivity.IntentForResult sheet = shadowOf(purchase).getNextStartedActivityForResult();
            // The sheet answers OK with an empty intent, and the spinner must close once the
            // answer is handled.
            shadowOf(purchase).receiveResult(sheet.intent, Activity.RESULT_OK, new Intent());
            idle(600);
            assertFalse(spinner.isShowing());
        }

        // the billing stand-in answers unpaid: keys still ask for a purchase
        assertFalse(PurchaseManager.getInstance(app).isPurchased());
        assertEquals("[이용권 정보, 구매 정보 없음]", purchaseRow());
        // Still unpurchased, so one more key is blocked and starts the purchase screen again,
        // which exit then finishes.
        host.startInput();
        host.type("a");
        assertEquals("hi", host.text());
        Activity again = Robolectric.buildActivity(TSPurchaseActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        button(again, "btn_exit").performClick();
        idle(600);
        assertTrue(again.isFinishing());
    }

    @Test
    public void aReceiptSavedByTheTestShowsAsPurchasedAndUnlocksTheKeys() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app).putString("install_date", String.valueOf(System.currentTimeMillis() - 31 * DAY));
        // A saved receipt for the second paid item counts as bought, so typing works even 31 days
        // after install.
        PurchaseManager.getInstance(app).saveReceipt(PurchaseManager.PAID_ITEM_IDS[1], "{\"orderId\":\"test\"}");

        ImeHost host = new ImeHost();
        host.type("ok");
        assertEquals("ok", host.text());

        Activity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.ts_pref_list);
        int row = rowOf(list, "구매 정보");
        assertTrue(rowText(list, row).contains("구매 완료"));
        // Tapping the row through the list's own click path starts the purchase screen, just as a
        // user tap does.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TSPurchaseActivity.class.getName(), started.getComponent().getClassName());

        Activity purchased = Robolectric.buildActivity(TSPurchaseActivity.class, started).setup().get();
        View view = purchased.getWindow().getDecorView();
        assertEquals(PurchaseManager.PAID_ITEM_IDS[1], ((TextView) view.findViewWithTag("confirm_purchase_type")).getText().toString());
        // The purchase date shown is the day the receipt was saved, formatted as yyyy.MM.dd.
        String today = new java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.ENGLISH).format(new java.util.Date());
        assertEquals("(구매일: " + today + ")", ((TextView) view.findViewWithTag("confirm_purchase_date")).getText().toString());
    }

    private static String purchaseRow() {
        ListView list = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get().findViewById(R.id.ts_pref_list);
        return rowText(list, rowOf(list, "구매 정보"));
    }

    /** The position of the first row of the list whose texts contain this text. */
    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(list, i).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The texts of a list row as the list builds it. */
    static String rowText(ListView list, int position) {
        // Builds the row view fresh from the adapter and collects its texts, so it also reads rows
        // that are not on screen.
        return ImeHost.texts(list.getAdapter().getView(position, null, list)).toString();
    }

    private static Button button(Activity activity, String tag) {
        View v = activity.getWindow().getDecorView().findViewWithTag(tag);
        // Fails with the tag as the message when no view has it, instead of throwing a
        // NullPointerException in the cast below.
        assertNotNull(tag, v);
        return (Button) v;
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward, so delayed messages posted within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
