package com.firebase.ui.common;

/** Stand-in for FirebaseUI's ChangeEventType (see com.firebase.ui.database.FirebaseRecyclerAdapter). */
public enum ChangeEventType {
    ADDED, CHANGED, REMOVED, MOVED
}
