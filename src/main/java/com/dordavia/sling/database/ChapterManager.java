/*
 * Eagerly created singleton that forwards chapter calls to one ChapterDao, adding only a null
 * check on insert.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.catalogue.Chapter;

import java.util.ArrayList;

public class ChapterManager {

    private ChapterDao chapterDao;
    /**
     * Built when the class loads, so its single ChapterDao exists before first use.
     */
    private static final ChapterManager instance = new ChapterManager();

    private ChapterManager() {
        chapterDao = new ChapterDao();
    }

    public static ChapterManager getInstance() {
        return instance;
    }

    public long insertChapter(Chapter chapter) {
        if (chapter == null) {
            // A null chapter returns 0 without touching the database.
            return 0;
        }
        return chapterDao.insertChapter(chapter);
    }

    public boolean clearChapters() {
        return chapterDao.clearChapters();
    }

    public ArrayList<Chapter> getChaptersByProduct(int productId) {
        return chapterDao.getChaptersByProduct(productId);
    }
}
