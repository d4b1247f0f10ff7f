/*
 * Holds one row of an image table (id, path and insert time) and fills itself from a cursor, using
 * the column-name constants it exposes and parsing the insert time text with the yyyy-MM-dd
 * HH:mm:ss pattern.
 */
package com.dallario.tpan.db.model;

import android.database.Cursor;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewImageItem {

    public static final String COL_ID = "_id";
    public static final String COL_PATH = "_path";
    public static final String COL_INSERT_TIME = "_insert_time";

    private int mId;
    private String mPath;
    private Date mDate;

    private String mFormatString = "yyyy-MM-dd HH:mm:ss";
    private Format mFormat;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    /**
     * Reads the cursor's current row; the formatter is built once and reused. If a read or the
     * date parse throws, the stack trace is printed and the fields not yet reached keep their
     * earlier values.
     */
    public void fillWithCursor(Cursor crs) {
        if (null == mFormat)
            mFormat = new SimpleDateFormat(mFormatString);

        try {
            mId = crs.getInt(crs.getColumnIndex(NewImageItem.COL_ID));
            mPath = crs.getString(crs.getColumnIndex(NewImageItem.COL_PATH));
            String insert_time = crs.getString(crs.getColumnIndex(NewImageItem.COL_INSERT_TIME));
            mDate = (Date) mFormat.parseObject(insert_time);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
