/*
 * Exercises the HTTP file server that MainActivity starts, acting as a browser against 127.0.0.1.
 * setUp points storage at a temporary folder, picks a free port and stores it in SettingsParameter
 * before building the activity, then seeds a subfolder and two files. Most requests go through
 * call(), which opens a closing connection for each request and turns any IO failure into an empty
 * body. Tests compare listings, downloads, zips, uploads and folder edits against the files on
 * disk, and several first GET a folder before posting to it, as the page would.
 */
package com.telredex.phonedrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipFile;

/** Wi-Fi file sharing: a browser's requests to the server that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class WebSharingTest {
    /**
     * Content type of the page's form posts, such as create, rename and delete.
     */
    private static final String FORM = "application/x-www-form-urlencoded";
    /**
     * Content type of a raw upload body.
     */
    private static final String OCTETS = "application/octet-stream";

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private File root;
    private int port;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        root = tempFolder.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        // Port 0 asks the system for a free port, which is released before the server binds it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // Stored before the activity is built, so its server listens on this port.
        new SettingsParameter(RuntimeEnvironment.getApplication()).setHttpPort(port);

        new File(root, "Sub Folder").mkdir();
        write(new File(root, "Sub Folder/inner.txt"), "inner".getBytes("UTF-8"));
        write(new File(root, "my notes.txt"), "hello world\n".getBytes("UTF-8"));
        // 3000 bytes, listed as 2.9 KB since 3000 / 1024 is about 2.93.
        write(new File(root, "blob.bin"), randomBytes(3000, 1));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listingShowsEntriesAndFilesDownloadByteForByte() throws Exception {
        String page = text(call("GET", "/", null, null, null));
        // A folder links to its name with the space as %20 and a trailing slash.
        assertTrue(page, page.contains("<a href=\"Sub%20Folder/\" >Sub Folder</a></td><td class=\"m\">"));
        assertTrue(page, page.matches("(?s).*>Sub Folder</a></td><td class=\"m\">[^<]+</td>"
                + "<td class=\"s\"></td><td class=\"k\">Folder</td>.*"));
        assertTrue(page, page.matches("(?s).*>my notes.txt</a></td><td class=\"m\">[^<]+</td>"
                + "<td class=\"s\">12 B</td><td class=\"k\">Text File</td>.*"));
        assertTrue(page, page.matches("(?s).*>blob.bin</a></td><td class=\"m\">[^<]+</td>"
                + "<td class=\"s\">2.9 KB</td><td class=\"k\">Unknown File Type</td>.*"));

        String sub = text(call("GET", "/Sub%20Folder/", null, null, null));
        assertTrue(sub, sub.contains(">inner.txt</a>"));
        // The subfolder listing shows only its own entries.
        assertFalse(sub, sub.contains("blob.bin"));

        assertArrayEquals(read(new File(root, "blob.bin")), call("GET", "/blob.bin", null, null, null));
        assertEquals("hello world\n", text(call("GET", "/my%20notes.txt", null, null, null)));
        assertEquals("inner", text(call("GET", "/Sub%20Folder/inner.txt", null, null, null)));
        write(new File(root, "C++ 100%.txt"), "plus".getBytes("UTF-8"));
        // The name encodes + as %2B and % as %25; getting the file back shows that + decodes to a
        // plus, not a space.
        assertEquals("plus", text(call("GET", "/C%2B%2B%20100%25.txt", null, null, null)));

        new File(root, "Notes <old>").mkdir();
        String notes = text(call("GET", "/Notes%20%3Cold%3E/", null, null, null));
        // The angle brackets in the folder name come back escaped in the path shown.
        assertTrue(notes, notes.contains("<span id=\"path\">/Notes &lt;old&gt;/</span>"));

        // A file over 2 GB (sparse, so it takes no room) is announced whole, plain or with dl=yes.
        RandomAccessFile disk = new RandomAccessFile(new File(root, "disk.img"), "rw");
        // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647), so a length
        // cut to an int would not match.
        disk.setLength(3L << 30);
        disk.close();
        for (String path : new String[] {"/disk.img", "/disk.img?dl=yes"}) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
            // HEAD returns only the headers, so nothing of the 3 GB file is sent.
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("Connection", "close");
            // getContentLengthLong reads the whole long value of Content-Length.
            assertEquals(path, 3L << 30, connection.getContentLengthLong());
            connection.disconnect();
        }
    }

    @Test
    public void checkedEntriesComeBackAsOneZip() throws Exception {
        byte[] data = randomBytes(5000, 2);
        write(new File(root, "Sub Folder/data 1.bin"), data);
        call("GET", "/Sub%20Folder/", null, null, null);
        // Another tab lists the root meanwhile; the zip still comes from the folder in its address.
        call("GET", "/", null, null, null);

        // The page joins the checked (Uri-encoded) names with "*,*" and encodes the whole once more.
        String selection = URLEncoder.encode("data%201.bin*,*inner.txt", "UTF-8");
        File zip = tempFolder.newFile("selection.zip");
        // The zip name comes last in the path; the folder before it chooses where the selected
        // names are looked up.
        write(zip, call("GET", "/Sub%20Folder/Phone%20Drive.zip?downloads=" + selection, null, null, null));

        ZipFile zipFile = new ZipFile(zip);
        try {
            // Exactly two entries, named with the decoded file names.
            assertEquals(2, zipFile.size());
            assertArrayEquals(data, readAll(zipFile.getInputStream(zipFile.getEntry("data 1.bin"))));
            assertEquals("inner", text(readAll(zipFile.getInputStream(zipFile.getEntry("inner.txt")))));
        } finally {
            zipFile.close();
        }
    }

    @Test
    public void uploadCreatesTheFileAndLeavesAnExistingOneAlone() throws Exception {
        byte[] data = randomBytes(70000, 3);
        // The name comes twice: in the path, encoded twice (%2520), and in X-File-Name, encoded
        // once (%20). A new file answers {success:1}.
        String answer = text(call("POST", "/Sub%20Folder/qqfile=up%2520load.bin", OCTETS, data, "up%20load.bin"));
        assertEquals("{success:1}", answer);
        assertArrayEquals(data, read(new File(root, "Sub Folder/up load.bin")));

        byte[] old = read(new File(root, "my notes.txt"));
        answer = text(call("POST", "/qqfile=my%2520notes.txt", OCTETS, new byte[] {7, 7}, "my%20notes.txt"));
        // An existing name answers {success:2} and the file keeps its old bytes.
        assertEquals("{success:2}", answer);
        assertArrayEquals(old, read(new File(root, "my notes.txt")));
    }

    @Test
    public void aFailedUploadLeavesNoFileSoItCanBeSentAgain() throws Exception {
        byte[] data = randomBytes(3000, 4);
        upload(data);
        // After the failed upload no partial up.bin remains.
        assertFalse(new File(root, "up.bin").exists());

        // The same name can then be uploaded normally.
        assertEquals("{success:1}", text(call("POST", "/qqfile=up.bin", OCTETS, data, "up.bin")));
        assertArrayEquals(data, read(new File(root, "up.bin")));
    }

    /** An upload of up.bin written by hand, with no length given: the sender stops after the body. */
    private void upload(byte[] body) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        try {
            OutputStream out = socket.getOutputStream();
            // No Content-Length and no chunked encoding, so the body can end only when the output
            // is closed.
            out.write(("POST /qqfile=up.bin HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\nX-File-Name: up.bin\r\n"
                    + "Content-Type: " + OCTETS + "\r\n\r\n").getBytes("UTF-8"));
            out.write(body);
            // A half-close signals end of body while the reply can still be read.
            socket.shutdownOutput();
            // The reply is read only to let the server finish; its content is ignored.
            readAll(socket.getInputStream());
        } catch (IOException e) {
            // the server may drop the connection
        } finally {
            socket.close();
        }
    }

    @Test
    public void createRenameAndDeleteInTheListedFolder() throws Exception {
        call("GET", "/", null, null, null);
        // Form values as the page posts them: each name is encoded once before the form encodes it.
        call("POST", "/", FORM, "createFolder=New%2520Folder".getBytes("UTF-8"), null);
        assertTrue(new File(root, "New Folder").isDirectory());

        // renameFile carries the new name and ID the current one; both are encoded twice in the
        // same way.
        call("POST", "/", FORM, "renameFile=renamed%2520notes.txt&ID=my%2520notes.txt".getBytes("UTF-8"), null);
        assertFalse(new File(root, "my notes.txt").exists());
        assertEquals("hello world\n", text(read(new File(root, "renamed notes.txt"))));

        call("GET", "/Sub%20Folder/", null, null, null);
        // The delete acts in Sub Folder, the folder listed last, while blob.bin in the root is
        // left alone.
        call("POST", "/Sub%20Folder/", FORM, "deleteFile=inner.txt".getBytes("UTF-8"), null);
        assertFalse(new File(root, "Sub Folder/inner.txt").exists());
        assertTrue(new File(root, "blob.bin").exists());

        String page = text(call("GET", "/", null, null, null));
        assertTrue(page, page.contains(">New Folder</a>") && page.contains(">renamed notes.txt</a>"));
    }

    @Test
    public void pathsOutsideTheRootGetNothing() throws Exception {
        // secret.txt sits in the temporary root, the parent of the storage root, so it is
        // reachable only by climbing out.
        File secret = new File(tempFolder.getRoot(), "secret.txt");
        write(secret, "top secret".getBytes("UTF-8"));
        call("GET", "/", null, null, null);

        // Plain .., encoded %2e%2e, .. through a subfolder, a listing of the parent, and a zip
        // selection with a twice-encoded ../.
        String[] paths = {"/../secret.txt", "/%2e%2e/secret.txt?dl=yes", "/Sub%20Folder/../../secret.txt", "/../",
                "/Phone%20Drive.zip?downloads=..%252Fsecret.txt"};
        for (String path : paths) {
            String answer = text(call("GET", path, null, null, null));
            // Neither the content nor the file's name may appear in the answer.
            assertFalse(path, answer.contains("top secret") || answer.contains("secret.txt"));
        }
        // Deleting in the parent, renaming into it, and an upload named ../evil.bin must all leave
        // the parent untouched; the upload answers {success:0}.
        call("POST", "/", FORM, "deleteFile=..%252Fsecret.txt".getBytes("UTF-8"), null);
        call("POST", "/", FORM, "renameFile=..%252Fout.txt&ID=my%2520notes.txt".getBytes("UTF-8"), null);
        assertEquals("{success:0}", text(call("POST", "/qqfile=x", OCTETS, new byte[] {1}, "..%2Fevil.bin")));

        assertTrue(secret.exists());
        assertTrue(new File(root, "my notes.txt").exists());
        // No file appears in the temporary root from the rename or the upload.
        assertFalse(new File(tempFolder.getRoot(), "out.txt").exists());
        assertFalse(new File(tempFolder.getRoot(), "evil.bin").exists());
    }

    /** The body of the answer; empty when the server drops the connection. */
    private byte[] call(String method, String path, String type, byte[] body, String fileName) throws IOException {
        // A new connection for each call, closed when the call ends.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // The server leaves the body of a refused upload unread: use each connection once.
        connection.setRequestProperty("Connection", "close");
        if (fileName != null) {
            connection.setRequestProperty("X-File-Name", fileName);
        }
        try {
            if (body != null) {
                connection.setRequestProperty("Content-Type", type);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getInputStream throws for an error status, so error answers come back empty too.
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            return new byte[0];
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static byte[] randomBytes(int size, long seed) {
        byte[] bytes = new byte[size];
        // A fixed seed gives the same bytes on every run.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static void write(File file, byte[] bytes) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    private static String text(byte[] bytes) throws IOException {
        // Bodies and files are read as UTF-8 text.
        return new String(bytes, "UTF-8");
    }
}
