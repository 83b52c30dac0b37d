/*
 * Persists chapters in the "chapter" table through the inherited db handle. insertChapter writes
 * one row, clearChapters empties the table, and getChaptersByProduct reads a product's chapters
 * back through readChapter.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.model.catalogue.Chapter;

import java.util.ArrayList;

public class ChapterDao extends BaseDao {

    public long insertChapter(Chapter chapter) {
        ContentValues values = new ContentValues();
        // Unlike categories and products, chapterId is always written, so a zero id is stored as
        // given.
        values.put("chapterId",chapter.getChapterId());
        values.put("catalogueId",chapter.getCatalogueId());
        values.put("categoryId",chapter.getCategoryId());
        values.put("productId",chapter.getProductId());
        values.put("chapterName",chapter.getChapterName());
        values.put("sortKey",chapter.getSortKey());
        // The raw insert result is returned and passed on unchanged by ChapterManager.
        return db.insert("chapter",null,values);
    }

    public boolean clearChapters(){
        // A null where clause deletes every row; true is reported unless delete returned -1.
        return db.delete("chapter",null,null)!=-1;
    }

    public ArrayList<Chapter> getChaptersByProduct(int productId){
        ArrayList<Chapter> chapterList = new ArrayList<>();
        String sqlString= "? = productId";
        String [] whereArgs = {productId+""};
        // Distinct rows for the product, ordered by sortKey; nothing matching gives an empty list.
        Cursor cursor = db.query(true,"chapter",null,sqlString,whereArgs,null,null,"sortKey",null);
        if (cursor != null) {
            if (cursor.moveToFirst()){
                do{
                    Chapter chapter = readChapter(cursor);
                    chapterList.add(chapter);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        return chapterList;
    }

    private Chapter readChapter(Cursor cursor){
        return new Chapter(cursor.getInt(cursor.getColumnIndex("chapterId")),
                cursor.getInt(cursor.getColumnIndex("catalogueId")),
                cursor.getInt(cursor.getColumnIndex("categoryId")),
                cursor.getInt(cursor.getColumnIndex("productId")),
                cursor.getString(cursor.getColumnIndex("chapterName")),
                cursor.getInt(cursor.getColumnIndex("sortKey")));

    }
}
