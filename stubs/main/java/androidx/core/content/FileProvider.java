// Small working replacement for androidx.core's FileProvider, which no registry here serves: it
// maps a file under one of the provider's external-path roots to a content uri. It serves no
// files itself.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    /**
     * content://authority/name/path for a file under the root that the provider's paths call
     * name. Throws IllegalArgumentException for a file outside every root.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        ProviderInfo info = context.getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser paths = info.loadXmlMetaData(
                context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
            if (paths == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            String path = file.getCanonicalPath();
            int type;
            while ((type = paths.next()) != XmlPullParser.END_DOCUMENT) {
                // Only external-path roots are read here; androidx also maps files-path,
                // cache-path and its other root kinds.
                if (type != XmlPullParser.START_TAG || !"external-path".equals(paths.getName())) {
                    continue;
                }
                String name = paths.getAttributeValue(null, "name");
                String rootPath = new File(Environment.getExternalStorageDirectory(),
                        paths.getAttributeValue(null, "path")).getCanonicalPath();
                // The first matching root wins here, whereas androidx picks the most specific
                // matching root.
                if (path.startsWith(rootPath + File.separator)) {
                    return new Uri.Builder().scheme("content").authority(authority)
                            .encodedPath(Uri.encode(name) + '/'
                                    + Uri.encode(path.substring(rootPath.length() + 1), "/"))
                            .build();
                }
            }
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS, e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // All five provider operations throw here. androidx answers query with the file's name and
        // size, answers getType with its mime type, and handles delete by deleting the file.
        throw new UnsupportedOperationException("This stand-in serves no files");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("This stand-in serves no files");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("This stand-in serves no files");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This stand-in serves no files");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("This stand-in serves no files");
    }
}
