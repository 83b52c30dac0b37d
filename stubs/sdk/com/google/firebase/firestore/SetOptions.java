package com.google.firebase.firestore;

/** Stand-in for Firestore's SetOptions: merge() writes the given fields and keeps the others. */
public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
