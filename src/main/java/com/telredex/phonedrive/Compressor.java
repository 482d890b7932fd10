package com.telredex.phonedrive;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Compressor {
    /**
     * Zip a file or folder, encrypting it when a password is given; false when zipping failed
     */
    public static boolean zip(String _source, String _destination, String password) {
        try {
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // A null password throws here and is answered false by the catch below; an empty one
            // gives a plain, unencrypted zip.
            if (password.length() > 0) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);//Set the encryption method to AES Zip Encryption
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParameters.setPassword(password);
            }

            ZipFile zipFile = new ZipFile(_destination);
            File file = new File(_source);
            // A source that is neither a file nor a folder, such as a missing path, is silently
            // skipped and no archive is written.
            if (file.isFile()) {
                zipFile.addFile(file, zipParameters);
            } else if (file.isDirectory()) {
                zipFile.addFolder(file, zipParameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * False when nothing was extracted: a wrong password, a broken archive or a refused entry
     */
    public static boolean unzip(String _zipFile, String _targetLocation, String password) {
        //create ZipFile instance
        try {
            ZipFile zipFile = new ZipFile(_zipFile);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            // Every entry is checked before extractAll, so a single escaping name aborts the unzip
            // with nothing extracted.
            checkEntriesInside(zipFile, _targetLocation);
            //extract file to disk
            zipFile.extractAll(_targetLocation);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static void checkEntriesInside(ZipFile zipFile, String targetLocation) throws Exception {
        List<?> headers = zipFile.getFileHeaders();
        if (headers == null) {
            return;
        }
        // The target is made canonical first so that "..", "." and symlinks in either path resolve
        // the same way before the prefix test.
        File target = new File(targetLocation).getCanonicalFile();
        String base = target.getPath();
        // Appending the separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out".
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        for (Object header : headers) {
            String name = ((FileHeader) header).getFileName();
            File out = new File(target, name).getCanonicalFile();
            // An entry resolving to the target folder itself is allowed; anything else must lie
            // strictly below it, or the whole extraction is refused before any file is written.
            if (!out.equals(target) && !out.getPath().startsWith(base)) {
                throw new IOException("Entry is outside of the target folder: " + name);
            }
        }
    }
}
