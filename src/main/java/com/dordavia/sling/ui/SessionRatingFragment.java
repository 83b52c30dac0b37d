/*
 * Shows a report for a finished chat session and asks for a star rating before the user leaves.
 * The report covers the topic, words written, seconds spoken and the user's photo. onCreate reads
 * the session id and end reason from the arguments. onCreateView builds the views only if the
 * session exists and registers this fragment to intercept back presses. For standard users, a
 * session of at least ten minutes schedules a plan refresh after a delay. Submit becomes enabled
 * once a rating above zero is chosen; it sends the rating through ChatController and finishes the
 * activity.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionReport;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SessionStatus;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;

/**
 * Session Report and Rating  rendering and user interaction handling
 */
public class SessionRatingFragment extends BaseFragment implements RatingBar.OnRatingBarChangeListener, View.OnClickListener, PermissionActivity.BackPressHandler {

    /**
     * In minutes; onCreateView converts it to milliseconds, so 10 becomes 600000.
     */
    private static final int SESSION_MIN_DURATION_BONUS = 10;
    /**
     * Delay in milliseconds before sessionTimeoutTask runs, i.e. 40 seconds.
     */
    private static final int SESSION_DURATION_BONUS_TIME_OUT = 40000;
    private static final String KEY_SESSION_ID = "SESSION_ID";
    /**
     * Static, so it is shared by all instances. onCreate resets it to 0 and onRatingChanged sets it.
     */
    private static int rating;
    private long sessionId;
    private View rootView;
    private TextView trendingTopicView, secondsSpokenView, wordsWrittenView, rateTitleView, reportTitleView;
    private RatingBar ratingBar;
    private Button submitButton;
    private boolean sessionCancelled;
    private String reportTitle;
    /**
     * Host activity, cast in onAttach, which supplies setBackPressHandler and configureWindow.
     */
    private ScrRating ratingHost;
    private BackgroundHandler handler = new BackgroundHandler();
    /**
     * Posted from onCreateView for long sessions of standard users; it only asks
     * SubscriptionController to refresh plans.
     */
    private Runnable sessionTimeoutTask = new Runnable() {
        @Override
        public void run() {
            SubscriptionController.getInstance().refreshPlans();
        }
    };

    private void setupViews() {
        trendingTopicView = (TextView) rootView.findViewById(R.id.tvTrendingTopic);
        // setupViews is called only after onCreateView has found this session, so the session is
        // expected to be non-null here.
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        trendingTopicView.setText(session.getTrendName());
        wordsWrittenView = (TextView) rootView.findViewById(R.id.tvWordsWrittenCount);
        secondsSpokenView = (TextView) rootView.findViewById(R.id.tvSecondsSpokenCount);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        submitButton = (Button) rootView.findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        submitButton.setAlpha(0.5f);
        submitButton.setEnabled(false);
        rateTitleView = (TextView) rootView.findViewById(R.id.tvRateTitle);
        reportTitleView = (TextView) rootView.findViewById(R.id.tvSessionReportTitle);
        ImageView photoView = (ImageView) rootView.findViewById(R.id.ivProfilePic);
        int imageSizeInPx = (int) UtterApp.appContext.getResources().getDimension(R.dimen.session_report_photo_width);
        String profilePicPath = UserSessionManager.getInstance().getUser(
                UserSessionManager.getInstance().getUserId()).getProfilePhotoPath();
        // The photo is decoded at the configured report width for both dimensions; if it cannot be
        // decoded, the bundled default profile drawable is used.
        Bitmap profilePic = ImageUtils.decodeBitmap(profilePicPath, imageSizeInPx, imageSizeInPx);
        if (profilePic == null) {
            profilePic = BitmapFactory.decodeResource(getResources(), R.drawable.chats_profile);
        }
        photoView.setImageBitmap(profilePic);
        bindSessionReport();
        // reportTitle is set only when the session ended remotely; otherwise it is null and
        // TextView shows empty text.
        this.reportTitleView.setText(reportTitle);
        if (UtterApp.isStandardUser) {
            this.rateTitleView.setText(R.string.str_rate_your_tutor);
        } else {
            this.rateTitleView.setText(R.string.str_rate_your_learner);
        }
    }

