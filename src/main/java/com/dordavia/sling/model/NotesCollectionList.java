/*
 * Wraps a list of notes so that Gson maps it to a JSON object whose notescollection array holds
 * NotesCollectionItem entries.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotesCollectionList {

    @SerializedName(value = "notescollection")
    private ArrayList<NotesCollectionItem> mNotesList;

    /**
     * Starting with an empty list makes getNotesList non-null on a fresh instance, though
     * setNotesList can still store null.
     */
    public NotesCollectionList() {
        mNotesList = new ArrayList<>();
    }

    public ArrayList<NotesCollectionItem> getNotesList() {
        return mNotesList;
    }

    public void setNotesList(ArrayList<NotesCollectionItem> notesList) {
        this.mNotesList = notesList;
    }
}
