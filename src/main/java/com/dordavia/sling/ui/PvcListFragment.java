/*
 * Shows the live video session list from CatalogueController and keeps it current through channel
 * 8 events. onCreateView must run its steps in order: set the title, build the RecyclerView,
 * attach an adapter, then register. Events 108 and 282 re-read the list into the existing adapter
 * on the UI thread. A 282 with no slots closes the activity. Events 292 to 298 show a loading
 * dialog, open a conversation for the controller's current chat id, show an error toast or show an
 * upgrade dialog. The upgrade dialog's action button comes back to onClick.
 */
package com.dordavia.sling.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.PublicVideoChatController;
import com.dordavia.sling.model.livechat.publicvideochat.PVCViewModel;
import com.dordavia.sling.ui.livechat.publicvideochat.ScrPublicVideoChatConversation;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * Lists live video sessions from CatalogueController. It reacts to channel 8 events from
 * onCreateView until onDestroyView() unregisters it.
 */
public class PvcListFragment extends BaseFragment implements EventListener, View.OnClickListener{

  RecyclerView recyclerView;
  PvcAdapter pvcAdapter;
  ArrayList<PVCViewModel> sessions;
  View rootView;
  LinearLayoutManager layoutManager;
  /**
   * Built on the first 298 event and reused for later ones.
   */
  private NotifyDialog upgradeDialog;

  private void unregisterEventListener() {
    EventCenter.getInstance().getChannel(8).unregister(this);
  }

  /**
   * Needs recyclerView from setupRecyclerView first. Each call makes a new adapter over the
   * controller's current list and marks it with setCatalogue(true) before attaching.
   */
  private void loadSessions() {
    sessions = CatalogueController.getInstance().getPublicVideoChatList();
    pvcAdapter = new PvcAdapter(getActivity(), sessions);
    pvcAdapter.setCatalogue(true);
    recyclerView.setAdapter(pvcAdapter);
  }

  private void registerEventListener() {
    // Registered with priority 1000; onDestroyView unregisters it, so events stop once the view is
    // gone.
    EventCenter.getInstance().getChannel(8).register(this, 1000);
  }

  /**
   * The cast throws ClassCastException unless getActivity() is a NavigationMenuActivity.
   */
  private void setActivityTitle(){
    ((NavigationMenuActivity)getActivity()).setTitle(R.string.title_live_video_sessions);
  }

  private void setupRecyclerView() {
    recyclerView = rootView.findViewById(R.id.rvPVC);
    recyclerView.setHasFixedSize(true);
    // Keeps up to 20 off-screen rows bound, so scrolling back does not rebind them.
    recyclerView.setItemViewCacheSize(20);
    recyclerView.setDrawingCacheEnabled(true);
    Drawable dividerDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.pvc_rv_decorator_vertical);
    recyclerView.addItemDecoration(new DividerItemDecoration(dividerDrawable));
    layoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(layoutManager);
  }

  private void refreshSessions(){
    // Does nothing until loadSessions has created the adapter.
    if (pvcAdapter!=null){
      // Posted to the UI thread so the adapter is changed on the main thread whichever thread sent
      // the event. The list is fetched inside run, so it is the one current when the post runs.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ArrayList<PVCViewModel> chatList = CatalogueController.getInstance().getPublicVideoChatList();
          pvcAdapter.setItems(chatList);
        }
      });
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflated with a null parent, so the layout's root params are not resolved against a
    // container.
    rootView = inflater.inflate(R.layout.frg_see_all_pvc, null);
    setActivityTitle();
    setupRecyclerView();
    loadSessions();
    // Registration comes last, so any refresh event finds pvcAdapter already set.
    registerEventListener();
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    unregisterEventListener();
  }

  @Override
  public void onPause() {
    super.onPause();
    AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgSeeAllPVC");
  }
  
  @Override
  public void onResume() {
    super.onResume();
    AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgSeeAllPVC",
        new AnalyticsEvent.Builder().setScreenName(getString(R.string.anl_scr_see_all_pvc)).build());
    // Runs on every resume, so a block is acted on when the user returns to this screen.
    LoginController.getInstance().handleBlockedUser(getActivity());
  }

  @Override
  public int eventNotify(int eventId, Object arg) {
    switch (eventId) {
      case 108:
        // getActivity() is null once the fragment is detached, and a finishing activity should not
        // be updated.
        if (getActivity() != null && !getActivity().isFinishing()) {
          refreshSessions();
        }
        break;
      case 282:
        Logger.log(Log.DEBUG, "FrgSeeAllPVC", "PVC_LIST_REFRESHED " );
        // arg must be a Boolean here. False means no sessions are left, so the user gets a toast
        // and the hosting activity is closed.
        boolean hasSlots = (boolean)arg;
        if (getActivity() != null && !getActivity().isFinishing()) {
          if (hasSlots) {
            refreshSessions();
          } else {
            UiUtils.showToastResource(R.string.msg_no_sessions, Toast.LENGTH_SHORT);
            getActivity().finish();
          }
        }
        break;
      case 283:
        Logger.log(Log.DEBUG, "FrgSeeAllPVC", "GET_PVC_LIST_FAILURE " );
        break;
      case 292:
        // The loading dialog is shown only while this fragment is active and resumed.
        if (isFragmentActive() && isResumed()) {
          ((NavigationMenuActivity) getActivity()).showLoadingDialog();
        }
        break;
      case 293:
        UiUtils.showToastResource(R.string.msg_profile_updated, Toast.LENGTH_SHORT);
        if (isFragmentActive() && isResumed()) {
          // Opens the conversation for the chat id the controller holds, then clears that id.
          ScrPublicVideoChatConversation.start(getActivity(),
              PublicVideoChatController.getInstance().getCurrentChatId());
          PublicVideoChatController.getInstance().setCurrentChatId(null);
        }
        break;
      case 294:
        // For this event arg must be the message String; the pending chat id is cleared even
        // though nothing opens.
        UiUtils.showToastWithDuration((String)arg, Toast.LENGTH_SHORT);
        PublicVideoChatController.getInstance().setCurrentChatId(null);
        break;
      case 298:
        if (isFragmentActive() && isResumed()) {
          // Created once with tag 291232 and this fragment as click listener; onClick matches the
          // same tag.
          if (upgradeDialog == null) {
            upgradeDialog = new NotifyDialog(getActivity(), 291232,
                getString(R.string.lbl_pvc_upgrade_to_premium), getString(R.string.btn_upgrade_now), true,
                R.drawable.pvc_payment_dlg_image,
                true, this, null);
            upgradeDialog.resizeBanner();
            upgradeDialog.setActionAllCaps(false);
          }
          showDialog(upgradeDialog);
        }
        break;
      default:
        break;
    }
    // Every event, handled or not, returns 3.
    return 3;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btnAction:
        // Tag 291232 marks the upgrade dialog's action button; its tag must be an Integer or this
        // cast throws.
        if ((Integer)view.getTag() == 291232) {
          dismissDialog(upgradeDialog);
          // The dialog is dismissed in every case, but the plan screen opens only while the
          // fragment is active.
          if (isFragmentActive()) {
            ScrMyPlan.launch(getActivity(), view.getContext().getString(R.string.anl_payment_options_from_catalogue), 2);
          }
        }
        break;
    }
  }
}
