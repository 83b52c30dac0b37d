/*
 * Shows the user's closed live chats in a pull-to-refresh list and hands the chosen chat id back
 * to the calling screen as an activity result. The history request is sent from onCreate and again
 * on each pull-to-refresh, and the answer arrives later as an event on the channel this screen
 * registers on. eventNotify receives the event and swaps the shared chats list on the UI thread.
 * The adapter reads that same list for its count and rows. Tapping a row sets RESULT_OK with the
 * chat id and finishes the screen. If the caller asked for it, Back also returns a result,
 * carrying the current live chat enabled state.
 */
package com.dordavia.sling.ui.livechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.model.livechat.ClosedChat;
import com.dordavia.sling.ui.NavigationMenuActivity;
import com.dordavia.sling.ui.LoadingProgressDialog;
import com.dordavia.sling.ui.utils.views.TextView;
import core.framework.app.events.EventCenter;

import java.util.ArrayList;
import java.util.Collections;

public class ScrLiveChatHistory extends NavigationMenuActivity implements SwipeRefreshLayout.OnRefreshListener {

	private LoadingProgressDialog progressDialog;
	/**
	 * The list is shared by eventNotify and the adapter. It starts empty so getItemCount returns 0
	 * before the first reply, and it is only replaced inside UI-thread runnables.
	 */
	private ArrayList<ClosedChat> chats = new ArrayList<>();
	/**
	 * Read from the launch intent in onCreate. It decides whether Back returns a result or behaves
	 * normally.
	 */
	private boolean loadActiveOrRecent;
	private RecyclerView historyList;
	private com.dordavia.sling.ui.livechat.ScrLiveChatHistory.ChatHistoryAdapter adapter;
	private TextView emptyView;
	private SwipeRefreshLayout refreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_live_chat_history);
		setTitle(getString(R.string.lbl_chat_history));
		// The listener and views are set up before the history request, so a reply delivered on
		// the channel finds eventNotify ready and progressDialog, adapter and refreshLayout
		// already assigned.
		registerChatListener();
		initViews();
		LiveChatController.getInstance().loadChatHistory(UserSessionManager.getInstance().getUserName());
		Intent data = getIntent();
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				loadActiveOrRecent = extras.getBoolean("EXTRA_LOAD_ACTIVE_OR_RECENT_HISTORY_CHAT", false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops the channel from calling into a destroyed activity.
		unregisterChatListener();
	}

	private void registerChatListener() {
		// listens on group 8 with priority 1000
		EventCenter.getInstance().getChannel(8).register(ScrLiveChatHistory.this, 1000);
	}

	private void unregisterChatListener() {
		EventCenter.getInstance().getChannel(8).unregister(ScrLiveChatHistory.this);
	}

	private void initViews() {
		progressDialog = UiUtils.createProgressDialog(this, getString(R.string.str_progress_loading_msg));
		// The dialog stays up until the first success or failure event dismisses it.
		progressDialog.show();
		emptyView = (TextView) findViewById(R.id.tvEmptyList);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srlLiveChatHistory);
		refreshLayout.setOnRefreshListener(this);
		historyList = (RecyclerView) findViewById(R.id.rvHistoryChats);
		historyList.setHasFixedSize(true);
		historyList.setLayoutManager(new LinearLayoutManager(this));
		adapter = new com.dordavia.sling.ui.livechat.ScrLiveChatHistory.ChatHistoryAdapter();
		historyList.setAdapter(adapter);
	}

	@Override
	public int eventNotify(int evtId, Object evtInfo) {
		// Handled events return 2 and any other event id returns 3.
		int retVal = 2;
		switch (evtId) {
			// chat history received
			case 258:
				final ArrayList<ClosedChat> received = (ArrayList<ClosedChat>) evtInfo;
				// The list is reversed in place on the calling thread before the UI post. For
				// example, [A, B, C] becomes [C, B, A], and that reversed list becomes the
				// adapter's data.
				Collections.reverse(received);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						chats = received;
						dismissDialog(progressDialog);
						boolean isEmpty = chats.isEmpty();
						setEmptyState(isEmpty);
						// When the list is empty the RecyclerView is hidden by setEmptyState, so
						// only a non-empty result triggers a redraw.
						if (!isEmpty) {
							adapter.notifyDataSetChanged();
						}
						refreshLayout.setRefreshing(false);
					}
				});
				break;
			// chat history request failed
			case 259:
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(progressDialog);
						// On failure the chats already loaded are kept. The empty view appears
						// only if nothing was loaded before.
						setEmptyState(chats.isEmpty());
						refreshLayout.setRefreshing(false);
					}
				});
				break;
			default:
				retVal = 3;
				break;
		}
		return retVal;
	}

	private void setEmptyState(boolean isEmpty) {
		UiUtils.setViewVisible(historyList, !isEmpty);
		UiUtils.setViewVisible(emptyView, isEmpty);
	}

	@Override
	public void onBackPressed() {
		// Only when launched through startForResult with true does Back finish with RESULT_OK and
		// the live chat enabled flag, rather than the default back behaviour.
		if (loadActiveOrRecent) {
			Intent intent = new Intent();
			intent.putExtra("EXTRA_IS_ACTIVE_LIVE_CHAT", LiveChatController.getInstance().isLiveChatEnabled());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onRefresh() {
		LiveChatController.getInstance().loadChatHistory(UserSessionManager.getInstance().getUserName());
		// The spinner is cleared by either the success or the failure event.
		refreshLayout.setRefreshing(true);
	}

	class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView titleView;
		TextView dateTimeView;

		public ChatViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.tvChatTitle);
			dateTimeView = (TextView) itemView.findViewById(R.id.tvDateTime);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// While offline a tap only shows a toast, and the screen stays open.
			if (!NetworkUtils.isConnected()) {
				UiUtils.showToastResource(R.string.msg_not_connected_to_internet, Toast.LENGTH_SHORT);
				return;
			}
			// The tag is the chat id set in onBindViewHolder. The cast relies on ClosedChat.getId
			// returning a String.
			String chatId = (String) view.getTag();
			Intent intent = new Intent();
			intent.putExtra("EXTRA_IS_ACTIVE_LIVE_CHAT", false);
			intent.putExtra("EXTRA_CHAT_ID", chatId);
			intent.putExtra("EXTRA_OPENING_CHAT_FROM_HISTORY_LIST", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	public static void startForResult(Activity activity, int requestCode, boolean isActiveChatWanted) {
		Intent intent = new Intent(activity, ScrLiveChatHistory.class);
		// The extra is only added when true. When it is absent, onCreate's getBoolean default
		// yields false.
		if (isActiveChatWanted) {
			intent.putExtra("EXTRA_LOAD_ACTIVE_OR_RECENT_HISTORY_CHAT", true);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public class ChatHistoryAdapter extends RecyclerView.Adapter<ChatViewHolder> {

		@Override
		public void onBindViewHolder(ChatViewHolder holder, int position) {

			ClosedChat closedChat = chats.get(position);
			String title = closedChat.getTitle();
			// A title that StringUtils.isEmpty treats as empty falls back to the generic expert
			// chat label.
			if (StringUtils.isEmpty(title)) {
				title = getString(R.string.lbl_expert_chat);
			}
			holder.titleView.setText(title);
			holder.dateTimeView.setText(LiveChatController.getInstance().formatRelativeTime(ScrLiveChatHistory.this,
					closedChat.getAts()));
			// Storing the id on the row view lets ChatViewHolder.onClick read it back from the
			// clicked view.
			holder.itemView.setTag(closedChat.getId());
		}

		@Override
		public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scr_live_chat_history_list_item,
					parent, false);
			return new ChatViewHolder(v);
		}

		@Override
		public int getItemCount() {
			// The outer field is read on every call, so replacing chats and then calling
			// notifyDataSetChanged shows the new list.
			return ScrLiveChatHistory.this.chats.size();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
		AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
		builder.setScreenName(getString(R.string.anl_scr_expert_chat_home));
		// Screen tracking starts on every resume and is paired with stopScreen in onPause under
		// the same name.
		analyticsHelper.trackScreen(this, "ScrLiveChatHistory", builder.build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(this, "ScrLiveChatHistory");
	}
}
