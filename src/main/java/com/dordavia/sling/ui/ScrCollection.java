package com.dordavia.sling.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.R;
import com.google.android.material.tabs.TabLayout;

/**
 * The user's collection in three tabs (images, audio, notes). Opened from a tutor chat
 * (EXTRA_COLLECTION_FROM_CHAT, EXTRA_SESSION_ID) its items can be sent into that session.
 */
public class ScrCollection extends PermissionActivity {

    public boolean fromChat;
    public long sessionId;

    private static final int[] TAB_TITLES = {R.string.tab_collection_images, R.string.tab_collection_audio,
            R.string.tab_collection_notes};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromChat = getIntent().getBooleanExtra("EXTRA_COLLECTION_FROM_CHAT", false);
        sessionId = getIntent().getLongExtra("EXTRA_SESSION_ID", -1);
        setContentView(R.layout.scr_collection);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_collection);

        ViewPager pager = findViewById(R.id.vpCollection);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return CollectionImagesFragment.newInstance();
                    case 1:
                        return CollectionAudioFragment.newInstance();
                    default:
                        return NotesCollectionFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        TabLayout tabs = findViewById(R.id.tlCollection);
        tabs.setupWithViewPager(pager);
    }

    public void showFileTooLargeDialog() {
        new ConfirmationDialog(this, 0, getString(R.string.dlg_msg_file_size_is_too_large),
                getString(R.string.dlg_btn_ok), true, null).show();
    }
}
