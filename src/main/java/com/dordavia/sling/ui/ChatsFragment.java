/*
 * Lists the user's chat sessions newest first, each row showing the other party, the topic or
 * in-progress state, and an avatar decoded off the UI thread. Sessions are reloaded from
 * ChatConversationManager and the adapter refreshed on resume, on becoming visible, and on a
 * session-ended event; a profile-picture event evicts one cached bitmap instead. Each avatar
 * ImageView is tied to its BitmapLoaderTask through an AsyncDrawable, so recycled rows drop stale
 * results. Non-standard users end an active session through a popup, then a confirmation dialog,
 * then the dialog's positive click, all of which return to onClick in that order.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.database.ChatConversationManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.TimeUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatsFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        EventListener, View.OnClickListener {

    private static final String TAG = "FrgChats";

    private View rootView;
    private SessionsAdapter adapter;
    /**
     * Null until loadSessions finds a user name, and the adapter shows zero rows while it is null.
     * It is kept sorted by descending start time.
     */
    private ArrayList<Session> sessions;
    /**
     * Keyed by user id and created in setupList. Both the UI thread and loader threads use it
     * through cacheBitmap and getCachedBitmap.
     */
    private LruCache<String, Bitmap> imageCache;
    /**
     * The session the end-session popup was opened for. -1 means none is pending, and it is reset
     * to -1 once the positive dialog button has handled it.
     */
    private long endingSessionId = -1;
    private ConfirmationDialog endSessionDialog;

    private class SessionsAdapter extends BaseAdapter {

        public int getCount() {
            return (sessions != null) ? sessions.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        private void setSessionTime(TextView view, Session session) {
            long time = session.getSessionStartTime();
            String timeStr = TimeUtils.formatDateOrTime(time);
            view.setText(timeStr);
        }

        /**
         * Rows are recycled: a new view gets a ViewHolder as its tag once, and every call then
         * rebinds the holder's views from the session at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                LayoutInflater li = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = li.inflate(R.layout.chats_list_item, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.avatarView = (ImageView) convertView.findViewById(R.id.ivIcon);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
                holder.trendView = (TextView) convertView.findViewById(R.id.tvTrendingTopic);
                holder.timeView = (TextView) convertView.findViewById(R.id.tvDateTime);
                holder.endSessionButton = (ImageView) convertView.findViewById(R.id.ivEndSession);
                convertView.setTag(holder);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            Session session = sessions.get(position);
            // The row shows the other party: the tutor for standard users, otherwise the student.
            // The name below and onItemClick make the same choice.
            UtterUser u = null;
            if (UtterApp.isStandardUser) {
                u = UserSessionManager.getInstance().getUser(session.getTutorId());
            } else {
                u = UserSessionManager.getInstance().getUser(session.getStudentId());
            }

            // Avatar loading is skipped when the user is unknown, so the row shows the default
            // chats_profile image instead.
            if (u != null) {
                loadProfilePic(position, u.getId(), u.getProfilePhotoPath(), viewHolder.avatarView);
            } else {
                // Passing -1 cancels any loader on this view. An unstarted task has loadedPosition
                // -1, and a started one holds a row index, which is never -1. So a late result
                // cannot replace the placeholder set next.
                cancelPotentialWork(-1, viewHolder.avatarView);
                viewHolder.avatarView.setImageResource(R.drawable.chats_profile);
            }

            viewHolder.nameView.setText(UtterApp.isStandardUser ?
                    UserSessionManager.getInstance().getDisplayName(session.getTutorName())
                    : UserSessionManager.getInstance().getDisplayName(session.getStudentName()));

            viewHolder.trendView.setText(session.getTrendName());
            // Active rows hide the time and show the in-progress label. Only non-standard users
            // get the end-session button, whose tag carries the session id as a Long that onClick
            // unboxes.
            if (session.isActive()) {
                viewHolder.trendView.setText(R.string.lbl_session_in_progress);
                viewHolder.trendView.setTextColor(getResources().getColor(R.color.primary));
                viewHolder.timeView.setVisibility(View.GONE);
                if (!UtterApp.isStandardUser) {
                    viewHolder.endSessionButton.setVisibility(View.VISIBLE);
                    viewHolder.endSessionButton.setTag(session.getSessionId());
                    viewHolder.endSessionButton.setOnClickListener(ChatsFragment.this);
                }
            } else {
                viewHolder.trendView.setText(session.getTrendName());
                viewHolder.trendView.setTextColor(getResources().getColor(R.color.grey_4));
                viewHolder.timeView.setVisibility(View.VISIBLE);
                setSessionTime(viewHolder.timeView, session);
                // Inactive rows show the formatted start time. Clearing the listener stops a
                // recycled row from ending a session it no longer shows.
                if (!UtterApp.isStandardUser) {
                    viewHolder.endSessionButton.setVisibility(View.GONE);
                    viewHolder.endSessionButton.setOnClickListener(null);
                }
            }

            return convertView;
        }
    }

    public static class ViewHolder {
        ImageView avatarView;
        TextView nameView;
        TextView trendView;
        TextView timeView;
        ImageView endSessionButton;
    }

    /**
     * Only the first bitmap stored under a key is kept, so a refreshed picture needs its key
     * removed first, as event 103 does.
     */
    public void cacheBitmap(String cacheKey, Bitmap bitmap) {
        if (getCachedBitmap(cacheKey) == null) {
            imageCache.put(cacheKey, bitmap);
        }
    }

    public Bitmap getCachedBitmap(String cacheKey) {
        return imageCache.get(cacheKey);
    }

    /**
     * Needs rootView already inflated. It loads sessions before attaching the adapter, and creates
     * the cache before any getView can start a loader.
     */
    void setupList() {

        ListView lvMyChats = (ListView) rootView.findViewById(R.id.lvMyChats);
        loadSessions();
        adapter = new SessionsAdapter();
        imageCache = UiUtils.createBitmapCache();
        lvMyChats.setAdapter(adapter);
        TextView title = (TextView) rootView.findViewById(R.id.tvEmptyListTitle);
        title.setText(getString(R.string.msg_no_chats_text));
        View emptyLayout = rootView.findViewById(R.id.llEmptyChatsList);
        lvMyChats.setEmptyView(emptyLayout);
        TextView tvEmptyTitle = (TextView) emptyLayout.findViewById(R.id.tvEmptyListTitle);
        TextView tvEmptySubTitle = (TextView) emptyLayout.findViewById(R.id.tvEmptyListSubTitle);

        if (UtterApp.isStandardUser) {
            tvEmptyTitle.setVisibility(View.GONE);
            tvEmptySubTitle.setText(R.string.msg_empty_chats_list);
        } else {
            tvEmptyTitle.setVisibility(View.GONE);
            tvEmptySubTitle.setText(R.string.msg_empty_chats_list_tutor);
        }

        lvMyChats.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The extras carry the session id, its active flag and the other party's photo path. The
        // path stays null when UserSessionManager does not know that user.
        Intent convIntent = new Intent(getActivity(), ScrChatConversation.class);
        convIntent.setData(Uri.parse("LAUNCHED_FROM_MY_CHATS"));
        Session session = sessions.get(position);
        Bundle args = new Bundle();
        args.putLong("session_id", session.getSessionId());
        args.putBoolean("isActive", session.isActive());

        String profilePicPath = null;
        if (UtterApp.isStandardUser) {
            UtterUser tutor = UserSessionManager.getInstance().getUser(session.getTutorId());
            if (tutor != null)
                profilePicPath = tutor.getProfilePhotoPath();
        } else {
            UtterUser student = UserSessionManager.getInstance().getUser(session.getStudentId());
            if (student != null)
                profilePicPath = student.getProfilePhotoPath();
        }

        args.putString("profilePicPath", profilePicPath);
        convIntent.putExtras(args);
        startActivity(convIntent);
    }

    /**
     * Without a user name the previous list is kept, so a refresh before any sessions are loaded
     * leaves it null and the list empty.
     */
    private void loadSessions() {
        if (UserSessionManager.getInstance().getUserName() != null)
            sessions = ChatConversationManager.getInstance().getSessions(ChatController.getInstance()
                    .getUserId());
        if (sessions != null) {
            sortSessions(sessions);
        }
    }


    /**
     * Newest first: comparing rhs to lhs reverses the natural order, so start times 100, 300, 200
     * become 300, 200, 100.
     */
    private void sortSessions(List<Session> sessions) {
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session lhs, Session rhs) {
                Long rVal = rhs.getSessionStartTime();
                Long lVal = lhs.getSessionStartTime();
                return rVal.compareTo(lVal);
            }
        });
    }

    /**
     * Loads one avatar. The position passed to execute is recorded so cancelPotentialWork can tell
     * whether this view is already loading the same row.
     */
    class BitmapLoaderTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;
        String cacheKey, photoPath;
        int loadedPosition = -1;

        public BitmapLoaderTask(String cacheKey, String photoPath, ImageView imageView) {
            this.imageViewRef = new WeakReference<ImageView>(imageView);
            this.cacheKey = cacheKey;
            this.photoPath = photoPath;
        }

        protected Bitmap doInBackground(Integer... toLoad) {

            // A cache miss decodes the photo scaled to the list icon width in both dimensions.
            // Only a successful decode is cached.
            Bitmap bmp = getCachedBitmap(cacheKey);
            loadedPosition = toLoad[0];
            if (bmp == null) {
                int dim = (int) UtterApp.appContext.getResources().getDimension(R.dimen
                        .profile_image_chat_list_item_width);
                bmp = ImageUtils.decodeBitmap(photoPath, dim, dim);
                if (bmp != null)
                    cacheBitmap(cacheKey, bmp);
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null) {
                ImageView imageView = imageViewRef.get();
                BitmapLoaderTask bitmapWorkerTask = getBitmapLoaderTask(imageView);
                // The identity check drops results for views that were handed a newer task or have
                // been collected. A null or cancelled result shows the default chats_profile
                // picture.
                if (this == bitmapWorkerTask && imageView != null) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeResource(imageView.getResources(),
                                R.drawable.chats_profile);
                        imageView.setImageBitmap(bmp);
                    }
                }
            }
        }
    }

    private static BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * Returns true when a new load should start: no task is attached, or the attached one was
     * cancelled because it has a different or not-yet-recorded position. Returns false only while
     * a task for this same position is running.
     */
    public static boolean cancelPotentialWork(int position, ImageView imageView) {

        final BitmapLoaderTask bitmapWorkerTask = getBitmapLoaderTask(imageView);

        if (bitmapWorkerTask != null) {
            final int loadedPosition = bitmapWorkerTask.loadedPosition;

            if (loadedPosition == -1 || loadedPosition != position) {
                //not loaded or wrong loading
                bitmapWorkerTask.cancel(true);
            } else {
                // if loadedPosition == position
                // the same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    public void loadProfilePic(int position, String cacheKey, String photoPath, ImageView
            imageView) {

        // The AsyncDrawable wraps the bitmap already shown, so the old image stays visible while
        // loading. This needs the current drawable to be a BitmapDrawable, which an earlier
        // AsyncDrawable also is.
        if (cancelPotentialWork(position, imageView)) {
            BitmapLoaderTask task = new BitmapLoaderTask(cacheKey, photoPath, imageView);
            AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), ((BitmapDrawable) imageView
                    .getDrawable()).getBitmap(), task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(position);
        }
    }

    /**
     * Links an ImageView to its loader through its drawable. The weak reference lets a finished
     * task be collected while the view keeps showing the bitmap.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoaderTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoaderTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<>(task);
        }

        public BitmapLoaderTask getTask() {
            return taskRef.get();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy rather than the view's lifetime, with 1000
        // passed as the second argument on both channels.
        registerEvents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frg_chats, container, false);
        setupList();
        return rootView;
    }

    private void registerEvents() {
        EventCenter.getInstance().getChannel(6).register(this, 1000);
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    private void unregisterEvents() {
        EventCenter.getInstance().getChannel(6).unregister(this);
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), TAG);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The adapter is null until onCreateView has run, so visibility changes before then are
        // ignored.
        if (isVisibleToUser && adapter != null) {
            loadSessions();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //track screen
        AnalyticsHelper.getInstance().trackScreen(getActivity(), TAG, new AnalyticsEvent.Builder()
                .setScreenName(getString(R.string.anl_scr_live_sessions)).build());
        // Relies on onCreateView having already created the adapter through setupList.
        loadSessions();
        adapter.notifyDataSetChanged();
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        // Both handled events post their list work to the UI thread through runOnUiThread. Handled
        // ids return 2 and any other id returns 3.
        switch (eventId) {
            case 72:
                Logger.log(Log.DEBUG, TAG, "eventNotify(): CHAT_SESSION_ENDED_SUCCESS_LOCALLY");
                Activity act = this.getActivity();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadSessions();
                        adapter.notifyDataSetChanged();
                    }
                });
                return 2;
            case 103:
                Logger.log(Log.DEBUG, TAG, "eventNotify(): REFRESH_USER_PROFILE_PIC");
                // The data is the cache key, a user id. Removing it makes the next getView decode
                // that picture again instead of reusing the old bitmap.
                final String cacheKey = (String) data;
                act = this.getActivity();
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageCache != null) {
                            imageCache.remove(cacheKey);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivEndSession:
                // Opens a one-item popup. Picking the item shows a confirmation dialog with this
                // fragment as listener, so its btnPositive click comes back to this method.
                final PopupMenu popup = new PopupMenu(getContext(), v);
                Menu menu = popup.getMenu();
                menu.add(Menu.NONE, R.id.chats_list_screen_end_session,
                        Menu.NONE, R.string.str_end_chat);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        endSessionDialog = new ConfirmationDialog(getActivity(),
                                101,
                                getContext().getString(R.string
                                        .dlg_msg_end_chat_manually_cnf),
                                getString(R.string.yes_cap),
                                getString(R.string.no_cap), true, ChatsFragment.this);

                        endSessionDialog.show();
                        return true;
                    }
                });
                popup.show();
                // Captured when the popup is shown, before the user picks the item. A later
                // confirmation therefore acts on the last row whose button was tapped.
                endingSessionId = ((Long) v.getTag()).longValue();
                break;
            case R.id.btnPositive:
                endSessionDialog.dismiss();
                if (endingSessionId != -1) {
                    // The stored id is looked up again in ChatConversationManager before ending.
                    // It is then reset so a repeated click finds nothing pending.
                    ChatController.getInstance().endSession(ChatConversationManager.getInstance()
                            .getSession(endingSessionId), true, false);
                } else {
                    Logger.log(Log.ERROR, TAG, "invalid endingSessionEnd");
                }
                endingSessionId = -1;
                break;
            default:
                break;
        }
    }
}
