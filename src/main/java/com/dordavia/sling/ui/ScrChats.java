package com.dordavia.sling.ui;

import android.os.Bundle;

import com.dordavia.sling.R;

/**
 * The user's tutor chat sessions: hosts ChatsFragment.
 */
public class ScrChats extends NavigationMenuActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_chats);
        setTitle(getString(R.string.title_chats));

        if (savedInstanceState == null) {
            loadFragment(new ChatsFragment(), R.id.flContainer);
        }
    }
}
