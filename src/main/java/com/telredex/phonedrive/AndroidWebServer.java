/*
 * Serves a folder tree of the device over HTTP with NanoHTTPD and lets a browser list, download,
 * zip, upload, create, rename and delete entries in it. Each request enters serve, which tries its
 * branches in turn: a zip of selected entries, a single download, a form action or raw upload,
 * then a bundled web asset, and finally a file or a generated folder page. The page comes from
 * loadFileList, which reads and sorts the folder, and createBrowseableIndex, which fills an HTML
 * template from the app assets. setContext and setRootPath must both be called before requests
 * arrive, and every path built from a request is checked with isInsideRoot before use.
 */
package com.telredex.phonedrive;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class AndroidWebServer extends NanoHTTPD {

    /**
     * Supplies the asset manager and cache folder, and is cast to MainActivity when a folder is
     * listed, so it must be that activity; until setContext runs, those paths throw
     * NullPointerException.
     */
    private Context mContext;
    /**
     * Joined to request paths by plain concatenation, and those paths start with "/": a root of
     * "/sdcard" and a uri of "/Music/" give "/sdcard/Music/".
     */
    private String rootPath;

    public AndroidWebServer(int port){
        super(port);
    }

    public AndroidWebServer(String hostname, int port) {
        super(hostname, port);
    }

    public void setContext(Context context){
        this.mContext = context;
    }

    public void setRootPath(String rootPath){
        this.rootPath = rootPath;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing, so
     * "/Music/../../data" is judged by where it really points; any IOException counts as outside.
     */
    private boolean isInsideRoot(File file) {
        try {
            String base = new File(rootPath + File.separator).getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator keeps a sibling with a longer name out: with a root of
            // "/sdcard/Music", "/sdcard/Musical/a" fails the prefix test, while "/sdcard/Music/a"
            // passes and the root itself passes through equals.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns folders first, then files, skipping hidden entries; a folder's size is its count of
     * non-hidden children, a file's size is its length in bytes.
     */
    static List<FileInfo> loadFileList(File currentPath, SettingsParameter setting) {

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isHidden();
            }
        };
        // listFiles gives null for a path that is not a readable folder; the loop then throws, the
        // catch below logs it, and the result is an empty list.
        File[] files = currentPath.listFiles();
        List<FileInfo> file_folder = new ArrayList<>();
        List<FileInfo> other_list = new ArrayList<>();

        try{
            for(File file: files) {

                if(file.isDirectory() && !file.isHidden()){
                    // An unreadable folder lists as null; it counts no items instead of ending the loop.
                    File[] children = file.listFiles(fileFilter);
                    file_folder.add(new FileInfo(file.getName(), Constants.FOLDER, new Date(file.lastModified()), Long.valueOf(children == null ? 0 : children.length), file.getAbsolutePath(), true));
                }else{
                    if(!file.isHidden())
                      other_list.add(new FileInfo(file.getName(), MainActivity.getFileExt(file.getName()), new Date(file.lastModified()), file.length(), file.getAbsolutePath(), false));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Sort type 0 uses FileInfo's natural order, 1 sorts files by extension and 2 sorts both
        // lists by date; any other value keeps the order listFiles gave.
        int sortType = setting.getSortType();
        boolean ascending = setting.getSortAscending();

        if(sortType == 0){
            if(ascending){//find smaller to bigger
                Collections.sort(file_folder);
                Collections.sort(other_list);
            }else {
                Collections.sort(file_folder, Collections.reverseOrder());
                Collections.sort(other_list, Collections.reverseOrder());
            }
        }else if(sortType == 1){
            if(ascending){
                Collections.sort(file_folder);
                Collections.sort(other_list, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.getExtension().compareTo(o2.getExtension());
                    }
                });
            }else{
                Collections.sort(file_folder);
                Collections.sort(other_list, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o2.getExtension().compareTo(o1.getExtension());
                    }
                });
            }
        }
        else if(sortType == 2){
            if(ascending){
                Collections.sort(file_folder, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });

                Collections.sort(other_list, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o1.getDate().compareTo(o2.getDate());
                    }
                });
            }else{
                Collections.sort(file_folder, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o2.getDate().compareTo(o1.getDate());
                    }
                });

                Collections.sort(other_list, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo o1, FileInfo o2) {
                        return o2.getDate().compareTo(o1.getDate());
                    }
                });
            }
        }
        // Files are appended after folders, so whatever the sort, folders always head the listing.
        file_folder.addAll(other_list);
        return file_folder;
    }

    /**
     * Uri.encode escapes every character except letters, digits and its few unreserved marks,
     * leaving also any character in the second argument unescaped: "My file.txt" becomes
     * "My%20file.txt".
     */
    public static String urlEncode(String url) {
        try {
            return Uri.encode(url, "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to encode", e);
        }
    }

    public static String urlDecode(String url) {
        try {
            return Uri.decode(url);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to decode", e);
        }
    }

    /**
     * Prefers the name of the default Bluetooth adapter and falls back to the model when there is
     * no adapter or it reports no name.
     */
    private String getDeviceName(){
        String myDevice = Build.MODEL;

        if(BluetoothAdapter.getDefaultAdapter() != null) {
            String bluetoothName = BluetoothAdapter.getDefaultAdapter().getName();

            if (bluetoothName != null) {
                myDevice = bluetoothName;
            }
        }
        return myDevice;
    }

    /**
     * Builds one table row per entry and fills the three placeholders of the index.html template.
     * Names go into links URL-encoded and relative, so they resolve against the folder address the
     * page was loaded from; the visible name is HTML-encoded.
     */
    private String createBrowseableIndex(String currentWorkingPath, List<FileInfo> fileList){

        // Null if the asset cannot be read, in which case the replace at the end throws.
        final String indexHtml = loadAssetTextAsString(mContext, "http/index.html");

        int counter = 0;
        StringBuilder fileTable = new StringBuilder();

        for (FileInfo fileInfo: fileList) {

            int isFolder = 0;
            String fileName = urlEncode(fileInfo.getName());
            String dateString = fileInfo.getDateString();
            String fileIconPath = "fileicons/unknown.png";
            String fileDownload = "<td class=\"e\"><a href=\"" + fileName + "\" title=\"Download file\" download><img src=\"/webroot/webdownload.png\" width=\"15\" height=\"15\"/></a></td>";
            String fileURL, fileSize, fileType;

            if(fileInfo.isFolder()) {
                isFolder = 1;
                // The trailing slash makes the browser request a path ending in "/", which serve
                // answers with that folder's listing.
                fileURL = fileName + "/";
                fileType = Constants.FOLDER;
                fileIconPath = "fileicons/folder.png";
                fileSize = "";
                fileDownload = "<td class=\"e\"><span style=\"height:15px; width:15px;\">&nbsp;</span></td>";
            }else{
                fileURL = fileName;
                fileSize = fileInfo.getSizeString();
                // Only extensions found in the type table get their own icon: "PDF" is looked up
                // as "pdf" and, if present, uses "fileicons/pdf.png"; unknown ones keep the
                // unknown icon and type.
                String extension = fileInfo.getExtension().toLowerCase();
                fileType = Constants.FileTypeList.get(extension);

                if(fileType == null) {
                    fileType = Constants.UNKNOWN;
                }else {
                    fileIconPath = "fileicons/" + extension + ".png";
                }
            }

            String icon_local_url = "/webroot/" + fileIconPath;

            // Odd rows get class "c", giving alternating row styles.
            if (counter % 2 == 0) {
                fileTable.append("<tr>");
            } else {
                fileTable.append("<tr class=\"c\">");
            }

            fileTable.append("<td class=\"e\"><input type=\"checkbox\" name=\"selection\" value=\"" + fileName + "\" /></td>"); // Checkbox
            // Folders omit the download attribute so the browser navigates into them rather than
            // saving them.
            fileTable.append("<td class=\"i\"><a href=\"" + fileURL + "\" "+ (isFolder==1?"":"download") +"><img src=\"" + icon_local_url + "\" width=\"20\" height=\"20\"></a></td>"); // Icon
            fileTable.append("<td class=\"n\"><a href=\"" + fileURL + "\" "+ (isFolder==1?"":"download") +">" + TextUtils.htmlEncode(fileInfo.getName()) + "</a></td>"); // Name
            fileTable.append("<td class=\"m\">" + dateString + "</td>"); // Modified
            fileTable.append("<td class=\"s\">" + fileSize + "</td>"); // Size
            fileTable.append("<td class=\"k\">" + fileType + "</td>"); // Type
            fileTable.append(fileDownload); //Download

            // The rename link passes 0 and the delete link 2, together with the encoded name and
            // the row's index from counter.
            fileTable.append("<td class=\"e\"><a href=\"#\" title=\"Rename file\" onClick=\"modalPopup(&quot;" + fileName + "&quot;, 0, " + counter + ");\"><img src=\"/webroot/webrename.png\" width=\"15\" height=\"15\"/></a></td>");
            fileTable.append("<td class=\"e\"><a href=\"#\" title=\"Delete file\" onClick=\"modalPopup(&quot;" + fileName + "&quot;, 2, " + counter + ");\"><img src=\"/webroot/webdelete.png\" width=\"15\" height=\"15\"/></a></td>");

            fileTable.append("</tr>\n");

            counter++;
        }

        // The file table is appended by its text; the device name comes from NearbyManager rather
        // than getDeviceName.
        return indexHtml.replace("<!--device_name-->", NearbyManager.deviceName).replace("<!--file_path-->", TextUtils.htmlEncode(currentWorkingPath)).replace("<!--file_loop-->", fileTable);
    }

    /**
     * Branches that fail only log and fall through to the later ones, so a failed zip, download or
     * asset ends in the file or folder page; form actions also fall through, so the page is
     * rebuilt after the change.
     */
    @Override
    public Response serve(IHTTPSession session) {

        Method method = session.getMethod();
        Map<String, String> parms = session.getParms();
        // NanoHTTPD has already decoded the uri once.
        String uri = session.getUri();

        Log.d("MyTag", "uri " + uri);

        // Requests run on threads of their own, so each keeps its own folder (the page posts,
        // uploads and zips to its folder's address) and file list.
        String currentWorkingPath = uri.substring(0, uri.lastIndexOf("/") + 1);
        List<FileInfo> fileList = new ArrayList<>();

        // Selected names are resolved against the folder part of this uri, so the zip link must
        // sit under the folder being viewed.
        if(uri.endsWith("Phone Drive.zip") && parms.get("downloads") != null){

            // Selected entries arrive joined by "*,*"
            String[] fileArray = decodePercent(parms.get("downloads")).split("\\*,\\*");
            ZipParameters parameters = new ZipParameters();
            // Entries are stored without compression, so the deflate level has no effect on them.
            parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);

            try{
                // createTempFile leaves an empty file; deleting it lets zip4j start a new archive
                // at that path rather than open the empty file as an existing one.
                File zipFile = File.createTempFile("Phone Drive", ".zip", mContext.getCacheDir());

                if(zipFile.exists()) {
                    zipFile.delete();
                }

                ZipFile zip = new ZipFile(zipFile);

                for(String fileName : fileArray){
                    // Empty pieces, such as one after a trailing separator, are skipped.
                    if(!fileName.equals("")){
                        String filePath = rootPath + currentWorkingPath + fileName;
                        File file = new File(filePath);

                        // Entries outside the root are left out silently while the others are
                        // still zipped; names that are neither file nor folder are skipped too.
                        if(!isInsideRoot(file)){
                            continue;
                        }

                        if(file.isFile()){
                            zip.addFile(file, parameters);
                        }else if(file.isDirectory()){
                            zip.addFolder(file, parameters);
                        }
                    }
                }
                FileInputStream fileInputStream = new FileInputStream(zipFile);
                long bytes_left_to_read = zipFile.length();
                // The open stream still reads the archive; its name goes so that archives do not pile up.
                zipFile.delete();

                return newFixedLengthResponse(Response.Status.OK, "", fileInputStream, bytes_left_to_read);
            } catch(Exception e){
                Log.e("MyTag", "error download file zipped " + e);
            }
        } else {
            // Serves the raw bytes of the requested file with an empty MIME type; a path outside
            // the root or an open failure only logs and falls through.
            if(parms.get("dl") != null && parms.get("dl").equals("yes")){
                // Show file to download

                String filePath = rootPath + uri;
                File ff = new File(filePath);

                try {
                    if(!isInsideRoot(ff)){
                        throw new IOException("Path outside root " + filePath);
                    }
                    FileInputStream fileInputStream = new FileInputStream(ff);
                    long bytes_left_to_read = ff.length();
                    return newFixedLengthResponse(Response.Status.OK, "", fileInputStream, bytes_left_to_read);
                } catch (IOException e) {
                    Log.e("MyTag", "Error download file " + filePath);
                }
            }
        }

        if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            Map<String, String> files = new HashMap<>();
            Map<String, String> headers = session.getHeaders();

            // Only this exact content type, with no parameters such as a charset, gets the form
            // body parsed into the session parameters.
            if(headers.get("content-type")!=null && headers.get("content-type").equalsIgnoreCase("application/x-www-form-urlencoded")){
                try{
                    // Fills the session parameters with the form fields; the files map is required
                    // by the call but not read afterwards.
                    session.parseBody(files);
                }catch(IOException ioe){
                    Log.d("MyTag", "parseBody error " + ioe);
                    return getResponse("Internal Error IO Exception: "+ioe.getMessage());
                }catch(ResponseException re){
                    Log.d("MyTag", "parseBody error " + re);
                    return newFixedLengthResponse(re.getStatus(), MIME_PLAINTEXT, re.getMessage());
                }
            }else if(uri.contains("qqfile=") && headers.get("x-file-name") != null){
                String[] s = uri.split("qqfile=");
                if(s.length>0) {
                    currentWorkingPath = s[0];
                }
                return postUpload(session, currentWorkingPath);
            }

            // At most one action runs per request, checked in the order create, rename, delete.
            Map <String, String> post_data = session.getParms();

            if(post_data.get("createFolder") != null) {
                // Create folder
                String folderName = decodePercent(post_data.get("createFolder"));
                String folderPath = rootPath + currentWorkingPath + folderName;

                File f = new File(folderPath);

                // The folder is only created when inside the root; mkdirs also returns false when
                // the folder already exists, which is just logged.
                if(!isInsideRoot(f) || !f.mkdirs()){
                    Log.e("MyTag", "Error create folder " + folderPath);
                }
            } else if(post_data.get("renameFile") != null) {
                // The field ID carries the current name and renameFile the new one, both relative
                // to the current folder.
                String newName = rootPath + currentWorkingPath + urlDecode(post_data.get("renameFile"));
                String oldName = rootPath + currentWorkingPath + urlDecode(post_data.get("ID"));

                File fnew = new File(newName);
                File fold = new File(oldName);

                // Both ends must lie inside the root; renameTo's false result is only logged.
                if(!isInsideRoot(fnew) || !isInsideRoot(fold)){
                    Log.e("MyTag", "Error rename file " + oldName);
                }else if(fold.exists()){
                    if(!fold.renameTo(fnew)){
                        Log.e("MyTag", "Error rename file " + oldName);
                    }
                }else{
                    Log.e("MyTag", "Error rename file not exist " + oldName);
                }
            } else if(post_data.get("deleteFile") != null) {
                String fileName = decodePercent(post_data.get("deleteFile"));
                String filePath = rootPath + currentWorkingPath + fileName;

                File f_del = new File(filePath);
                // File.delete removes files and empty folders only, so deleting a folder with
                // contents fails and is logged.
                if(!isInsideRoot(f_del) || !f_del.delete()){
                    Log.e("MyTag", "Error delete file " + filePath);
                }
            }
        }

        // Assets are read from the app's "http" asset folder, so "/webroot/a.css" opens
        // "http/webroot/a.css"; only css, js, png, gif and jpg get a MIME type, others are sent
        // with an empty one.
        if(uri.startsWith("/webroot/")){
            String mime="";
            if(MainActivity.getFileExt(uri).equalsIgnoreCase("css")) {
                mime = "text/css";
            }else if(MainActivity.getFileExt(uri).equalsIgnoreCase("js")){
                mime = "text/javascript";
            }else if(MainActivity.getFileExt(uri).equalsIgnoreCase("png")){
                mime = "image/png";
            }else if(MainActivity.getFileExt(uri).equalsIgnoreCase("gif")){
                mime = "image/gif";
            }else if(MainActivity.getFileExt(uri).equalsIgnoreCase("jpg")){
                mime = "image/jpeg";
            }

            try{
                AssetManager assetManager = mContext.getAssets();
                InputStream inputStream = assetManager.open("http" + uri);
                // The byte count given to the response is taken from available().
                long bytes_to_read = inputStream.available();

                return newFixedLengthResponse(Response.Status.OK, mime, inputStream, bytes_to_read);
            } catch(IOException ex){
                Log.e("MyTag", "Error opening asset " + uri);
            }
        }

        String filePath = rootPath + uri;

        // A folder request is listed first, then index.html inside it is tried; if such a file
        // exists inside the root it is served instead of the generated page, and a folder outside
        // the root lists nothing.
        if(uri.endsWith("/")) {
            // Load folder structure
            File folder = new File(filePath);
            if(isInsideRoot(folder)){
                fileList = loadFileList(folder, ((MainActivity)mContext).getSettingsParameter());
            }else{
                fileList = new ArrayList<>();
            }
            filePath = filePath + "index.html";
        }

        File f = new File(filePath);

        // A missing file falls to the generated page; for a uri not ending in "/" fileList is
        // still empty, so the page shows the folder with no rows.
        if(f.exists() && isInsideRoot(f)){
            try {
                FileInputStream fileInputStream = new FileInputStream(f);
                long bytes_left_to_read = f.length();

                return newFixedLengthResponse(Response.Status.OK, "", fileInputStream, bytes_left_to_read);
            } catch (IOException e) {
                Log.e("MyTag", "Error opening file " + filePath);
                return newFixedLengthResponse("");
            }
        } else {
            return newFixedLengthResponse(createBrowseableIndex(currentWorkingPath, fileList));
        }

    }

    /**
     * Plain-text OK response carrying an Accept-Ranges header.
     */
    private Response getResponse(String message) {
        return createResponse(Response.Status.OK, MIME_PLAINTEXT, message);
    }

    private Response createResponse(Response.Status status, String mimeType, String message) {
        Response res = newFixedLengthResponse(status, mimeType, message);
        res.addHeader("Accept-Ranges", "bytes");
        return res;
    }

    /**
     * Writes the request body to a new file in the given folder and answers {success:1} on
     * success, {success:0} on any failure and {success:2} when the file already exists, which is
     * never overwritten.
     */
    public Response postUpload(final IHTTPSession session, String currentWorkingPath){

        int BUFFER_SIZE = 1024;

        String postSuccessful = "{success:1}";
        Map<String, String> headers = session.getHeaders();

        // The header value is percent-decoded, so "a%20b.txt" is saved as "a b.txt".
        String fileName = decodePercent(headers.get("x-file-name"));
        String filePath = rootPath + currentWorkingPath + fileName;

        File f = new File(filePath);

        if(!isInsideRoot(f)){
            Log.e("MyTag", "Upload file error " + filePath);
            return newFixedLengthResponse("{success:0}");
        }

        if(!f.exists()){
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.e("MyTag", "Upload file error " + e);
                return newFixedLengthResponse("{success:0}");
            }

            byte[] buffer = new byte[BUFFER_SIZE];
            int rlen = 0;
            long realLength = 0;
            FileOutputStream fout = null;

            try {
                // A long takes files over 2 GB; a missing length fails here like any other error.
                long fileSize = Long.parseLong(headers.get("content-length"));
                fout = new FileOutputStream(f);
                InputStream in = session.getInputStream();

                // Each read asks for no more than the bytes still due, so it never consumes input
                // past the body; a read returning -1 or 0 ends the loop early.
                while(realLength < fileSize && (rlen = in.read(buffer, 0, (int) Math.min(fileSize-realLength, BUFFER_SIZE))) > 0) {
                    realLength += rlen;
                    if(rlen > 0){
                        fout.write(buffer, 0, rlen);
                    }
                }

                // A body shorter than Content-Length counts as a failure: 500 bytes of a declared
                // 1000 leaves realLength 500 and throws here.
                fout.close();
                if(realLength < fileSize){
                    throw new IOException("Upload ended at " + realLength + " of " + fileSize + " bytes");
                }
            } catch (Exception e) {
                Log.e("MyTag", "We have other problems..." + e);
                postSuccessful = "{success:0}";
                // The partial file goes, so that sending it again is not refused as an existing file.
                try {
                    if(fout != null) fout.close();
                } catch (IOException ioe) {
                    Log.e("MyTag", "Upload file error " + ioe);
                }
                f.delete();
            }

            // Both success and failure are sent with status OK; the JSON text tells them apart.
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, postSuccessful);
        }else{
            Log.e("MyTag", "Upload file exist " + filePath);
            return newFixedLengthResponse("{success:2}");
        }
    }

    /**
     * Joins the asset's lines with "\n" and drops the final line break, so "a\r\nb\n" becomes
     * "a\nb"; returns null if the asset cannot be opened or read.
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("MyTag", "Error opening asset " + name);
        } finally {
            // Closing the reader also closes the asset stream beneath it.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("MyTag", "Error closing asset " + name);
                }
            }
        }

        return null;
    }

}
