// Stand-in for the phone's external storage documents provider (authority
// com.android.externalstorage.documents), which Robolectric lacks: a plain ContentProvider over a
// folder on disk, where document id "primary:Documents/x.json" is the file <root>/primary/Documents/x.json.
// It answers only what DocumentFile and ContentResolver ask of MainActivity's folder.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import org.robolectric.Robolectric;

public class ExternalStorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_FLAGS};
    private File root;

    /** Serves the folder root as the phone's storage, which holds a Documents folder, to the running app. */
    public static void install(File root) {
        new File(root, "primary/Documents").mkdirs();
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(AUTHORITY).get().root = root;
    }

    private File file(String documentId) {
        return new File(root, documentId.replace(':', '/'));
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        if (!"children".equals(uri.getLastPathSegment())) {
            addRow(cursor, id);
        } else if (file(id).isDirectory()) {
            for (String name : file(id).list()) addRow(cursor, id + "/" + name);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String id) {
        File file = file(id);
        if (!file.exists()) return;
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        int flags = !file.canWrite() ? 0 : file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id)
                .add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_FLAGS, flags);
    }

    /** DocumentsContract.createDocument: makes a file or a folder in the parent document. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Only createDocument is served here; the real external storage provider also answers
        // other calls such as renaming and deleting.
        if (!"android:createDocument".equals(method)) throw new UnsupportedOperationException(method);
        Uri parent = extras.getParcelable("uri", Uri.class);
        String id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
        File file = file(id);
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? file.mkdir() : file.createNewFile();
            // An existing name throws in this stub, unlike the real external storage provider,
            // which creates the document under a new unique name instead.
            if (!made) throw new IllegalStateException("cannot create " + id);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
        return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        // Every document has type null here, while the real provider answers getType with the
        // document's MIME type.
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
