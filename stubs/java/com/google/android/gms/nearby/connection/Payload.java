/*
 * Stand-in for com.google.android.gms.nearby.connection.Payload of Google Nearby Connections,
 * which is not served here. Part of a plain stand-in for the Nearby radio (see Nearby.java): a
 * unit of data to send, bytes or a file, with a process-unique id. Nothing is ever transmitted by
 * the stand-in.
 */
package com.google.android.gms.nearby.connection;

import android.os.ParcelFileDescriptor;

import java.util.concurrent.atomic.AtomicLong;

public final class Payload {

    /** The kinds of payload. */
    public static final class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;

        private Type() {
        }
    }

    /** A file payload: the descriptor it is read from and, on the receiving side, the file. */
    public static final class File {

        private final java.io.File mJavaFile;
        private final ParcelFileDescriptor mDescriptor;

        private File(java.io.File javaFile, ParcelFileDescriptor descriptor) {
            mJavaFile = javaFile;
            mDescriptor = descriptor;
        }

        /** The file on disk, or null when the payload was made from a descriptor alone. */
        public java.io.File asJavaFile() {
            return mJavaFile;
        }
    }

    private static final AtomicLong sNextId = new AtomicLong(System.nanoTime() & 0x3fffffffffffL);

    private final long mId;
    private final int mType;
    private final byte[] mBytes;
    private final File mFile;

    private Payload(int type, byte[] bytes, File file) {
        mId = sNextId.incrementAndGet();
        mType = type;
        mBytes = bytes;
        mFile = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes must not be null");
        }
        return new Payload(Type.BYTES, bytes, null);
    }

    public static Payload fromFile(ParcelFileDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor must not be null");
        }
        return new Payload(Type.FILE, null, new File(null, descriptor));
    }

    public long getId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    /** The bytes of a BYTES payload, null for any other kind. */
    public byte[] asBytes() {
        return mBytes;
    }

    /** The file of a FILE payload, null for any other kind. */
    public File asFile() {
        return mFile;
    }
}
