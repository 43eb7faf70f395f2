package org.openintents.util;

import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import com.google.common.base.Preconditions;

/**
 * Calling any native method when isLoaded() is false throws UnsatisfiedLinkError.
 */
public class NativeAccess {
    public native static boolean access(String path, int mode);

    public static native void remove(String path) throws IOException;

    public static native long lseek64(int fd, long offset, int whence) throws IOException;

    public static native void mkdir(String path) throws IOException;

    public static native ByteBuffer malloc(int size);

    public static native void free(ByteBuffer ptr);

    private static boolean nativeLoaded;

    /**
     * This initializer runs before the static block below and needs no native code. It yields null
     * if the field is absent, is not an int, or the lookup throws.
     */
    private static Field descriptorField = lookupDescriptorField();

    static {
        // Initializes ByteBuffer before the native library is loaded.
        ByteBuffer.allocate(0);

        try {
            System.loadLibrary("NativeAccess");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
            Log.d("NativeAccess", "libNativeAccess.so failed to load.");
        }
    }

    /**
     * Indicates whether the library libNativeAccess.so was loaded successfully.
     * 
     * @return true if the library was successfully loaded.
     */
    public static boolean isLoaded() {
        return nativeLoaded;
    }

    /**
     * Returns the file descriptor of a RandomAccessFile (this is a hack since
     * those methods are not accessible by default.)
     * 
     * @param raf the RandomAccessFile instance.
     * @return the file descriptor or null if it was not possible to get it.
     */
    public static Integer getFd(RandomAccessFile raf) {
        // An IOException from getFD is logged and turned into null.
        try {
            return readFdField(raf.getFD());
        } catch (IOException e) {
            Log.w("RafInStream", e);
            return null;
        }
    }

    /**
     * Returns the file descriptor of a FileInputStream (this is a hack since
     * those methods are not accessible by default.)
     * 
     * @param fis the FileInputStream instance.
     * @return the file descriptor or null if it was not possible to get it.
     */
    public static Integer getFd(FileInputStream fis) {
        try {
            return readFdField(fis.getFD());
        } catch (IOException e) {
            Log.w("RafInStream", e);
            return null;
        }
    }

    /**
     * Returns the file descriptor of a FileOutputStream (this is a hack since
     * those methods are not accessible by default.)
     * 
     * @param fos the FileOutputStream instance.
     * @return the file descriptor or null if it was not possible to get it.
     */
    public static Integer getFd(FileOutputStream fos) {
        try {
            return readFdField(fos.getFD());
        } catch (IOException e) {
            Log.w("RafInStream", e);
            return null;
        }
    }

    /**
     * Returns null when the library did not load, on API 11 and later, or when reflection fails. A
     * null descriptorField fails inside the try and ends up here too. A value of 0 is also treated
     * as missing, so descriptor 0 is never returned.
     */
    private static Integer readFdField(FileDescriptor fdObj) {
        if (!nativeLoaded) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Not supported from API level 11 on.
            return null;
        }

        try {
            int value = descriptorField.getInt(fdObj);
            return (value != 0) ? value : null;
        } catch (Exception ex) {
            Log.w("RafInStream", ex);
            return null;
        }
    }

    private static Field lookupDescriptorField() {
        try {
            Field fld = FileDescriptor.class.getDeclaredField("descriptor");
            Preconditions.checkState(fld.getType() == int.class);
            fld.setAccessible(true);
            return fld;
        } catch (Exception ex) {
            Log.w("RafInStream", ex);
            return null;
        }
    }
}
