/*
 * Drives MainActivity end to end under Robolectric over a temporary folder set as external
 * storage. Each test writes files with chosen modification times, starts the activity with the
 * intro turned off, and lets the main looper run before it reads the list. The list is laid out
 * tall enough to hold every row. Helpers click rows, menu items and dialog buttons, and some tests
 * also read stored settings, started intents and toasts. The tests cover the intro, sorting and
 * view styles, search, selection and rename, zip with a password, thumbnails on reused rows, the
 * viewer for each file kind, and drawer categories.
 */
package com.telredex.phonedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gives each test a fresh folder, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;
    private SettingsParameter settings;

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("storage");
        // Both the storage directory and the public directory point at the same folder, so the app
        // lists the files written here whichever one it asks for.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        settings = new SettingsParameter(RuntimeEnvironment.getApplication());
        // Sharing is set off before any activity is built, so each test starts the app in the same
        // state.
        settings.setFileSharing(false);
    }

    /**
     * Creates missing parent folders and sets the modification time in milliseconds, so a date
     * sort has a known order; for example 3000 sorts as newer than 1000.
     */
    private File write(String path, String text, long modified) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    private ActivityController<MainActivity> launch() {
        // Turning the intro off before setup keeps MainActivity from starting IntroActivity, which
        // the first test shows it does otherwise.
        settings.setShowIntro(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private MainActivity start() {
        return launch().get();
    }

    private static void idle() {
        // Advances the looper's clock by 300 ms and runs every task due by then, including delayed
        // posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    /** The names the list shows, top to bottom. */
    private static List<String> shown(Activity activity) {
        RecyclerView list = list(activity);
        // RecyclerView binds rows only during layout; at 4000 pixels tall every row in these tests
        // is laid out, so none is left out of the count.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.rowText);
            // Children without a rowText view are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(Activity activity, String name) {
        // Called for its layout, so the rows exist before they are searched.
        shown(activity);
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.rowText);
            if (text != null && text.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the name that was not found.
        throw new AssertionError(name + " not shown");
    }

    private static void tap(Activity activity, String name) {
        row(activity, name).performClick();
        idle();
    }

    private static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The first view of the given class in the tree under view. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking a view before its children; gives null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    private static void answerDialog(String text) {
        // Uses the most recently shown dialog, so the dialog must be open before this is called.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void startShowsIntroOnceThenTheStorageFiles() throws Exception {
        write("hello.txt", "hi", 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();

        // On a first start the activity opens the intro and waits for its result.
        Intent intro = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        android.support.v4.view.ViewPager pager = introActivity.findViewById(R.id.view_pager);
        // Jumps to the page at index 3 without animation; the next button is visible there, and
        // clicking it finishes the intro.
        pager.setCurrentItem(3, false);
        View next = introActivity.findViewById(R.id.nextButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        assertTrue(introActivity.isFinishing());
        // Robolectric does not hand results back by itself, so the intro's result code and data
        // are passed to MainActivity here.
        shadowOf(activity).receiveResult(intro, shadowOf(introActivity).getResultCode(), shadowOf(introActivity).getResultIntent());

        assertEquals(Arrays.asList("Android", "hello.txt"), shown(activity));
        controller.destroy();
        // A fresh activity after the intro was finished starts nothing, so the choice was saved.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void browseSortsFoldersFirstInEachViewStyleAndOpensFolders() throws Exception {
        write("b.txt", "b", 3000);
        write("A.pdf", "a", 1000);
        write("c.doc", "c", 2000);
        write("zdir/inner.txt", "i", 1000);
        write(".hidden", "h", 1000);
        // Set after inner.txt is written, because writing into the folder changes its time.
        new File(storage, "zdir").setLastModified(500);
        MainActivity activity = start();

        // Folders come first, then names in order regardless of capitals, so A.pdf comes before
        // b.txt.
        assertEquals(Arrays.asList("Android", "zdir", "A.pdf", "b.txt", "c.doc"), shown(activity));
        assertEquals("1 items", ((TextView) row(activity, "zdir").findViewById(R.id.rowSize)).getText().toString());
        menu(activity, R.id.action_sort_type);
        // Sorted by type, the files follow their extensions: doc, pdf, txt.
        assertEquals(Arrays.asList("Android", "zdir", "c.doc", "A.pdf", "b.txt"), shown(activity));
        menu(activity, R.id.action_sort_date);
        menu(activity, R.id.action_sort_direction);
        // Newest first: b.txt at 3000, c.doc at 2000, A.pdf at 1000; the folders still stay on
        // top.
        assertEquals(Arrays.asList("Android", "zdir", "b.txt", "c.doc", "A.pdf"), shown(activity));
        // The choices are saved: sort type 2 after picking date, and descending.
        assertEquals(2, settings.getSortType());
        assertFalse(settings.getSortAscending());

        menu(activity, R.id.action_view_icon);
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        // The grid shows the same five entries as the list.
        assertEquals(5, shown(activity).size());
        menu(activity, R.id.action_view_list);
        assertFalse(list(activity).getLayoutManager() instanceof GridLayoutManager);
        // Rows in the list style have no date view.
        assertEquals(null, row(activity, "b.txt").findViewById(R.id.rowDate));
        assertEquals(2, settings.getViewSetting());

        tap(activity, "zdir");
        assertEquals(Arrays.asList("inner.txt"), shown(activity));
        // Back from a subfolder returns to its parent with all five entries; back at the top
        // closes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(5, shown(activity).size());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchIgnoresCapitals() throws Exception {
        write("Report.pdf", "r", 1000);
        write("notes.txt", "n", 1000);
        MainActivity activity = start();

        activity.findViewById(R.id.action_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        // Only Report.pdf matches the query; clearing it brings back all three entries.
        search.setQuery("Report", false);
        assertEquals(Arrays.asList("Report.pdf"), shown(activity));
        search.setQuery("", false);
        assertEquals(3, shown(activity).size());
    }

    @Test
    public void editSelectsAndRenamesInsideTheRightFolder() throws Exception {
        // The folder and the file share the name notes, to check that the rename acts on the file
        // inside the folder and not on the folder.
        write("notes/notes", "keep", 1000);
        write("notes/other.txt", "o", 1000);
        MainActivity activity = start();
        tap(activity, "notes");

        // A long press starts selection with that row and the title shows the count; later taps
        // toggle rows.
        row(activity, "notes").performLongClick();
        idle();
        assertEquals(activity.getString(R.string.selected_count, 1), activity.getTitle().toString());
        tap(activity, "other.txt");
        assertEquals(activity.getString(R.string.selected_count, 2), activity.getTitle().toString());
        menu(activity, R.id.action_deselect_all);
        assertEquals(activity.getString(R.string.selected_count, 0), activity.getTitle().toString());
        menu(activity, R.id.action_select_all);
        assertEquals(activity.getString(R.string.selected_count, 2), activity.getTitle().toString());

        // The rename button on the row opens a dialog that takes the new name.
        row(activity, "notes").findViewById(R.id.renameButton).performClick();
        idle();
        answerDialog("renamed");
        // The old content under the new name shows that the file inside notes was renamed.
        assertEquals("keep", new String(Files.readAllBytes(new File(storage, "notes/renamed").toPath()), "UTF-8"));
        assertTrue(shown(activity).contains("renamed"));

        // Done ends selection, and the title goes back to the folder's name.
        menu(activity, R.id.action_done);
        assertEquals("notes", activity.getTitle().toString());
    }

    @Test
    public void zipWithPasswordAndUnzipBack() throws Exception {
        File data = write("data.bin", "secret bytes", 1000);
        MainActivity activity = start();

        row(activity, "data.bin").performLongClick();
        idle();
        // Zips the selected file with the password pw into data.bin.zip beside it.
        menu(activity, R.id.action_zip);
        answerDialog("pw");
        assertTrue(shown(activity).contains("data.bin.zip"));
        // Changes the original, so that a later unzip that overwrites it can be seen.
        Files.write(data.toPath(), "changed".getBytes("UTF-8"));

        tap(activity, "data.bin.zip");
        // A wrong password leaves the file as it was and shows the unzip_fail toast.
        answerDialog("wrong");
        assertEquals("changed", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        assertEquals(activity.getString(R.string.unzip_fail, "data.bin.zip"), ShadowToast.getTextOfLatestToast());

        tap(activity, "data.bin.zip");
        // The right password restores the zipped bytes over the changed file without adding
        // another entry to the list.
        answerDialog("pw");
        assertEquals("secret bytes", new String(Files.readAllBytes(data.toPath()), "UTF-8"));
        assertEquals(Arrays.asList("Android", "data.bin", "data.bin.zip"), shown(activity));
    }

    @Test
    public void longPressOnASearchResultSelectsThatFile() throws Exception {
        write("notes.txt", "n", 1000);
        MainActivity activity = start();

        activity.findViewById(R.id.action_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setQuery("notes", false);
        row(activity, "notes.txt").performLongClick();
        idle();
        assertEquals(activity.getString(R.string.selected_count, 1), activity.getTitle().toString());
        // The marks follow the files: Android, shown again in the row that the result held, is
        // not marked.
        assertTrue(marked(activity, "notes.txt"));
        search.setQuery("", false);
        assertFalse(marked(activity, "Android"));
        assertTrue(marked(activity, "notes.txt"));
        // A tap on a result toggles that file.
        search.setQuery("notes", false);
        // The first tap unmarks the file and the second marks it again, before zipping with an
        // empty password.
        tap(activity, "notes.txt");
        assertEquals(activity.getString(R.string.selected_count, 0), activity.getTitle().toString());
        tap(activity, "notes.txt");
        menu(activity, R.id.action_zip);
        answerDialog("");
        assertTrue(new File(storage, "notes.txt.zip").isFile());
        // Only the marked file is zipped; the entry that was shown again in that row is not.
        assertFalse(new File(storage, "Android.zip").exists());
    }

    private static boolean marked(Activity activity, String name) {
        ImageView mark = row(activity, name).findViewById(R.id.selectImage);
        // Equal constant states mean the mark shows the same drawable resource as edit_on.
        return mark.getDrawable().getConstantState() == activity.getDrawable(R.drawable.edit_on).getConstantState();
    }

    @Test
    public void aThumbnailLandsOnlyOnTheRowOfItsFile() throws Exception {
        // Thirty text files, a10 to a39, with z.png sorting after them, so the list has many rows
        // and rows get reused.
        for (int i = 10; i < 40; i++) {
            write("a" + i + ".txt", "a", 1000);
        }
        File photo = new File(storage, "z.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A real 8 by 8 PNG, so a thumbnail can be decoded from it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MainActivity activity = start();
        FileRecyclerViewAdapter adapter = (FileRecyclerViewAdapter) list(activity).getAdapter();

        // z.png is first shown as a search result; its row then shows a10.txt while its
        // thumbnail is still on the way.
        activity.findViewById(R.id.action_search).performClick();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setQuery("z.png", false);
        shown(activity);
        // Waits up to 5 seconds of real time for the thumbnail, loaded off the main thread, to
        // reach the memory cache under the file's path; the loop ends either way.
        long end = System.currentTimeMillis() + 5000;
        while (adapter.getBitmapFromMemCache(photo.getPath()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        search.setQuery("a10", false);
        ImageView icon = row(activity, "a10.txt").findViewById(R.id.rowImage);
        Drawable textIcon = icon.getDrawable();
        idle();
        // After pending main-thread work has run, a10.txt's row keeps its own icon, so the
        // thumbnail did not land on the reused row.
        assertSame(textIcon, ((ImageView) row(activity, "a10.txt").findViewById(R.id.rowImage)).getDrawable());
        search.setQuery("z.png", false);
        // Back on z.png, its own row shows the decoded thumbnail as a bitmap.
        assertTrue(((ImageView) row(activity, "z.png").findViewById(R.id.rowImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void eachKindOpensItsViewer() throws Exception {
        File song = write("song.mp3", "mp3", 1000);
        write("other.wav", "wav", 1000);
        File video = write("clip.mp4", "mp4", 1000);
        File page = write("page.html", "<p>x</p>", 1000);
        write("photo.png", "png", 1000);
        write("book.pdf", "pdf", 1000);
        // Gives the player a 5000 ms duration and no preparation delay for the mp3, plus a title
        // that the dialog should show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "A Song");
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so each can be checked once the activity is
        // destroyed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        tap(activity, "clip.mp4");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), intent.getComponent().getClassName());
        // Video goes to VideoPlayer as a file URI string, while the html page and the image go to
        // HTMLViewer as an absolute path with a title.
        assertEquals(android.net.Uri.fromFile(video).toString(), intent.getStringExtra("file"));

        for (String name : new String[] {"page.html", "photo.png"}) {
            tap(activity, name);
            intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(HTMLViewer.class.getName(), intent.getComponent().getClassName());
            assertEquals(new File(storage, name).getAbsolutePath(), intent.getStringExtra("file"));
            assertEquals(name, intent.getStringExtra("title"));
        }
        // Opens the viewer with the last intent, the one for photo.png.
        HTMLViewer viewer = Robolectric.buildActivity(HTMLViewer.class, intent).setup().get();
        idle();
        // The viewer loads the file as a file URL and takes the name as its title.
        assertEquals("file://" + new File(storage, "photo.png").getAbsolutePath(), shadowOf(viewer.wv).getLastLoadedUrl());
        assertEquals("photo.png", viewer.getTitle().toString());

        tap(activity, "book.pdf");
        intent = shadowOf(activity).getNextStartedActivity();
        // The pdf is handed to another app through ACTION_VIEW with its MIME type.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());

        tap(activity, "song.mp3");
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertEquals("A Song", ((TextView) player.findViewById(R.id.title)).getText().toString());
        // Closed, the player stops updating its position; the app gone, the player is freed.
        SeekBar seek = player.findViewById(R.id.seek);
        player.cancel();
        idle();
        // Three seconds of looper time after the dialog is cancelled leave the seek bar where it
        // was, so updates stopped on close.
        int progress = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(progress, seek.getProgress());
        // After the activity is destroyed, every player created is in the END state, so each one
        // was released.
        controller.pause().stop().destroy();
        for (MediaPlayer mediaPlayer : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        }
    }

    @Test
    public void drawerCategoryListsFilesOfItsKindFromSubfolders() throws Exception {
        write("a.jpg", "j", 1000);
        write("deep/er/b.png", "p", 1000);
        write("deep/c.txt", "t", 1000);
        MainActivity activity = start();

        RecyclerView drawer = activity.findViewById(R.id.drawer_list);
        // The drawer is laid out so its rows exist; the Photos row is then found by its text.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 300, 2000);
        View photos = null;
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView title = drawer.getChildAt(i).findViewById(R.id.textView);
            if (title.getText().toString().equals(activity.getString(R.string.photos))) {
                photos = drawer.getChildAt(i);
            }
        }
        photos.performClick();
        idle();
        // The Photos category finds images in the root and in nested folders, but leaves out the
        // text file.
        assertEquals(Arrays.asList("a.jpg", "b.png"), shown(activity));
        // Only the storage root is in the activity's storage list.
        assertArrayEquals(new String[] {storage.getAbsolutePath()}, activity.mStorageList.toArray());
    }
}
