package com.dordavia.sling.model;

import android.database.Cursor;

/**
 * One bot package file of downloaded_bot_package: the transfer id, the package name and the file
 * type (0 = zip). Like the table's where clauses, two files are the same when name and type match.
 */
public class DownloadFile {
    private int id;
    private String name;
    private int type;

    public DownloadFile(int id, String name, int type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public DownloadFile(Cursor cursor) {
        this(cursor.getInt(cursor.getColumnIndex("downloadID")),
                cursor.getString(cursor.getColumnIndex("packageName")),
                cursor.getInt(cursor.getColumnIndex("fileType")));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadFile)) {
            return false;
        }
        DownloadFile other = (DownloadFile) o;
        return type == other.type && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + type;
    }
}
