/*
 * Model objects that are Serializable and can export their fields as one ContentValues row.
 */
package evtetra.android.hireadroid.model;

import android.content.ContentValues;

import java.io.Serializable;

public interface ContentConvertible extends Serializable {

    public ContentValues toContentValues();
}
