/*
 * Robolectric tests that drive the dictionary download screen, the skin list with its new-skins
 * badge and the version check against a local VendorServer serving a catalogue directory. Each
 * test starts the server before building the screens that read from it. The server is stopped in
 * the @After step, so the next test can bind its port again. Because the screens load from the
 * server on their own threads, the tests wait by pumping the main looper (waitFor), rebuild list
 * rows with relayout, and press buttons with real touch events (tap).
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.language.LanguagePackManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import vendorserver.VendorServer;

/** The dictionary download screen and the screens fed by the vendor server stand-in (its catalogue in a temp copy). */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndServerTest {
    /**
     * Holds the catalogue copies made by catalogue(); JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() {
        // Resets the process-wide singletons before each test, so nothing loaded or saved by an
        // earlier test carries over.
        ImeHost.freshSingletons();
    }

    @After
    public void stopServer() {
        // Runs even when a test fails, so the port is free for the next test's startServer.
        VendorServer.stop();
    }

    @Test
    public void dictionaryScreenOffersTheSpanishPackFromTheCatalogueAndDeletesItOnceInstalled() throws Exception {
        // ko and en have built-in dictionaries; es is offered for download from the catalogue
        startServer(VendorServer.DEFAULT_DIR);
        // Built only after the server is up, because the screens it opens read the catalogue from
        // the server.
        TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        SettingsScreensTest.tapRow(settings.findViewById(R.id.ts_pref_list), "사전 다운로드");
        Intent open = shadowOf(settings).getNextStartedActivity();
        TSDictionaryDownloadActivity screen = Robolectric.buildActivity(TSDictionaryDownloadActivity.class, open).setup().get();
        // The catalogue arrives on another thread, and the es row appears only once its pack is
        // known.
        waitFor(() -> LanguagePackManager.isLoaded("es"));
        ListView rows = (ListView) screen.findViewById(R.id.ts_setting_list_view);
        // getChildCount and getChildAt see only rows that have been laid out, so the list is laid
        // out again before it is read.
        relayout(rows);
        assertEquals(3, rows.getChildCount());
        // The two built-in packs can come in either order, so the regex accepts either title in
        // row 0 or row 1.
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            assertTrue(((TextView) row.findViewById(R.id.text_view)).getText().toString().matches("한국어\\(Korean\\)|English\\(English\\)"));
            assertEquals(View.VISIBLE, row.findViewById(R.id.text_view_installed).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.btn_download).getVisibility());
        }
        View es = rows.getChildAt(2);
        assertEquals("Español(Spanish)", ((TextView) es.findViewById(R.id.text_view)).getText().toString());
        assertEquals(View.GONE, es.findViewById(R.id.text_view_installed).getVisibility());
        // The label is read from the button's field named text through reflection.
        assertEquals("다운로드", ReflectionHelpers.getField(es.findViewById(R.id.btn_download), "text"));
        tap(es.findViewById(R.id.btn_download));
        idle();
        // This intent is recorded on the application's shadow, not on the settings activity's.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.ralnelia.gkbd.lang.es", page.getDataString());
        // in debug mode the same button opens the vendor's own download page for the package, over HTTPS
        SettingsScreensTest.turnOnDebugMode(settings.findViewById(R.id.ts_pref_list));
        tap(es.findViewById(R.id.btn_download));
        idle();
        // With debug mode on, the same row's button opens a different HTTPS page, built from the
        // language code and the package name.
        assertEquals("https://m.vendor.example/appmng/keyboard/dic_download_apk.php?ver=es&type=apk&package=com.ralnelia.gkbd.lang.es",
                shadowOf(app).getNextStartedActivity().getDataString());

        // the host installs the pack from its page: the row offers to delete it, which asks to uninstall it
        String pack = "com.ralnelia.gkbd.lang.es";
        // Registers a package whose resources declare the langcode es and the detect action; the
        // PACKAGE_ADDED broadcast then makes the screen look again.
        ImeHost.installPack(pack, new SkinScreensTest.PackResources(app, "languagepack_define", "{\"languagepack\":[{\"langcode\":\"es\"}]}"),
                "com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)));
        // The adapter may hand out a new view for the row, so row 2 is fetched again after the
        // layout.
        relayout(rows);
        es = rows.getChildAt(2);
        assertEquals("삭제", ReflectionHelpers.getField(es.findViewById(R.id.btn_download), "text"));
        tap(es.findViewById(R.id.btn_download));
        idle();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + pack, uninstall.getDataString());
    }

    /**
     * Native graphics mode is needed because badgePixels reads real pixel colours from the drawn
     * keyboard.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newSkinsBadgeLeadsToTheCataloguesPaidAndFreeSkinsWithTheirIcons() throws Exception {
        startServer(VendorServer.DEFAULT_DIR);
        ImeHost host = new ImeHost();
        // the list version arrives while the keyboard is up; the next time it comes up the menu key has the badge
        waitFor(() -> {
            // The badge shows only on the next start after the list version has arrived, so each
            // poll restarts the input before counting pixels.
            host.startInput();
            return badgePixels(host) > 0;
        });

        TSSkinSettingActivity screen = Robolectric.buildActivity(TSSkinSettingActivity.class).setup().get();
        ListView rows = (ListView) screen.findViewById(R.id.ts_skin_list_view);
        tap(screen.findViewById(R.id.btn_paid));
        // Icons load on background threads, so the test waits until both rows show a preview
        // instead of the spinner.
        waitFor(() -> shownIcons(rows) == 2);
        assertEquals("  1. Sunset|  2. Night|", titles(rows));
        tap(screen.findViewById(R.id.btn_free));
        // After the switch, the paid rows may still show their two icons, so the titles must also
        // show the free list.
        waitFor(() -> shownIcons(rows) == 2 && titles(rows).startsWith("  1. Ocean"));
        assertEquals("  1. Ocean|  2. Forest|", titles(rows));

        // the skin list of this version has been shown: the badge goes
        host.startInput();
        // Showing the skin list for this version clears the badge, and the next start draws no
        // badge pixels.
        assertEquals(0, badgePixels(host));
    }

    /** Pixels of the "new" badge's red drawn around the menu (⚙) key. */
    private static int badgePixels(ImeHost host) {
        // Draws the whole keyboard into an ARGB bitmap. It then counts the pixels exactly equal to
        // the badge red in the area from one key height above the key down to its bottom, and from
        // its left edge to one key width past its right edge. For example, a 100×60 key at left 0
        // and top 200 scans y 140–259 and x 0–199.
        Bitmap shot = Bitmap.createBitmap(host.keyboard().getWidth(), host.keyboard().getHeight(), Bitmap.Config.ARGB_8888);
        host.keyboard().draw(new Canvas(shot));
        Rect key = host.key("KEYCODE_USER_SETTING").getBounds();
        int count = 0;
        // Both ranges are clamped to the bitmap, so a key at the top or right edge does not read
        // outside it.
        for (int y = Math.max(0, key.top - key.height()); y < Math.min(shot.getHeight(), key.bottom); y++) {
            for (int x = Math.max(0, key.left); x < Math.min(shot.getWidth(), key.right + key.width()); x++) {
                // Only exact colour matches count, so blended edge pixels are left out. The result
                // is only tested as zero or above zero.
                if (shot.getPixel(x, y) == 0xffe53935) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void versionRowReportsLatestOrOffersTheUpdateByTheCataloguesVersion() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The catalogue lists 1.0, the same version the dialog reports as current, so the check
        // finds nothing newer.
        startServer(catalogue("1.0"));
        TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.ts_pref_list);
        clickRow(rows, "버전 정보");
        // The version is fetched on another thread, so the test polls the dialog text.
        waitFor(() -> dialogMessage().equals("최신 버전입니다"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // No update notification is posted while the installed version is the latest.
        assertEquals(0, shadowOf(nm).size());

        VendorServer.stop();
        // Restarted on a catalogue listing 1.1, which is newer than the installed 1.0.
        startServer(catalogue("1.1"));
        clickRow(rows, "버전 정보");
        waitFor(() -> dialogMessage().endsWith("현재 버전: 1.0\n최신 버전: 1.1"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // "yes" opens the app's download page, and so does the update notification
        String download = "https://m.vendor.example/appmng/download.php?os=android&pkg=com.ralnelia.input.koreanlite";
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(download, shadowOf(app).getNextStartedActivity().getDataString());
        // The notification is checked only after the positive button, where exactly one has been
        // posted.
        assertEquals(1, shadowOf(nm).size());
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("새 버전이 있습니다.", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent wraps the same download page as the button.
        assertEquals(download, shadowOf(notice.contentIntent).getSavedIntent().getDataString());
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "" before any dialog exists, so the waitFor conditions can call equals or
        // endsWith without a null check.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private static void clickRow(ListView rows, String title) {
        // Finds the row by its title, then clicks it with a freshly made view for that position,
        // as a list does on a tap.
        int row = PurchaseGateTest.rowOf(rows, title);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        idle();
    }

    /** Rows of the laid-out list whose icon is shown (no loading spinner). */
    private static int shownIcons(ListView rows) {
        // Relayout first, so that the rows read are the current ones for the adapter.
        relayout(rows);
        int count = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // An icon counts as shown only when the view tagged preview is visible and the view
            // tagged loadingv is gone, which means the load has finished.
            if (row.findViewWithTag("preview").getVisibility() == View.VISIBLE && row.findViewWithTag("loadingv").getVisibility() == View.GONE) {
                count++;
            }
        }
        return count;
    }

    private static String titles(ListView rows) {
        // Joins each row's title with a trailing '|', for example "  1. Sunset|  2. Night|".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            sb.append(((TextView) rows.getChildAt(i).findViewWithTag("titleview")).getText()).append('|');
        }
        return sb.toString();
    }

    /** A copy of the stand-in's catalogue dir; appVersion replaces the app's latest version. */
    private File catalogue(String appVersion) throws IOException {
        // Copies every file of the default directory except .java files into a fresh temp folder,
        // so the shared default catalogue is never changed.
        File dir = tmp.newFolder();
        for (File f : VendorServer.DEFAULT_DIR.listFiles()) {
            if (!f.getName().endsWith(".java")) {
                Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
            }
        }
        File cat = new File(dir, "catalogue.txt");
        String text = new String(Files.readAllBytes(cat.toPath()), StandardCharsets.UTF_8);
        // (?m) lets ^ match at each line start. [^|]+ takes the old version with its spaces, so
        // "app | com.ralnelia.input.koreanlite | 1.0 |" becomes "... | 1.1 |". Only the first
        // matching line changes, and the text stays as it was if no line matches.
        text = text.replaceFirst("(?m)^app \\| com.ralnelia.input.koreanlite \\| [^|]+\\|", "app | com.ralnelia.input.koreanlite | " + appVersion + " |");
        Files.write(cat.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Port 443 is one per machine: another run may hold it for a while. */
    private static void startServer(File dir) throws Exception {
        // Retries the bind up to 61 times, 2 s apart (about two minutes), and rethrows the last
        // BindException. Any other exception propagates at once.
        for (int i = 0; ; i++) {
            try {
                VendorServer.start(dir);
                return;
            } catch (java.net.BindException e) {
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(2000);
            }
        }
    }

    /** Runs the main looper until the condition holds (the loaders answer on their own threads). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds. Each round advances the paused main looper by 20 ms, so that delayed
        // posts run, and sleeps 20 ms of real time, so that the loader threads can answer. That is
        // about 10 s in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle lets the answer's posted work finish. The assert then fails with "timed
        // out" if the condition still does not hold.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void relayout(View v) {
        // requestLayout only marks the view; the idle that follows runs the layout pass.
        v.requestLayout();
        idle();
    }

    /** A finger down and up in the middle of the view; what it starts may run a little later. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are local to the view, so the events are dispatched straight to it at its
        // centre. The up event comes 50 ms after the down event.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        // Advances the looper 200 ms so that clicks the view posts for later also run before the
        // test reads their result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
