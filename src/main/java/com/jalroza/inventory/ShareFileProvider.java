/*
 * Serves PNG and JPG files from two cache subdirectories: a URI path "share/<name>" maps to
 * cache/shares and "camera/<name>" maps to cache/camera. resolve validates every URI before use.
 * openFile relies on it to open existing files read-only, or, in write modes, to create the target
 * directory so the file can be created. query reports the display name and size, insert is
 * unsupported, and delete and update do nothing.
 */
package com.jalroza.inventory;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class ShareFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No setup is needed, because the cache directory is looked up on each request.
        return true;
    }

    private File resolve(Uri uri, boolean createDirectory) throws FileNotFoundException {
        // The path must have exactly two segments; for example, /share/a.png gives "share" and
        // "a.png".
        if (uri == null || uri.getPathSegments().size() != 2) throw new FileNotFoundException("图片地址不正确");
        String directory = uri.getPathSegments().get(0);
        if (!"share".equals(directory) && !"camera".equals(directory)) {
            throw new FileNotFoundException("图片地址不正确");
        }
        String name = uri.getPathSegments().get(1);
        // Names containing separators are rejected, as is any name not ending in ".png" or ".jpg"
        // (case-sensitive).
        if (name.contains("/") || name.contains("\\") || (!name.endsWith(".png") && !name.endsWith(".jpg"))) {
            throw new FileNotFoundException("图片名称不正确");
        }
        File base = new File(getContext().getCacheDir(),
                "camera".equals(directory) ? "camera" : "shares");
        File file = new File(base, name);
        try {
            // The resolved file must stay inside the cache subdirectory.
            if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException("图片不存在");
            }
            // Reads require an existing regular file. Writes only need the directory, because
            // opening in a write mode creates the file.
            if (!createDirectory && !file.isFile()) throw new FileNotFoundException("图片不存在");
            // mkdirs creates any missing parents; if it fails, the request fails with
            // FileNotFoundException.
            if (createDirectory && !base.exists() && !base.mkdirs()) {
                throw new FileNotFoundException("无法建立拍照缓存");
            }
            return file;
        } catch (IOException e) {
            // An IOException from canonicalizing is rethrown as FileNotFoundException, the checked
            // type openFile is allowed to throw.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type is decided by extension alone: only ".jpg" gives JPEG, and everything else,
        // including a null URI, reports PNG.
        return uri != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".jpg")
                ? "image/jpeg" : "image/png";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode holding "w" ("w", "wt", "wa", "rw", "rwt") opens as that mode asks and creates
        // the file. Every other mode opens read-only.
        boolean write = mode != null && mode.contains("w");
        File file = resolve(uri, write);
        // parseMode throws IllegalArgumentException for unknown write-mode strings. A null mode or
        // "r" opens read-only.
        return ParcelFileDescriptor.open(file, write
                ? ParcelFileDescriptor.parseMode(mode)
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection and selection are ignored. A bad URI or missing file yields a cursor with
        // both columns and zero rows, rather than null or an exception.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = resolve(uri, false);
            cursor.addRow(new Object[]{file.getName(), file.length()});
        } catch (FileNotFoundException ignored) {
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, and zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is updated, and zero rows are reported.
        return 0;
    }
}
