/*
 * Holds one list row: either a file or folder with its name, extension, date, size and path, or an
 * ad placeholder built with only a random path. Display getters turn the fields into text and fill
 * in defaults for a missing date or extension. compareTo orders rows by name, ignoring case.
 */
package com.telredex.phonedrive;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

@SuppressLint("DefaultLocale")
public class FileInfo implements Comparable<FileInfo> {
    private String name, ext;
    private long size;
    private Date date;
    private boolean folder;
    private String path;
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";
    private boolean adsInfo;

    /**
     * Each character is drawn uniformly from the 36 allowed ones. Ad rows use ten of them as a
     * path, so getPID yields a hash for them too.
     */
    private static String getRandomString(int sizeOfRandomString) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    public FileInfo(String name, String ext, Date date, Long size, String path, boolean folder) {
        this.name = name;
        this.ext = ext;
        this.date = date;
        // Unboxing a null size throws NullPointerException.
        this.size = size;
        this.path = path;
        this.folder = folder;
    }

    public void updateFileInfo(String name, String ext, Date date, Long size, String path, boolean folder) {
        this.name = name;
        this.ext = ext;
        this.date = date;
        this.size = size;
        this.path = path;
        this.folder = folder;
    }

    /**
     * Name, extension and date stay null, so getDetail returns UNKNOWN, getDateString returns
     * empty text and compareTo puts the row before any named one.
     */
    public FileInfo(boolean adsInfo) {
        this.path = getRandomString(10);
        this.adsInfo = adsInfo;
    }

    public boolean isAdsInfo() {
        return this.adsInfo;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        if (ext == null) {
            return "";
        }
        return ext;
    }

    public String getDetail() {
        if (this.folder) {
            return Constants.FOLDER;
        }
        String detail = Constants.FileTypeList.get(ext);
        if (detail == null) {
            return Constants.UNKNOWN;
        }
        return detail;
    }

    /**
     * A null date becomes a Calendar set to year 1000 with fixed month and day but the current
     * time of day, so callers never get null.
     */
    public Date getDate() {
        if (date == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 1000);
            cal.set(Calendar.MONTH, 1);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            return cal.getTime();
        }
        return date;
    }

    public String getDateString() {
        if (date == null) {
            return "";
        }
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy 'at' hh:mm aaa");
        return sdf.format(date);
    }

    /**
     * For folders, size holds an item count, so 12 becomes "12 items".
     */
    public String getSizeString() {
        if (this.folder) {
            return Long.toString(size) + " items";
        } else {
            return MainActivity.calculateFileSize(size);
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * The int hash is widened to long and can be negative, and two paths with equal hashes share
     * one id.
     */
    public long getPID() {
        return this.path.hashCode();
    }

    /**
     * Example: "Beta" against "alpha" compares "beta" with "alpha" and is positive, so alpha sorts
     * first.
     */
    @Override
    public int compareTo(FileInfo another) {
        // Case is ignored; null names (ad rows) come first and are equal to each other.
        if (name != null && another.getName() != null)
            return name.toLowerCase().compareTo(another.getName().toLowerCase());
        else
            return (name == null ? 0 : 1) - (another.getName() == null ? 0 : 1);
    }

    public boolean isFolder() {
        return this.folder;
    }
}
