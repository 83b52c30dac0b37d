/*
 * Robolectric tests for expert live chat, public video classrooms and the tutor's side of sessions
 * and collections, run against the stub server. logIn signs a user in and completes the profile,
 * and open builds the screen the app started last. The other party's actions, such as tutor
 * messages, closing a chat or a learner's answers and requests, are posted to the stub server. The
 * /xmpp/<user> endpoint carries chat-server traffic: posting to it delivers an event to that user,
 * and relayed reads what was passed on to a user. acceptSession sets up a paid learner's session
 * request and accepts it through the popup, and after each test signOut disconnects from the chat
 * server.
 */
package com.dordavia.sling.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.R;
import com.dordavia.sling.Start;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.TypingStatusEvent;
import com.dordavia.sling.controller.ChatController;
import com.dordavia.sling.controller.LiveChatController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.model.ChatConversation;
import com.dordavia.sling.model.ChatConversationAction;
import com.dordavia.sling.model.Session;
import com.dordavia.sling.model.SessionRequest;
import com.dordavia.sling.model.SessionResponse;
import com.dordavia.sling.model.UpdateUserProfileRequestResponse;
import com.dordavia.sling.ui.ScrAddCaption;
import com.dordavia.sling.ui.ScrCatalogue;
import com.dordavia.sling.ui.ScrChatConversation;
import com.dordavia.sling.ui.ScrChats;
import com.dordavia.sling.ui.ScrCollection;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrRating;
import com.dordavia.sling.ui.utils.ChatMessageSender;
import com.dordavia.sling.ui.ScrSeeAllPVC;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.ui.livechat.ScrLiveChatConversation;
import com.dordavia.sling.ui.livechat.ScrLiveChatHistory;
import com.dordavia.sling.ui.livechat.ScrLiveChatHomeScreen;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.PresenceStatus;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import stubserver.TestServer;

