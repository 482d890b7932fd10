/*
 * Runs two MainActivity instances in one Robolectric process, one sending and one receiving, and
 * checks that files picked on the sender reach Downloads/Nearby on the receiver only when the
 * receiver accepts. setUp points external storage at a temporary folder and seeds an empty file, a
 * 150 KB random file and a short text file. It also turns off file sharing and the intro before
 * either activity is built, and builds the receiver before the sender. Each test goes through
 * sendTo, then answer, then waitFor on toasts or saved files, running the main looper by hand
 * while the transfer works on other threads. tearDown dismisses dialogs, pauses both sides and
 * waits briefly before destroying them.
 */
package com.telredex.phonedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Two app instances in one process: one sends files over NSD and the websocket, the other accepts or rejects. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTransferTest {
    /**
     * A new folder for each test, so storage and Downloads/Nearby start empty every time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File storage;
    /**
     * The receiver's save folder; received() and the directory listings in the tests read from it.
     */
    private File nearby;
    /**
     * Kept so the received copy of big.bin can be compared byte for byte.
     */
    private byte[] big;
    private ActivityController<MainActivity> receiverController;
    private ActivityController<MainActivity> senderController;
    private MainActivity receiver;
    private MainActivity sender;

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("storage");
        // Storage and the public directories share one temporary folder, so the Downloads folder
        // and Nearby under it sit inside it too.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        nearby = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Nearby");
        // 150 * 1024 = 153,600 bytes; seed 5 makes the content the same on every run.
        big = new byte[150 * 1024];
        new Random(5).nextBytes(big);
        // A zero-length file covers the empty case of the transfer.
        Files.write(new File(storage, "empty.txt").toPath(), new byte[0]);
        Files.write(new File(storage, "big.bin").toPath(), big);
        Files.write(new File(storage, "note.txt").toPath(), "hello nearby".getBytes("UTF-8"));
        SettingsParameter settings = new SettingsParameter(RuntimeEnvironment.getApplication());
        // Written to the shared settings before any activity is built, so both activities start
        // with sharing off and no intro.
        settings.setFileSharing(false);
        settings.setShowIntro(false);

        // The receiver comes first, so it holds NearbyManager's static advertising flag and the
        // sender's onResume leaves advertising alone. A resumed MainActivity left by an earlier test
        // keeps that flag set, so the receiver goes to the background and back once.
        receiverController = start("Receiver Phone").pause().resume();
        receiver = receiverController.get();
        // Built second; start() sets its own Bluetooth name just before setup.
        senderController = start("Sender Phone");
        sender = senderController.get();
    }

    @After
    public void tearDown() throws Exception {
        // Any dialog still on screen is closed so none outlives the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        senderController.pause();
        receiverController.pause();
        // A fixed 300 ms pause, run through waitFor so posted tasks keep running, gives the
        // sockets time to close after pause and before destroy.
        final long end = System.currentTimeMillis() + 300;
        waitFor("sockets to close", () -> System.currentTimeMillis() > end);
        senderController.destroy();
        receiverController.destroy();
    }

    /**
     * The shadow Bluetooth adapter is shared, so its name is set immediately before each setup;
     * the tests expect each activity to show the name set before its own setup.
     */
    private static ActivityController<MainActivity> start(String deviceName) {
        BluetoothAdapter.getDefaultAdapter().setName(deviceName);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper one task at a time (so each progress message can be seen) until the
     * condition holds; the transfer itself runs on AndroidAsync's threads.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 20 s limit on the whole wait; past it the test fails, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // When nothing is queued, sleep 10 ms so background threads can post. Otherwise run a
            // single task and check again, so states that last only one task can still be seen.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    private static void tapFile(MainActivity activity, String name) {
        // Measuring and laying out at 480 by 4000 px makes the RecyclerView create its rows.
        // Without a layout it has no children to click.
        RecyclerView list = activity.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.rowText);
            if (text != null && text.getText().toString().equals(name)) {
                list.getChildAt(i).performClick();
                // Runs the work the click posted before the next file is tapped.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no laid-out row shows exactly this name.
        throw new AssertionError(name + " not shown");
    }

    /** Send, select the files, Send again, tap the receiver in the device list; returns the send dialog. */
    private Dialog sendTo(String receiverName, String... files) throws Exception {
        shadowOf(sender).clickMenuItem(R.id.action_send);
        for (String file : files) {
            tapFile(sender, file);
        }
        shadowOf(sender).clickMenuItem(R.id.action_send);
        // The newest dialog is the device picker that the second Send opened.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final ListView devices = dialog.findViewById(R.id.deviceList);
        // Discovery finishes later; only the receiver is expected to appear, so the list must hold
        // exactly one entry.
        waitFor("the receiver in the device list", () -> devices.getCount() > 0);
        assertEquals(1, devices.getCount());
        assertEquals(receiverName, devices.getItemAtPosition(0));
        // The progress bar stays hidden until a device is chosen.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());

        // Passing the adapter's view for position 0 stands in for a tap on that row; the status
        // then has to read the connecting text.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        TextView status = dialog.findViewById(R.id.statusText);
        assertEquals(sender.getString(R.string.connecting_to, receiverName), status.getText().toString());
        return dialog;
    }

    /** Waits for the receiver's question about the sender and answers it. */
    private void answer(String senderName, int button) throws Exception {
        // Built from the same string resource the app uses, so the format and argument match
        // exactly.
        final String question = receiver.getString(R.string.accept_files_from, senderName);
        waitFor("the receiver's question", () -> {
            // The newest dialog counts only while it shows this question. A dialog without a
            // standard message view gives null and keeps the wait going.
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView message = latest.findViewById(android.R.id.message);
            return latest.isShowing() && message != null && question.equals(message.getText().toString());
        });
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(button).performClick();
        // button is a DialogInterface constant: BUTTON_POSITIVE accepts and BUTTON_NEGATIVE
        // rejects.
        waitFor("the answer", () -> !dialog.isShowing());
    }

    private boolean received(String name, byte[] content) throws Exception {
        File file = new File(nearby, name);
        // False when the file is missing, is not a regular file, or differs in any byte.
        return file.isFile() && Arrays.equals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void acceptedFilesArriveByteForByteInDownloadsNearby() throws Exception {
        final Dialog dialog = sendTo("Receiver Phone", "empty.txt", "big.bin", "note.txt");
        final TextView status = dialog.findViewById(R.id.statusText);
        answer("Sender Phone", DialogInterface.BUTTON_POSITIVE);
        // Taken right after accepting: the newest dialog is the receiver's progress dialog.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the sending to start", () -> status.getText().toString().startsWith("Sending"));

        // The transfer runs on while the main looper waits, so the progress posts queue up behind it.
        long end = System.currentTimeMillis() + 20000;
        // Sleeps without running the looper, so every progress post queues up; the waitFor below
        // then plays them back one at a time.
        while (!received("note.txt", "hello nearby".getBytes("UTF-8")) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // An extra 500 ms lets the last posts from both sides join the queue.
        Thread.sleep(500);

        // Every text the two progress views take is seen, as the looper runs one task at a time.
        final Set<String> shown = new HashSet<>();
        // After each task both progress texts are recorded, so values that are shown only briefly
        // are still caught.
        waitFor("the files sent and saved", () -> {
            shown.add(status.getText().toString());
            if (progress.isShowing()) {
                shown.add(((TextView) progress.findViewById(android.R.id.message)).getText().toString());
            }
            return ShadowToast.showedToast(sender.getString(R.string.files_sent))
                    && ShadowToast.showedToast(receiver.getString(R.string.files_received));
        });
        List<String> names = Arrays.asList("empty.txt", "big.bin", "note.txt");
        for (String text : shown) {
            // For "Sending big.bin (2 of 3) 100%", group 2 is big.bin, group 3 is 2 and group 4 is
            // 3. 2 - 1 = 1 picks names[1], which is big.bin, so every text must name the file at
            // its position in the selection order.
            Matcher matcher = Pattern.compile("(Sending|Receiving) (.+) \\((\\d+) of (\\d+)\\) \\d+%").matcher(text);
            if (matcher.matches()) {
                assertEquals(text, "3", matcher.group(4));
                assertEquals(text, names.get(Integer.parseInt(matcher.group(3)) - 1), matcher.group(2));
            }
        }
        assertTrue("sender progress shown", shown.contains("Sending big.bin (2 of 3) 100%"));
        assertTrue("receiver progress shown", shown.contains("Receiving big.bin (2 of 3) 100%"));

        assertTrue(received("empty.txt", new byte[0]));
        assertTrue(received("big.bin", big));
        assertTrue(received("note.txt", "hello nearby".getBytes("UTF-8")));
        // Exactly three entries, so nothing else is left in the folder.
        assertEquals(3, nearby.list().length);
        assertFalse(dialog.isShowing());
        // The sender's title is back to the app name after the batch.
        assertEquals(sender.getString(R.string.app_name), sender.getTitle().toString());
    }

    @Test
    public void aFileThatCannotBeWrittenIsNeitherKeptNorAcknowledged() throws Exception {
        // Storage full for big.bin: its place in Downloads/Nearby is a link to /dev/full.
        nearby.mkdirs();
        Files.createSymbolicLink(new File(nearby, "big.bin").toPath(), new File("/dev/full").toPath());
        sendTo("Receiver Phone", "note.txt", "big.bin");
        answer("Sender Phone", DialogInterface.BUTTON_POSITIVE);
        // The sender still reports the batch as finished even though one file failed.
        waitFor("the batch to end", () -> ShadowToast.showedToast(sender.getString(R.string.files_sent)));
        assertTrue(received("note.txt", "hello nearby".getBytes("UTF-8")));
        // Only note.txt remains, so big.bin, including the link put there, is not kept.
        assertEquals(Arrays.asList("note.txt"), Arrays.asList(nearby.list()));
    }

    @Test
    public void aRejectedSecondTrySendsNothingAndTellsTheSender() throws Exception {
        sendTo("Receiver Phone", "note.txt");
        answer("Sender Phone", DialogInterface.BUTTON_POSITIVE);
        // An accepted first transfer shows that the pair works before the rejection is tried.
        waitFor("the first file", () -> ShadowToast.showedToast(sender.getString(R.string.files_sent))
                && received("note.txt", "hello nearby".getBytes("UTF-8")));

        // The second try uses the same two activities.
        Dialog dialog = sendTo("Receiver Phone", "empty.txt", "big.bin");
        answer("Sender Phone", DialogInterface.BUTTON_NEGATIVE);
        waitFor("the sender told", () -> ShadowToast.showedToast(sender.getString(R.string.connection_rejected)));
        // 500 ms of looper running gives any late file time to arrive before the folder is
        // checked.
        final long end = System.currentTimeMillis() + 500;
        waitFor("a late file", () -> System.currentTimeMillis() > end);
        assertEquals(Arrays.asList("note.txt"), Arrays.asList(nearby.list()));
        // The sender's device dialog closes once the rejection arrives.
        assertFalse(dialog.isShowing());
    }
}
