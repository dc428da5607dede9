// Stand-in for androidx's FileProvider: gives files under filesDir content://<authority>/<path> URIs
// and opens them for reading, so that another app can read what it is handed.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /** Maps the files under one root to URIs of one authority. */
    public static final class b {
        private final String authority;
        private final File root;

        b(String authority, File root) {
            this.authority = authority;
            this.root = root;
        }

        /** Throws IllegalArgumentException for a file outside the root. */
        public Uri a(File file) {
            String path;
            String rootPath;
            try {
                path = file.getCanonicalPath();
                rootPath = root.getCanonicalPath();
            } catch (IOException e) {
                throw new IllegalArgumentException("Failed to resolve " + file, e);
            }
            if (!path.startsWith(rootPath + File.separator)) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + path);
            }
            return new Uri.Builder().scheme("content").authority(authority)
                    .path(path.substring(rootPath.length())).build();
        }
    }

    public static b a(Context context, String authority) {
        return new b(authority, context.getFilesDir());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), uri.getPath());
        a(getContext(), uri.getAuthority()).a(file);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