import static com.dordavia.sling.Start.find;
import static com.dordavia.sling.Start.get;
import static com.dordavia.sling.Start.post;
import static com.dordavia.sling.Start.waitFor;
import static com.dordavia.sling.jobs.Session.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expert live chat, video classrooms, tutor sessions and collections, against the stub server. */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class LiveChatJobsTest {

    @Test
    public void expertLiveChat() throws Exception {
        String learner = logIn("g-expert-chat", "Mira Learner");
        Activity catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup().get();
        // The Expert tab is clicked only once the live chat connection is up.
        assertTrue(waitFor(() -> LiveChatCommunicationController.getInstance().isInitialized()));

        // without an active chat the Expert tab asks for lessons first; a lesson's end opens the chat
        catalogue.findViewById(R.id.llExpert).performClick();
        assertEquals(ScrLiveChatHomeScreen.class.getName(), Start.runUntilIdle().getComponent().getClassName());
        // openLiveChat is called directly, as a lesson's end does.
        LiveChatController.getInstance().openLiveChat(catalogue, "Greetings", "greetings", "Utter live chat from chatbot");
        ScrLiveChatConversation chat = open(ScrLiveChatConversation.class);
        ((EditText) chat.findViewById(R.id.etChatMessage)).setText("How do I greet my manager?");
        chat.findViewById(R.id.ivSend).performClick();
        assertTrue(waitFor(() -> shows(chat, "How do I greet my manager?")));
        // The stub database returns the chat id as a JSON string, so its quotes are removed.
        String chatId = get("/db/live/learner/" + learner + "/activePrivateChat").replace("\"", "");

        // The tutor's reply is posted through the stub server's chat API, not through the app.
        post("/gu/api/chats/" + chatId + "/messages", "{\"text\":\"Good morning works well\",\"tutor\":\"tutor1\"}");
        assertTrue(waitFor(() -> shows(chat, "Good morning works well")));

        // The media button starts a picker. The test writes a 4×4 PNG to the app's path for sent
        // images and returns it as the picker's result.
        chat.findViewById(R.id.ivMedia).performClick();
        File image = new File(StoragePaths.newMediaFilePath(StoragePaths.FolderType.SENT, StoragePaths.MediaType.IMAGE));
        image.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Once an image is picked, the app asks for a caption through ScrAddCaption, and the
        // caption screen's result carries the image path.
        Intent caption = shadowOf(chat).getNextStartedActivity();
        assertEquals(ScrAddCaption.class.getName(), caption.getComponent().getClassName());
        shadowOf(chat).receiveResult(caption, Activity.RESULT_OK, new Intent().putExtra("EXTRA_IMAGE_PATH", image.getPath()));
        // The test polls the stub database until the message record has mediaStatus 3.
        assertTrue(waitFor(() -> get("/db/live/messages/" + chatId).contains("\"mediaStatus\":3")));
        RecyclerView messages = chat.findViewById(R.id.rvFBChatConversation);
        // The list holds the two text messages plus the image; the image is the third item, at
        // index 2, with view type 3.
        assertTrue(waitFor(() -> messages.getAdapter().getItemCount() == 3 && messages.getAdapter().getItemViewType(2) == 3));

        // the tutor ends the chat: it moves to the history, and the used session is counted
        post("/gu/api/chats/" + chatId + "/close", "{}");
        // The learner's chat record on the server turns inactive once the tutor has closed the
        // chat.
        assertTrue(waitFor(() -> get("/db/live/learner/" + learner).contains("\"isActive\":false")));
        shadowOf(chat).clickMenuItem(R.id.action_chat_history);
        ScrLiveChatHistory history = open(ScrLiveChatHistory.class);
        assertTrue(waitFor(() -> shows(history, "Greetings")));
    }

    @Test
    public void expertChatThatCannotOpenCloses() {
        // The chat is launched directly, with no catalogue or sign-in first.
        ScrLiveChatConversation.launch(RuntimeEnvironment.getApplication(), true, null, "EXPERT CHAT", "bot_learner_onboarding");
        ScrLiveChatConversation chat = open(ScrLiveChatConversation.class);
        // what LiveChatController sends when the chat server refuses the new chat
        EventLogger.notifyEvent(8, 254, "No expert is free now");
        // The looper is idled so that the event reaches the chat screen, which then finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void publicVideoClassroom() throws Exception {
        logIn("g-classroom", "Ravi Learner");
        Activity catalogue = Robolectric.buildActivity(ScrCatalogue.class).setup().get();
        // Both the live chat connection and the list of public classes must be ready before the
        // class list is opened.
        assertTrue(waitFor(() -> LiveChatCommunicationController.getInstance().isInitialized()
                && PublicVideoChatController.getInstance().hasChats()));
        ScrSeeAllPVC.launch(catalogue);
        ScrSeeAllPVC classes = open(ScrSeeAllPVC.class);
        assertTrue(waitFor(() -> shows(classes, "Live class: job interview practice")));

        // the premium class needs a plan: the upgrade offer shows and no class opens
        ((View) find(classes.getWindow().getDecorView(), "Live class: job interview practice").getParent()).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        // The upgrade offer is a dialog, not a screen, so no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The offer is dismissed before the free class is clicked.
        ShadowDialog.getLatestDialog().dismiss();

        ((View) find(classes.getWindow().getDecorView(), "Live class: talking about your day").getParent()).performClick();
        ScrPublicVideoChatConversation classroom = open(ScrPublicVideoChatConversation.class);
        assertTrue(waitFor(() -> classroom.findViewById(R.id.vPVC).isShown()));
        ((EditText) classroom.findViewById(R.id.etChatMessage)).setText("Hello everyone");
        classroom.findViewById(R.id.ivSend).performClick();
        assertTrue(waitFor(() -> shows(classroom, "Hello everyone")));
        // The tutor's message is posted to chat pvc1, which the test expects the free class to
        // display.
        post("/gu/api/chats/pvc1/messages", "{\"text\":\"Welcome to the class\",\"tutor\":\"tutor1\"}");
        assertTrue(waitFor(() -> shows(classroom, "Welcome to the class")));
    }

    @Test
    public void tutorSession() throws Exception {
        String tutor = logIn("g-tutor", "Tara Tutor");
        // Clearing this static flag switches the app to its tutor side for the rest of the test.
        UtterApp.isStandardUser = false;
        ScrChatConversation chat = acceptSession(tutor);
        // The session id is read from ChatController after the request has been accepted.
        long sessionId = ChatController.getInstance().getSession().getSessionId();

        ((EditText) chat.findViewById(R.id.etChatMessage)).setText("Tell me about your day");
        chat.findViewById(R.id.ivSend).performClick();
        // the chat's text travels Base64-encoded
        assertTrue(relayed("learner9", Base64.getEncoder().encodeToString("Tell me about your day".getBytes(StandardCharsets.UTF_8))));
        // The learner's answer is built as a ChatConversation and given the next message id,
        // sessionId + 1. It is then sent to the tutor wrapped in a TypingStatusEvent.
        ChatConversation answer = new ChatConversation();
        answer.setSessionId(sessionId);
        answer.setMsgId(sessionId + 1);
        answer.setTimestamp(System.currentTimeMillis());
        answer.setChatFrom(ChatConversation.CHAT_FROM_STUDENT);
        answer.setFromId("learner9");
        answer.setToId(tutor);
        answer.setType(ChatConversation.TEXT_MESSAGE);
        answer.setText("I went to the market");
        answer.setCorrectIncorrectStatus(ChatConversation.NEUTRAL);
        post("/xmpp/" + tutor, JsonUtils.toJson(new TypingStatusEvent(sessionId + 1, 1, answer.toJsonString())));
        assertTrue(waitFor(() -> shows(chat, "I went to the market")));

        // the session ends when its 15 minutes run out (the server finds it valid at each minute's
        // check and after the end): one rating opens, and no other follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        ScrRating rating = open(ScrRating.class);
        // Exactly one screen opened: after the rating, nothing else is waiting.
        assertNull(Start.runUntilIdle());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4);
        rating.findViewById(R.id.btnSubmit).performClick();
        // The test polls the stub server's rating records until one names this session.
        assertTrue(waitFor(() -> get("/su/device/rating").contains(String.valueOf(sessionId))));

        // The ended session then appears in the chat list under its name.
        ScrChats chats = Robolectric.buildActivity(ScrChats.class).setup().get();
        assertTrue(waitFor(() -> shows(chats, "Greetings")));
    }

    @Test
    public void tutorCollections() throws Exception {
        String tutor = logIn("g-tutor-notes", "Tom Tutor");
        UtterApp.isStandardUser = false;
        ScrChatConversation chat = acceptSession(tutor);

        // the collection fetches the tutor's images, audio and notes; a note picked goes into the session
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreStandIn());
        SettingsManager settings = SettingsManager.getInstance();
        chat.findViewById(R.id.ivCollection).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        ScrCollection collection = Robolectric.buildActivity(ScrCollection.class, pick).setup().get();
        // The collection counts as loaded once all three download flags are set in
        // SettingsManager.
        assertTrue(waitFor(() -> settings.getBoolean("IS_COLLECTION_AUDIOS_DOWNLOADED", false) && settings.getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false) && settings.getBoolean("IS_COLLECTION_IMAGES_DOWNLOADED", false)));
        assertTrue(waitFor(() -> ((GridView) collection.findViewById(R.id.gvImages)).getCount() == 1));
        ((ViewPager) collection.findViewById(R.id.vpCollection)).setCurrentItem(2);
        assertTrue(waitFor(() -> find(collection.getWindow().getDecorView(), "Good morning! How are you today?") != null));
        View note = find(collection.getWindow().getDecorView(), "Good morning! How are you today?");
        ListView notes = collection.findViewById(R.id.lvNotes);
        // Clicking the note sets the collection's result. That result is then handed back to the
        // chat by hand, because Robolectric does not deliver it when the collection finishes.
        notes.performItemClick(note, notes.getPositionForView(note), 0);
        shadowOf(chat).receiveResult(pick, shadowOf(collection).getResultCode(), shadowOf(collection).getResultIntent());
        chat.findViewById(R.id.ivSend).performClick();
        assertTrue(relayed("learner9", Base64.getEncoder().encodeToString("Good morning! How are you today?".getBytes(StandardCharsets.UTF_8))));

        // the tutor ends the session: the rating does not say the other person ended it
        shadowOf(chat).clickMenuItem(R.id.chat_screen_end_session);
        // Ending the session asks for confirmation, and the test presses the positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        // The rating screen is built from the Intent that the chat started.
        ScrRating rating = Robolectric.buildActivity(ScrRating.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        assertTrue(shows(rating, "Greetings") && !shows(rating, "The other person ended the chat."));
        // Ending the session opens only the rating screen.
        assertNull(Start.runUntilIdle());

        // outside a session the notes can be written and deleted
        ScrCollection own = Robolectric.buildActivity(ScrCollection.class).setup().get();
        ((ViewPager) own.findViewById(R.id.vpCollection)).setCurrentItem(2);
        own.findViewById(R.id.ivAddNotes).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNoteText)).setText("See you tomorrow");
        dialog.findViewById(R.id.btnSaveNote).performClick();
        assertTrue(waitFor(() -> find(own.getWindow().getDecorView(), "See you tomorrow") != null));
        ListView ownNotes = own.findViewById(R.id.lvNotes);
        View added = find(own.getWindow().getDecorView(), "See you tomorrow");
        // The long-click listener is called directly to select the note. The delete option then
        // removes only that note, and the note fetched earlier remains.
        ownNotes.getOnItemLongClickListener().onItemLongClick(ownNotes, added, ownNotes.getPositionForView(added), 0);
        own.findViewById(R.id.rlOptionDelete).performClick();
        assertTrue(waitFor(() -> find(own.getWindow().getDecorView(), "See you tomorrow") == null));
        assertTrue(find(own.getWindow().getDecorView(), "Good morning! How are you today?") != null);
    }

    /**
     * The device's media store, taking the rows the collection registers: Robolectric's own store
     * refuses the wildcard MIME type that the app gives them.
     */
    static class MediaStoreStandIn extends ContentProvider {
        /**
         * The count of inserted rows, which gives each insert a new id.
         */
        int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is appended to the given URI: 1 for the first insert, 2 for the second, and
            // so on. Queries return null, and deletes and updates change nothing.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs out, which also ends the chat server connection, so no receiver outlives its test. */
    @After
    public void signOut() {
        // After each test, the chat server connection is dropped here.
        CommunicationController.getInstance().disconnectFromServer();
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A learner with a paid plan asks for a session as the learner's app does: the server gives it
     * to this tutor, online, and the learner's app sends the request on over the chat server; the
     * tutor accepts the request that pops up.
     */
    static ScrChatConversation acceptSession(String tutor) throws IOException {
        // The paid plan is recorded directly in the stub server for learner9.
        TestServer.recordPaidPlan("learner9", "101");
        // The tutor is marked available, so that the server can assign the request to this tutor.
        CommunicationController.getInstance().updatePresence(PresenceStatus.AVAILABLE);
        SessionRequest wanted = new SessionRequest();
        wanted.setSessionRequestId(StringUtils.generateUniqueId());
        wanted.setRequestTimeStamp(System.currentTimeMillis());
        wanted.setSessionRejectorList(new ArrayList<>());
        wanted.setSessionRequestor("learner9");
        wanted.setSessionName("Greetings");
        wanted.setSessionDuration(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.session_length));
        // asked again until the tutor's presence, which the app sends in the background, has reached the server
        String[] given = {""};
        assertTrue(waitFor(() -> {
            try {
                return given[0].contains(tutor) || (given[0] = post("/su/device/session", JsonUtils.toJson(wanted))).contains(tutor);
            } catch (IOException e) {
                // The lambda cannot throw IOException, so it is wrapped in UncheckedIOException.
                throw new UncheckedIOException(e);
            }
        }));
        SessionResponse started = JsonUtils.fromJson(given[0], SessionResponse.class);
        long sessionId = started.getSessionId();

        // The learner's app would send this request to the tutor as a session carried in an
        // action's string extra. Here it is posted to the tutor's chat-server endpoint instead.
        Session request = new Session();
        request.setSessionId(sessionId);
        request.setStudentId("learner9");
        request.setStudentName("learner9");
        request.setTrendName("Greetings");
        request.setTrendId(11111);
        request.setSessionStartTime(started.getStartTimeStamp());
        ChatConversationAction ask = ChatMessageSender.getInstance().createAction(sessionId, 1, "learner9", tutor);
        ask.setStringExtra(Session.toJson(request));
        post("/xmpp/" + tutor, JsonUtils.toJson(new TypingStatusEvent(1, 3, ask.toJsonString())));

        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // The request popup is a view added straight to the WindowManager, not an activity, so the
        // test waits until that view exists.
        assertTrue(waitFor(() -> !((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().isEmpty()));
        // another learner's request while the popup shows is refused, and the first can still be taken
        Session other = Session.fromJson(Session.toJson(request));
        other.setSessionId(sessionId + 1);
        other.setStudentId("learner8");
        ChatConversationAction otherAsk = ChatMessageSender.getInstance().createAction(sessionId + 1, 1, "learner8", tutor);
        otherAsk.setStringExtra(Session.toJson(other));
        post("/xmpp/" + tutor, JsonUtils.toJson(new TypingStatusEvent(2, 3, otherAsk.toJsonString())));
        // the app takes the request in on its own thread: give it that time before the relay is
        // read, as a read that finds nothing waits 25 s
        waitFor(() -> false);
        // The refusal is nested JSON inside the relayed event, which is why the action field is
        // matched with escaped quotes.
        assertTrue(relayed("learner8", "\\\"action\\\":22"));
        ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().get(0).findViewById(R.id.btnOk).performClick();
        ScrChatConversation chat = open(ScrChatConversation.class);
        assertTrue(relayed("learner9", "\\\"action\\\":2"));
        // The accepted session carries the first request's trend, not that of learner8's refused
        // request.
        assertEquals(11111, ChatController.getInstance().getSession().getTrendId());
        return chat;
    }

    /** Signs in with Google as the login screen does (Session.signIn) and completes the profile as its sheet does; returns the user name. */
    static String logIn(String googleId, String fullName) throws IOException, JSONException {
        // signIn returns the new user's name, and the profile is completed under that name.
        String userName = signIn(new JSONObject().put("googleId", googleId).put("fullName", fullName));
        UpdateUserProfileRequestResponse profile = new UpdateUserProfileRequestResponse();
        profile.setUserName(userName);
        profile.setFullName(fullName);
        // The display name is the first space-separated word of the full name.
        profile.setDisplayName(fullName.split(" ")[0]);
        LoginController.getInstance().postEditProfile(profile);
        // The test waits until the app reports that the profile is complete.
        assertTrue(waitFor(() -> LoginController.getInstance().isCurrentUserProfileComplete()));
        return userName;
    }

    /** Builds the screen the app started last, as Android would. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = Start.runUntilIdle();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether the chat server passes the text on to the user, in the events it holds or gets within 75 s. */
    static boolean relayed(String user, String text) {
        StringBuilder events = new StringBuilder();
        // Up to three reads are added together, and the loop stops as soon as the text appears. An
        // empty read waits 25 s, as the note in acceptSession says, so this takes at most 3 × 25 =
        // 75 s.
        for (int i = 0; i < 3 && events.indexOf(text) < 0; i++) {
            events.append(get("/xmpp/" + user));
        }
        return events.indexOf(text) >= 0;
    }

    static boolean shows(Activity screen, String text) {
        // The text must equal one entry of the visible texts exactly.
        return Start.visibleTexts(screen.getWindow().getDecorView()).contains(text);
    }
}
