/*
 * Checks the help page URL, the first-use notice, the boot reminder to enable and select the
 * keyboard, and the refresh of skins and language packs when a pack package is added or removed.
 * Package installs are simulated by registering a PackageInfo, detect receivers and resources on
 * the shadow package manager, followed by the matching package broadcast. Looper time is advanced
 * in fixed steps with idle(millis).
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.ralnelia.gkbd.language.LanguagePackManager;
import com.ralnelia.gkbd.settings.SettingsStore;

import java.time.Duration;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HelpAndReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Each test starts as a fresh process. */
    @Before
    public void freshProcess() {
        ImeHost.freshSingletons();
    }

    @Test
    public void helpLoadsItsPageAndTheFirstUseNoticeShowsOnce() {
        TSKeyboardHelpDetailActivity help = Robolectric.buildActivity(TSKeyboardHelpDetailActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.help_contentview);
        // The help URL carries the package name and the default locale's language code, so on an
        // English default locale it ends with "&l=en".
        assertEquals("http://m.keyboard-help.example/online_help/index.php?p=com.ralnelia.input.koreanlite&l="
                + Locale.getDefault().getLanguage(), shadowOf(page).getLastLoadedUrl());

        // installed an hour ago: the keyboard's first showing brings the notice
        SettingsStore.getInstance(app).putString("install_date", String.valueOf(System.currentTimeMillis() - 3600 * 1000L));
        ImeHost host = new ImeHost();
        // The notice appears after a delay, so 600 ms of looper time are run before it is looked
        // up.
        idle(600);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertEquals(app.getString(R.string.intro_popop), shadowOf(notice).getMessage().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // After reset, getLatestAlertDialog returns null unless a new dialog is shown, so the null
        // check proves that the second start of input shows no notice.
        ShadowAlertDialog.reset();
        host.startInput();
        idle(600);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bootRemindsUntilTheKeyboardIsEnabledAndSelected() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the keyboard neither enabled nor selected, boot posts a single reminder that opens
        // TSKeyboardInstallerMain.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertEquals(1, shadowOf(nm).size());
        Notification reminder = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.z_install_main_step2), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TSKeyboardInstallerMain.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        // enabled but not selected: still reminded
        nm.cancelAll();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Lists only this app's IME as enabled; the default input method is still unset, so the
        // reminder must still come.
        shadowOf(imm).setEnabledInputMethodInfoList(java.util.Collections.singletonList(
                new InputMethodInfo(app.getPackageName(), TSGlobalIME.class.getName(), "한글 키보드", null)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertEquals(1, shadowOf(nm).size());

        // enabled and selected: no reminder
        nm.cancelAll();
        // Names this app's IME as the default input method in the short "package/.TSGlobalIME"
        // form; with it both enabled and selected, boot posts nothing.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.TSGlobalIME");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(10);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void installingAndRemovingAPackRefreshesSkinsAndLanguagePacks() {
        // Creating an ImeHost first brings up the keyboard and its singletons, which the skin
        // screen and the pack manager then use.
        new ImeHost();
        TSSkinSettingActivity skins = Robolectric.buildActivity(TSSkinSettingActivity.class).setup().get();
        ListView installed = (ListView) skins.findViewById(R.id.ts_skin_list_view);
        // Only the app's own skin is listed before any pack is installed.
        assertEquals(1, shownRows(installed));
        LanguagePackManager packs = LanguagePackManager.getInstance(app);
        // Taken before the install because the installed pack reports the app's own language pack
        // definitions, which makes the count exactly double.
        int ownPacks = packs.packCount();

        String pack = "com.ralnelia.gkbd.skin.ocean";
        installPack(pack);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)));
        idle(10);
        assertEquals(2, shownRows(installed));
        // The pack adds one skin row and, through the app's languagepack_define seen under its
        // name, as many language packs as the app has itself.
        assertEquals(2 * ownPacks, packs.packCount());

        // The receivers and package are removed before the broadcast, so the refresh finds neither
        // the skin nor the packs.
        removePack(pack);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pack)));
        idle(10);
        assertEquals(1, shownRows(installed));
        assertEquals(ownPacks, packs.packCount());
    }

    /**
     * Installs a skin and language pack package the way the app finds one: receivers for both detect actions and
     * resources of its own, here the app's skinpack_define and languagepack_define seen under the pack's name.
     */
    private void installPack(String pack) {
        final Resources own = app.getResources();
        // The Resources copy shares the app's assets, metrics and configuration; only identifier
        // lookups are changed.
        ImeHost.installPack(pack, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                // Lookups made with the pack's package name are resolved against the app's
                // package, so skinpack_define and languagepack_define are found under the pack.
                return own.getIdentifier(name, type, app.getPackageName());
            }
        }, "com.ralnelia.gkbd.skinpack.TS_SKIN_PACK_DETECT", "com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT");
    }

    private void removePack(String pack) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        // Indexes 0 and 1 match the two receivers that installPack registered for its two detect
        // actions.
        for (int i = 0; i < 2; i++) {
            spm.clearIntentFilterForReceiver(new ComponentName(pack, pack + ".PackReceiver" + i));
        }
        spm.removePackage(pack);
    }

    /** The rows the list shows once laid out again. */
    private static int shownRows(ListView list) {
        // The list refreshes only on a new layout pass, so the child count is read after
        // requesting one and running the looper.
        list.requestLayout();
        idle(10);
        return list.getChildCount();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
