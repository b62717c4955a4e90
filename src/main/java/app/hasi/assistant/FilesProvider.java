/*
 * Serves a single file, the update package under the cache dir's updates folder, read-only through
 * a content Uri. apkFile is the one path both the download writer and openFile use, and apkUri
 * builds the matching Uri from the authority and file name. Any other Uri is refused or gets no
 * type, and the query, insert, delete and update calls change nothing.
 */
package app.hasi.assistant;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the downloaded update to the package installer, read-only, through a content Uri: the
 * installer can't read the app's private files directly.
 */
public final class FilesProvider extends ContentProvider {
    private static final String AUTHORITY = "app.hasi.assistant.files";
    private static final String APK = "hasi.apk";

    /** Where Updates downloads the new version. */
    static File apkFile(Context context) {
        File dir = new File(context.getCacheDir(), "updates");
        // The folder may not exist yet, so it is created on every call before the path is
        // returned.
        dir.mkdirs();
        return new File(dir, APK);
    }

    static Uri apkUri() {
        return Uri.parse("content://" + AUTHORITY + "/" + APK);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment is checked, so any Uri ending in the package name opens the
        // same file.
        if (!APK.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The package-archive type lets the installer recognise the content; other Uris get null.
        return APK.equals(uri.getLastPathSegment()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