    private void bindSessionReport() {
        SessionReport sr = ChatController.getInstance().buildSessionReport(
                sessionId);
        if (sr != null) {
            // Concatenating with an empty string turns the counts into text. If there is no
            // report, the counts keep the layout's own text.
            this.wordsWrittenView.setText("" + sr.getTotalWordsWritten());
            this.secondsSpokenView.setText("" + sr.getTotalSecondsSpoken());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ScrRating, or this cast throws ClassCastException.
        ratingHost = (ScrRating) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared static rating is cleared so that a value from an earlier instance cannot be
        // submitted.
        rating = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The cancelled flag and report title are read only when the session was ended
            // remotely; otherwise sessionCancelled stays false.
            if (bundle.getBoolean("EXTRA_IS_SESSION_ENDED_REMOTELY", false)) {
                this.sessionCancelled = bundle.getBoolean(
                        "EXTRA_IS_SESSION_CANCELLED", false);
                if (this.sessionCancelled) {
                    reportTitle = getString(R.string.dlg_msg_chat_cancelled);
                } else {
                    reportTitle = getString(R.string.dlg_msg_chat_ended_remotely);
                }
            }
            // A missing argument leaves sessionId as -1.
            this.sessionId = bundle.getLong("session_id", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frg_report_and_rating, null);
        Session session = ChatConversationManager.getInstance().getSession(sessionId);
        // Without a session, the bare layout is returned: no listeners, no back-press handler and
        // no window configuration.
        if (session != null) {
            ratingHost.setBackPressHandler(this);
            setupViews();
            ratingHost.configureWindow();
            if (UtterApp.isStandardUser) {
                // Example: a session from 0 to 650000 ms lasts at least 600000 ms, so the refresh
                // is scheduled.
                if (session.getSessionEndTime() - session.getSessionStartTime() >= SESSION_MIN_DURATION_BONUS * 60 * 1000) {
                    // Removing first keeps at most one pending refresh if the view is created
                    // again.
                    handler.removeCallbacks(sessionTimeoutTask);
                    handler.postDelayed(sessionTimeoutTask, SESSION_DURATION_BONUS_TIME_OUT);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only non-standard users are set back to available when the fragment is destroyed.
        if (!UtterApp.isStandardUser) {
            CommunicationController.getInstance().updatePresence(PresenceStatus.AVAILABLE);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgRating");
    }

    @Override
    public void onResume() {

        super.onResume();
        AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
        builder.setScreenName(getString(R.string.anl_scr_rating));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgRating", builder.build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log(Log.INFO, "FrgRating", "onSaveInstanceState: sessionId = " + sessionId);
        // Saved under KEY_SESSION_ID, which differs from the "session_id" argument key, and
        // restored in onActivityCreated.
        outState.putLong(KEY_SESSION_ID, sessionId);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit) {
            AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Rating",
                            "BTN_CLICKED",
                            getString(R.string.anl_submit_btn_clicked))
                            .build()
            );
            if (UtterApp.isStandardUser) {
                // When the learner is rating the tutor, there is no status update
                ChatController.getInstance().rateSession(sessionId,
                        rating, null);
            } else {
                // When the tutor is rating the learner, a session that was not cancelled is marked completed
                ChatController.getInstance().rateSession(
                        sessionId,
                        rating,
                        sessionCancelled ? null
                                : SessionStatus.COMPLETED);
            }
            // The activity is finished right after the rating call, whichever user type submitted.
            getActivity().finish();
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float ratingVal,
                                boolean fromUser) {
        // The float is truncated, e.g. 3.5 becomes 3 and 0.5 becomes 0, which keeps submit
        // disabled.
        rating = (int) ratingVal;
        if (rating > 0) {
            submitButton.setAlpha(1.0f);
            submitButton.setEnabled(true);
        } else {
            submitButton.setAlpha(0.5f);
            submitButton.setEnabled(false);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Returning true consumes the back press, so the user stays until a rating is submitted.
        UiUtils.showToastResourceWithGravity(R.string.lbl_please_rate_and_submit, Toast.LENGTH_SHORT, Gravity.CENTER);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(Log.INFO, "FrgRating", "onActivityCreated: savedInstanceState = " + (savedInstanceState == null ? "NULL" : "non NULL"));
        if (savedInstanceState != null) {
            // This runs after onCreateView, so the views were already bound with the argument's
            // id; the restored id matters for later calls such as rateSession in onClick.
            sessionId = savedInstanceState.getLong(KEY_SESSION_ID);
            Logger.log(Log.INFO, "FrgRating", "onActivityCreated: mSessionId = " + sessionId);
        }
    }
}
