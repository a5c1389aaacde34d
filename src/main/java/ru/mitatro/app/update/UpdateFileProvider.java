/*
 * Read-only content provider that serves APK files from an updates folder in the app cache. Every
 * URI goes through resolveFile. It accepts only a last path segment of "1k-" followed by letters,
 * digits, dots, underscores or hyphens and ending in ".apk". The file must also exist directly
 * inside that folder. openFile and query depend on that check, while update, delete and insert
 * change nothing.
 */
package ru.mitatro.app.update;

import android.content.ContentProvider;
import kotlin.collections.CollectionsKt;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;


import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

public final class UpdateFileProvider extends ContentProvider {
  public static final int defaultMode = 0;

  public File resolveFile(Uri uri) {
    try {
      Context context = getContext();
      if (context == null) {
        throw new FileNotFoundException("Provider is not attached");
      }
      String fileName = uri.getLastPathSegment();
      if (fileName == null) {
        fileName = "";
      }
      if (!Pattern.compile("1k-[0-9A-Za-z._-]+\\.apk").matcher(fileName).matches()) {
        throw new FileNotFoundException("Invalid update file");
      }
      File root = new File(context.getCacheDir(), "updates").getCanonicalFile();
      // Canonical paths resolve symlinks and dot segments, so the parent comparison rejects names
      // that land outside the folder or in a subfolder of it.
      File file = new File(root, fileName).getCanonicalFile();
      if (!Objects.equals(file.getParentFile(), root) || !file.isFile()) {
        throw new FileNotFoundException("Update file was not found");
      }
      return file;
    } catch (Throwable failure) {
      throw sneakyThrow(failure);
    }
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return "application/vnd.android.package-archive";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is served; "rw", "w" or "rwt" are refused.
    if (!mode.equals("r")) {
      throw new FileNotFoundException("Read-only provider");
    }
    return ParcelFileDescriptor.open(resolveFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    File file = resolveFile(uri);
    // A null projection means name and size; unknown columns are dropped, so a projection of only
    // unknown names yields a cursor with no columns and one empty row.
    String[] wanted =
        projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    ArrayList<String> selected = new ArrayList<>();
    for (String column : wanted) {
      if (Objects.equals(column, OpenableColumns.DISPLAY_NAME) || Objects.equals(column, OpenableColumns.SIZE)) {
        selected.add(column);
      }
    }
    MatrixCursor cursor = new MatrixCursor(selected.toArray(new String[0]), 1);
    // Capacity matches the selected columns, and values are added in the same order so each lines
    // up with its column.
    ArrayList<Object> row = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selected, 10));
    for (String column : selected) {
      if (Objects.equals(column, OpenableColumns.DISPLAY_NAME)) {
        row.add(file.getName());
      } else if (Objects.equals(column, OpenableColumns.SIZE)) {
        row.add(file.length());
      } else {
        row.add(null);
      }
    }
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public int update(
      Uri uri,
      ContentValues values,
      String selection,
      String[] selectionArgs) {
    // Nothing is ever changed: update and delete report zero rows and insert returns null.
    return 0;
  }

  @Override
  public int delete(
      Uri uri,
      String selection,
      String[] selectionArgs) {
    return 0;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  // Rethrows any exception, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so it cannot fail. The RuntimeException return type lets
    // callers write throw sneakyThrow(...) to satisfy flow analysis.
    throw (T) thrown;
  }
}
