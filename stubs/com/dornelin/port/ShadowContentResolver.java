/*
 * MediaStore deletes run as a query, then one item delete per matched id; other authorities use
 * Robolectric's delete.
 */
package com.dornelin.port;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's MediaStore delete under Robolectric, in force through
 *  robolectric.properties. Robolectric's media provider takes every URI that it deletes as one
 *  item's, so a delete on a collection matches nothing; a device's deletes each row of the
 *  collection that the selection matches, and this one does so, item by item. */
@Implements(ContentResolver.class)
public class ShadowContentResolver extends org.robolectric.shadows.ShadowContentResolver {
  @Implementation
  @Override
  protected int delete(Uri uri, String where, String[] selectionArgs) {
    if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) return super.delete(uri, where, selectionArgs);
    int n = 0;
    try (Cursor c = query(uri, new String[]{BaseColumns._ID}, where, selectionArgs, null)) {
      while (c.moveToNext()) n += super.delete(ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
    }
    return n;
  }
}
