/*
 * Tells the user how many sessions unlock expert chat and offers one button that starts a bot
 * conversation. If saved progress exists for the current user and catalogue, the conversation
 * opens on the topic recorded there; otherwise it opens on the catalogue's first topic. If the
 * needed topic cannot be found, an error toast is shown and the screen closes.
 */
package com.dordavia.sling.ui.livechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.DeviceProgressTracker;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.UiUtils;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;
import com.dordavia.sling.model.catalogue.TopicInfo;
import com.dordavia.sling.ui.ScrBotChatConversation;
import com.dordavia.sling.ui.NavigationMenuActivity;

public class ScrLiveChatHomeScreen extends NavigationMenuActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_live_chat_home_screen);
		setTitle(getString(R.string.nav_menu_live_chat));
		setupViews();
	}

	private void setupViews() {
		TextView messageView = (com.dordavia.sling.ui.utils.views.TextView) findViewById(R.id.tvMessage);
		int unlockCount = CatalogueController.getInstance().getUnlockExpertBotCount();
		// The count is clamped to at least 1 so the message never asks for zero sessions. A count
		// of 0 becomes 1, which picks the plural form and is also the number formatted into it.
		if (unlockCount < 1) {
			unlockCount = 1;
		}
		messageView.setText(getResources().getQuantityString(R.plurals.msg_complete_session, unlockCount, unlockCount));

		findViewById(R.id.btnCompleteTopic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceProgressTrackerResponse progressTrackerResponse = DeviceProgressTracker.getInstance()
						.getProgress(UserSessionManager.getInstance().getUserName(), CatalogueController.getInstance().getCurrentCatalogueId());
				// Depending on whether progressTrackerResponse exist or not, we should start the class
				if (progressTrackerResponse != null) {
					// The topic id saved in the progress record is looked up in the catalogue. A
					// lookup that returns null ends with an error toast and closes this screen
					// without starting a conversation.
					Trend topic = CatalogueController.getInstance().getTrend(progressTrackerResponse.getTopicId());
					if (topic == null) {
						UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
						finish();
						return;
					}
					ScrBotChatConversation.start(ScrLiveChatHomeScreen.this, topic, false);
				} else {
					// With no saved progress, the catalogue's first topic is used. A null result
					// is handled with the same toast-and-close path.
					TopicInfo firstTopicInfo = CatalogueController.getInstance().getFirstTopicInfo();
					if (firstTopicInfo == null) {
						UiUtils.showToastResource(R.string.error_occurred, Toast.LENGTH_SHORT);
						finish();
						return;
					} else
					{
						Trend topic = firstTopicInfo.getTopic();
						ScrBotChatConversation.start(ScrLiveChatHomeScreen.this, topic, false);
					}
				}
				// After a conversation is started this screen finishes, so it is not left beneath
				// the conversation.
				finish();
			}
		});
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, ScrLiveChatHomeScreen.class);
		// FLAG_ACTIVITY_NEW_TASK lets start be called with a Context that is not an Activity,
		// which Android requires this flag for.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
		AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
		builder.setScreenName(getString(R.string.anl_scr_expert_chat_home));
		analyticsHelper.trackScreen(this, "ScrLiveChatHomeScreen", builder.build());
		// The profile picture retry is cancelled each time this screen comes to the foreground,
		// after screen tracking starts.
		LoginController.getInstance().cancelProfilePicRetry();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the screen tracking begun in onResume, under the same screen name.
		AnalyticsHelper.getInstance().stopScreen(this, "ScrLiveChatHomeScreen");
	}
}
