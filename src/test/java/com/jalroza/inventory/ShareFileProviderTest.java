/*
 * Checks the content provider under the com.jalroza.inventory.share authority. Files in the
 * cache's shares folder are served by name with size and MIME type, and camera paths write into
 * the cache's camera folder. Bad paths throw FileNotFoundException and give an empty cursor.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Builds a URI under the provider's authority; the first path segment picks the folder.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://com.jalroza.inventory.share/" + path);
    }

    @Test
    public void sharedImageIsServedWithNameSizeAndType() throws Exception {
        File shares = new File(context.getCacheDir(), "shares");
        shares.mkdirs();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(new File(shares, "stock.png").toPath(), image);
        // The query row gives the file name and its byte length, 7 here.
        try (Cursor cursor = resolver.query(uri("share/stock.png"), null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("stock.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(image.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", resolver.getType(uri("share/stock.png")));
        try (InputStream in = resolver.openInputStream(uri("share/stock.png"))) {
            assertArrayEquals(image, in.readAllBytes());
        }
        // A camera shot is written through the provider into its own folder.
        try (OutputStream out = resolver.openOutputStream(uri("camera/shot.jpg"))) {
            out.write(image);
        }
        // Written bytes land in cache/camera/shot.jpg, and the .jpg name gives image/jpeg.
        assertArrayEquals(image, Files.readAllBytes(new File(context.getCacheDir(), "camera/shot.jpg").toPath()));
        assertEquals("image/jpeg", resolver.getType(uri("camera/shot.jpg")));
        // Camera apps may ask for read-write; the file is created and written.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri("camera/rw.jpg"), "rw");
             OutputStream out = new FileOutputStream(descriptor.getFileDescriptor())) {
            out.write(image);
        }
        assertArrayEquals(image, Files.readAllBytes(new File(context.getCacheDir(), "camera/rw.jpg").toPath()));
    }

    @Test
    public void badNamesAreRefused() throws Exception {
        new File(context.getCacheDir(), "shares").mkdirs();
        // secret.png sits one level above shares, so the encoded parent path has a real file to
        // reach.
        Files.write(new File(context.getCacheDir(), "secret.png").toPath(), new byte[]{1});
        // Refused in turn: an encoded parent step, a non-image name, an unknown folder, a missing
        // file and the bare folder. Each must throw on open and return an empty cursor.
        for (String path : new String[]{"share/..%2Fsecret.png", "share/notes.txt", "files/stock.png", "share/missing.png", "share"}) {
            try (InputStream ignored = resolver.openInputStream(uri(path))) {
                fail("served " + path);
            } catch (FileNotFoundException expected) {
            }
            try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
                assertFalse(path, cursor.moveToFirst());
            }
        }
    }
}
