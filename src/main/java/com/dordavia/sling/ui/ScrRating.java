/*
 * Shows SessionRatingFragment in a window with a transparent background, stretched to the display
 * width and dimmed behind. onCreate sets the window background, installs the toolbar and looks up
 * the session named by the session_id extra. It then passes the intent extras unchanged to the
 * fragment and adjusts the window attributes last.
 */
package com.dordavia.sling.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Session;

public class ScrRating extends PermissionActivity implements UiMarker {

    public ScrRating() {
    }

    /**
     * Hides the action bar and adds FLAG_FORCE_NOT_FULLSCREEN only when an action bar exists;
     * otherwise it does nothing.
     */
    public void configureWindow() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * Installs R.id.toolbar as the action bar with no title and a custom up arrow. Home presses on
     * it are handled in onOptionsItemSelected.
     */
    protected void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.chat_ab_back);
        }

        final TextView tvUserName = (TextView) findViewById(R.id.tvUserName);
        final TextView tvTopicName = (TextView) findViewById(R.id.tvTopicName);
        final ImageView ivRecipientPic = (ImageView) findViewById(R.id.ivRecipientPic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        setContentView(R.layout.scr_rating);

        setupToolbar();
        String tutorN = null;
        String trendN = null;
        final Bundle b = getIntent().getExtras();
        if (b != null) {

            // A missing id defaults to -1, and the looked-up session may be null, in which case
            // both names stay null.
            long sessionId = b.getLong("session_id", -1);
            final Session s = ChatConversationManager.getInstance().getSession(sessionId);
            if (s != null) {
                // UtterApp.isStandardUser picks the tutor's name when true and the student's
                // otherwise. Either name goes through getDisplayName.
                if (UtterApp.isStandardUser) {
                    tutorN = UserSessionManager.getInstance().getDisplayName(s.getTutorName());
                } else {
                    tutorN = UserSessionManager.getInstance().getDisplayName(s.getStudentName());
                }
                trendN = s.getTrendName();
            }
        }

        final Fragment fragment = new SessionRatingFragment();
        // The fragment gets the same extras bundle, which may be null.
        fragment.setArguments(b);

        loadFragment(fragment, R.id.flContainer);

        // The window is widened to the full display width and the content behind it is dimmed at
        // 0.8.
        final Display display = getWindow().getWindowManager().getDefaultDisplay();
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = display.getWidth();
        params.dimAmount = 0.8f;
        getWindow().setAttributes(params);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Home acts as back, and the item is still passed on to the superclass afterwards.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void onScreenElementClicked(View v) {
    }
}
