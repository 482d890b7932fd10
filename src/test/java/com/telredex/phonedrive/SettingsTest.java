/*
 * Exercises SettingsActivity the way a user reaches it. MainActivity starts over a temporary
 * storage folder with twelve files and its intro is answered; then each test opens Settings from
 * the menu, acts on rows by adapter position and goes back. openSettings builds SettingsActivity
 * from the intent the main screen started, and back() hands the result to the main screen with
 * receiveResult, which then recreates itself. idle() sleeps and drains the main looper five times
 * so posts from background threads arrive. The checks read stored SettingsParameter values, live
 * HTTP answers on a free port, visibility, themes and started intents.
 */
package com.telredex.phonedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telredex.phonedrive.utils.IabHelper;
import com.telredex.phonedrive.utils.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** The settings rows, used from the app's start: main screen, menu, Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SettingsTest {
    /**
     * A new folder for each test, so every run starts with the same twelve files.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> main;
    private ActivityController<SettingsActivity> settings;
    /**
     * Kept so back() can answer the exact request that started Settings.
     */
    private Intent settingsIntent;

    @Before
    public void startApp() throws Exception {
        File storage = tmp.newFolder("storage");
        // Twelve empty files fill the main screen's list.
        for (int i = 0; i < 12; i++) new File(storage, "file" + i + ".txt").createNewFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch shows the intro; its Next on the last page answers RESULT_OK.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
    }

    @After
    public void closeApp() {
        // settings is null after back(), so only a Settings screen still open at the end is closed
        // here.
        if (settings != null) settings.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void httpPortIsStoredEmptyOrOutOfRangeKeepsItAndServerMovesThere() throws Exception {
        openSettings();
        // A free port is stored first. An empty field and 70000, which is above 65535, are then
        // typed, and the stored value has to stay the first port.
        int port = freePort();
        typePort(port);
        typePort(null);
        typePort(70000);
        assertEquals(port, new SettingsParameter(settings.get()).getHttpPort());
        back();
        // After back the main screen recreates itself and the server must answer 200 on the new
        // port.
        assertEquals(200, httpStatus(port));
    }

    @Test
    public void fileSharingOffStopsServer() throws Exception {
        openSettings();
        int port = freePort();
        typePort(port);
        // Row 1's switch turns file sharing off.
        row(1).findViewById(R.id.switchButton).performClick();
        assertFalse(new SettingsParameter(settings.get()).getFileSharing());
        back();
        // -1 is httpStatus's value for a failed connection, so nothing listens on the port any
        // more.
        assertEquals(-1, httpStatus(port));
        assertEquals(View.GONE, main.get().findViewById(R.id.serverAddress).getVisibility());
        openSettings();
        // Switching it back on makes the server answer on the same port again.
        row(1).findViewById(R.id.switchButton).performClick();
        back();
        assertEquals(200, httpStatus(port));
    }

    @Test
    public void languageChoiceRecreatesSettingsInIt() throws Exception {
        openSettings();
        // Each pair is the label shown in the list, then the title Settings must show in that
        // language.
        String[][] choices = {{"Français", "Paramètres"}, {"简体中文", "设置"}, {"繁體中文", "設定"}};
        for (int i = 0; i < choices.length; i++) {
            SettingsActivity before = settings.get();
            row(3).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
            // Item i + 1 is clicked for choice i, so item 0 is never picked here.
            list.performItemClick(list.getChildAt(i + 1), i + 1, i + 1);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A different instance shows that Settings was recreated rather than updated in place.
            assertNotSame(before, settings.get());
            assertEquals(choices[i][1], settings.get().getTitle().toString());
            assertEquals(choices[i][0], ((TextView) row(3).findViewById(R.id.textView2)).getText().toString());
        }
        back();
        // The main screen takes the last language chosen; texts() joins every visible text,
        // separated by "|".
        assertTrue(texts(main.get().findViewById(R.id.drawer_list)).contains("下載"));
    }

    @Test
    public void lightModeThemesSettingsAndMainOnNextCreation() throws Exception {
        openSettings();
        row(4).findViewById(R.id.switchButton).performClick();
        // The switch rethemes Settings at once. The main screen takes the light theme only after
        // back() recreates it.
        assertEquals(R.style.AppTheme, settings.get().getThemeResId());
        back();
        assertEquals(R.style.AppThemeIntentLight, main.get().getThemeResId());
        openSettings();
        assertEquals(R.style.AppThemeIntentLight, settings.get().getThemeResId());
    }

    @Test
    public void removeAdsAnswersUnpaidAndAdsStay() throws Exception {
        openSettings();
        // Row 5 asks the billing helper; idle() lets its answers post before the toast is read.
        row(5).performClick();
        idle();
        assertEquals(settings.get().getString(R.string.purchase_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(0).getVisibility());
        assertEquals(View.VISIBLE, row(5).getVisibility());
        back();
        // The file list still holds an ad at position 8.
        assertTrue(fileListAdapter().isAdsOnPosition(8));
    }

    @Test
    public void recordedPurchaseHidesRowAndBanners() throws Exception {
        openSettings();
        // A purchase of the remove-ads SKU is recorded before the click, so the purchase check
        // finds it.
        IabHelper.recordPurchaseForTest(settings.get(), new Purchase(SettingsActivity.REMOVE_ADS_SKU, "YOUR_DEVELOPER_PAYLOAD"));
        row(5).performClick();
        idle();
        assertEquals(settings.get().getString(R.string.purchase_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row(0).getVisibility());
        assertEquals(View.GONE, row(5).getVisibility());
        // Rebinding the rows must not carry one switch's listener over to another.
        assertFalse(new SettingsParameter(settings.get()).getLightMode());
        assertTrue(new SettingsParameter(settings.get()).getFileSharing());
        back();
        // No position in the file list holds an ad any more.
        for (int i = 0; i < fileListAdapter().getItemCount(); i++) assertFalse(fileListAdapter().isAdsOnPosition(i));
        openSettings();
        assertEquals(View.GONE, row(0).getVisibility());
        View list = settings.get().findViewById(R.id.settings_recycle_view);
        // The parent's second child stays hidden when Settings is opened again.
        assertEquals(View.GONE, ((ViewGroup) list.getParent()).getChildAt(1).getVisibility());
    }

    @Test
    public void contactUsWritesMailWithDeviceDetails() throws Exception {
        openSettings();
        row(6).performClick();
        // The mail intent is the next activity Settings started.
        Intent mail = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        MailTo mailTo = MailTo.parse(mail.getData().toString());
        assertEquals("support@vendor.example", mailTo.getTo());
        assertEquals("Feedback to Phone Drive Android", mailTo.getSubject());
        // Line endings are normalised so the check works with either CRLF or LF.
        String body = mailTo.getBody().replace("\r\n", "\n");
        assertTrue(body, body.contains("Version: 1.0.0\nDevice: " + Build.MODEL + "\nBrand: " + Build.BRAND
                + "\nOS: " + Build.VERSION.RELEASE + "\nOS Name: VANILLA_ICE_CREAM\n"));
    }

    @Test
    public void aboutShowsManifestVersion() throws Exception {
        openSettings();
        row(7).performClick();
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.versionTextView);
        assertEquals("Version 1.0.0", version.getText().toString()); // versionName in AndroidManifest.xml
    }

    private void openSettings() throws Exception {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Consumes the started intent so later checks see only new starts.
        settingsIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // setup() runs create, start, resume and the later steps before returning.
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        idle();
    }

    /** Back from Settings: its result goes to the main screen, which recreates itself. */
    private void back() throws Exception {
        // The result code and intent are read from the shadow after Settings handles back.
        settings.get().onBackPressed();
        ShadowActivity shadow = shadowOf(settings.get());
        shadowOf(main.get()).receiveResult(settingsIntent, shadow.getResultCode(), shadow.getResultIntent());
        settings.pause().stop().destroy();
        // Cleared so closeApp skips Settings once it is destroyed.
        settings = null;
        idle();
    }

    /** Lets the billing stand-in's setup thread post its answers, then runs what is posted. */
    private static void idle() throws Exception {
        // Five rounds of 20 ms sleep and a full drain let posts that depend on earlier ones also
        // arrive.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int position) {
        RecyclerView list = settings.get().findViewById(R.id.settings_recycle_view);
        // Works only for rows the RecyclerView has laid out; any other position has no holder and
        // fails here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void typePort(Integer port) {
        ((EditText) row(2).findViewById(R.id.editText)).setText(port == null ? "" : port.toString());
    }

    private FileRecyclerViewAdapter fileListAdapter() {
        return (FileRecyclerViewAdapter) ((RecyclerView) main.get().findViewById(R.id.list)).getAdapter();
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed so the app's server can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private static int httpStatus(int port) {
        try {
            // Any failure, such as a refused connection, gives -1 instead of an exception.
            return ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
        } catch (Exception e) {
            return -1;
        }
    }

    private static String texts(View view) {
        // Depth first: each TextView adds its text followed by "|", then the children follow in
        // order.
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Depth first, returning the first view of the type, or null when none matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
