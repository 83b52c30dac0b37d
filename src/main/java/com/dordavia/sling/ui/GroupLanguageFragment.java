/*
 * Shows the list of group languages and lets the user pick one, either as a step of the signup
 * flow (mode 1) or to change the course language later (mode 2). loadLanguages reads view models
 * from CatalogueController into a new GroupLanguageAdapter; when the list is empty it asks
 * GroupController to fetch and shows a loading state until an event arrives. eventNotify handles
 * events on channel 8, which is registered only between onStart and onStop, and moves UI work to
 * the main thread. A change goes through requestLanguageChange, which shows a non-cancelable
 * progress dialog that the later result events dismiss. The selection lives in the adapter and is
 * read back by the Next button and the confirmation dialog.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.GroupController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.catalogue.GroupLanguage;
import com.dordavia.sling.model.catalogue.GroupLanguageViewModel;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.ui.utils.views.TextView;
import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.SupportReporter;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventListener;
import core.framework.app.events.EventManager;
import core.framework.common.logging.Logger;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Displays the list of available group languages and lets the user pick one.
 */
public class GroupLanguageFragment extends BaseFragment implements EventListener, View.OnClickListener {

    private View rootView;
    private RecyclerView languageList;
    private LinearLayout nextContainer, loadingContainer;
    private ArrayList<GroupLanguageViewModel> groupLanguages;
    private GroupLanguageAdapter languageAdapter;
    private LoadingProgressDialog progressDialog;
    private Button nextButton, retryButton;
    /**
     * confirmDialog is also checked by event 274 so the list is not rebuilt while the user is
     * still answering it.
     */
    private ConfirmationDialog confirmDialog, errorDialog, applyErrorDialog;
    private String localeHint;
    /**
     * Counts 275 events that arrive while the list is still empty; the first shows the retry row
     * and the second closes the screen, so the user gets one manual retry.
     */
    private int retryCount = 0;
    /**
     * Set once a change request has been sent; while true, course mode ignores 274 reloads so the
     * list under the progress dialog is not replaced.
     */
    private boolean changeInProgress;
    // 1: selecting the course language, 2: changing the course language
    private int mode = 1;

    public GroupLanguageFragment() {

    }

    /**
     * Events may arrive off the main thread, which is why the view work in each branch is posted
     * through runOnUiThread; 2 is returned for every code.
     */
    @Override
    public int eventNotify(int eventCode, Object responseObj) {
        switch (eventCode) {
            case 274:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reloading creates a new adapter that reselects the stored group, so
                            // in course mode it is skipped while a change is pending or the
                            // confirmation is showing; otherwise a positive answer would apply the
                            // stored group instead of the tapped one.
                            if (!isCourseMode()) {
                                loadLanguages();
                                setLoadingState(false, false);
                            } else {
                                if (!changeInProgress) {
                                    if ((confirmDialog == null || !confirmDialog.isShowing())) {
                                        loadLanguages();
                                        setLoadingState(false, false);
                                    }
                                }
                            }
                        }
                    });
                }
                break;
            case 275:
                // Only acts when nothing has loaded yet: for example, the first 275 makes
                // retryCount 1 and shows the retry row, and a second one after Retry makes it 2
                // and ends the screen.
                if (!(groupLanguages.size() > 0)) {
                    retryCount++;
                    if (retryCount > 1) {
                        LoginController.getInstance().setLanguageSelectionNotDone(false);
                        UiUtils.showToastWithDuration(getString(R.string.lbl_fetch_language_list_failure), Toast.LENGTH_SHORT);
                        if (isCourseMode()) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } else
                            finishWithResult(false, true);
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setLoadingState(true, retryCount == 1);
                            }
                        });
                    }
                }
                break;
            case 108:
            case 109:
            // 108 finishes with isGroupChanged true and fromApplySuccess false, while 109 and 154
            // pass the reverse; course mode ignores the code and just confirms and goes back.
            case 154:
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(progressDialog);
                            if (isCourseMode()) {
                                UiUtils.showToastResource(R.string.msg_course_language_selected, Toast.LENGTH_SHORT);
                                getActivity().onBackPressed();
                            } else
                                finishWithResult((eventCode == 108), eventCode != 108);
                        }
                    });
                }

                break;
            case 276:
                // Only clears the pending-selection flag; the progress dialog stays up until a
                // 108, 109 or 154 event dismisses it.
                Logger.log(Log.INFO, "FrgLanguageSelection", "APPLY_GROUP_LANGUAGE_CODE_SUCCESS");
                LoginController.getInstance().setLanguageSelectionNotDone(false);
                break;
            case 277:
                Logger.log(Log.INFO, "FrgLanguageSelection", "APPLY_GROUP_LANGUAGE_CODE_FAILURE");
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(progressDialog);
                            // Reselecting the stored group makes the list stop showing the choice
                            // that failed to apply.
                            refreshAdapter();
                            showErrorOnUi(R.string.error_language_change_failed, GroupLanguageFragment.this);
                        }
                    });
                break;
            case 278:
                // For 278 the payload must be an Integer server code, which showApplyError maps to
                // a dialog or toast.
                final int errorCodeFromServer = (int) responseObj;
                Logger.log(Log.INFO, "FrgLanguageSelection", "APPLY_GROUP_LANGUAGE_CODE_FORBIDDEN " + errorCodeFromServer);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(progressDialog);
                            refreshAdapter();
                            showApplyError(errorCodeFromServer);
                        }
                    });
                }
                break;
        }
        return 2;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, or without the key, the screen stays in selection mode 1.
        if (getArguments() != null)
            mode = getArguments().getInt(ScrLanguageSelection.EXTRA_ARRIVING_FROM, 1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frg_language_selection, container, false);


        initViews();

        // Course mode always requests a fresh list; loadLanguages below first shows any cached
        // entries, and the later 274 event rebuilds the list.
        if (isCourseMode())
            GroupController.getInstance().fetchGroupLanguages();

        // Starts with the English hint; outside course mode updateLocaleText replaces it with the
        // selected item's locale once the list loads.
        localeHint = StringUtils.getStringForLocale(new Locale("en"), R.string.msg_change_language_anytime, getActivity());

        loadLanguages();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are handled only while the fragment is started; onStop removes the registration.
        registerEvents();
    }

    /**
     * Picks the analytics screen name: mode 1 uses the select title and any other mode the change
     * title.
     */
    private int titleResId() {
        return mode == 1 ?
                R.string.anl_scr_select_course_language : R.string.anl_scr_change_course_language;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder paramsBuilder = new AnalyticsEvent.Builder();
        paramsBuilder.setScreenName(getString(titleResId()));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgLanguageSelection", paramsBuilder.build());
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgLanguageSelection");
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEvents();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // Next is visible only outside course mode, so this is the signup path; choosing
                // the stored group finishes without a server call, passing false, true.
                GroupLanguageViewModel newLang = languageAdapter.getSelectedItem();
                trackGroupChange(newLang);
                int currentGroupId = GroupController.getInstance().getGroupLanguageId(UserSessionManager.getInstance().getUserName());
                if (newLang.getGroupLanguageId() == currentGroupId) {
                    LoginController.getInstance().setLanguageSelectionNotDone(false);
                    finishWithResult(false, true);
                } else {
                    // The network check comes before any dialog, so an offline tap leaves the
                    // screen unchanged apart from the toast.
                    if (!NetworkUtils.isConnected()) {
                        UiUtils.showToastWithDuration(getString(R.string.msg_not_connected_to_internet_and_retry), Toast.LENGTH_SHORT);
                        return;
                    }
                    requestLanguageChange(newLang.getGroupLanguageId());
                }
                break;
            case R.id.btnRetry:
                // Shows the spinner instead of the retry row; a further 275 with an empty list
                // ends the screen.
                setLoadingState(true, false);
                GroupController.getInstance().fetchGroupLanguages();
                break;
            case R.id.btnNegative:
                // Dialog buttons carry their dialog type (406, 404, 9875) in the view tag, which
                // routes them to the right handler.
                onNegativeDialogClick((Integer) view.getTag());
                break;
            case R.id.btnPositive:
                onPositiveDialogClick((Integer) view.getTag());
                break;
        }
    }

    private void initViews() {
        languageList = rootView.findViewById(R.id.rvLanguages);
        nextButton = rootView.findViewById(R.id.btnNext);
        nextButton.setOnClickListener(this);
        loadingContainer = rootView.findViewById(R.id.llLoading);
        retryButton = loadingContainer.findViewById(R.id.btnRetry);
        retryButton.setOnClickListener(this);
        nextContainer = rootView.findViewById(R.id.llNextParent);

        languageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Not cancelable so the user cannot leave it while a change is pending; only the result
        // events dismiss it.
        progressDialog = new LoadingProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // The Next row and its hint exist only in the signup flow.
        UiUtils.setViewVisible(nextContainer, !isCourseMode());
        adjustListPadding();
    }

    private void loadLanguages() {
        // Each call builds a new list and, below, a new adapter, so any selection held by the
        // previous adapter is dropped.
        groupLanguages = CatalogueController.getInstance().getGroupLanguageViewModels(!isCourseMode());

        // With an empty list a fetch is started and the spinner is shown; a later 274 event calls
        // this method again.
        if (groupLanguages.isEmpty()) {
            GroupController.getInstance().fetchGroupLanguages();
            setLoadingState(true, false);
        } else {
            setLoadingState(false, false);
            languageAdapter = new GroupLanguageAdapter(getActivity(), groupLanguages);
            // Selection is applied before attaching so the first bind already sees it; if the
            // stored id is not in the list, selectedPosition stays -1 and binding position 0
            // selects the first row.
            updateSelection();
            languageList.setAdapter(languageAdapter);
            // Falls back to the English hint when nothing is selected yet.
            if (!isCourseMode())
                updateLocaleText(languageAdapter.getSelectedItem() != null ? languageAdapter.getSelectedItem().getLocale() : "en");
        }
    }

    /**
     * Swaps the list for the loading area; inside it only one of the retry row and spinner is
     * visible. For example, (true, true) shows the retry row, (true, false) the spinner, and
     * (false, any) the list with both hidden.
     */
    private void setLoadingState(boolean isActive, boolean showRetry) {
        UiUtils.setViewVisible(languageList, !isActive);
        UiUtils.setViewVisible(loadingContainer, isActive);
        UiUtils.setViewVisible(loadingContainer.findViewById(R.id.llRetryContainer), isActive && showRetry);
        UiUtils.setViewVisible(loadingContainer.findViewById(R.id.pbLoadingList), isActive && !showRetry);
        if (!isCourseMode())

            UiUtils.setViewVisible(nextContainer, !isActive);
    }

    private void showConfirmDialog(String language) {
        String message = String.format(getString(R.string.dlg_language_change_confirmation), language);
        // Dismissing first keeps a single confirmation on screen, and reassigning the field lets
        // event 274 and the 406 handlers see the current one.
        dismissDialog(confirmDialog);
        showDialog(confirmDialog = new ConfirmationDialog(getContext(), 406, message, getString(R.string.lbl_yes), getString(R.string.lbl_no), false, this));


    }

    /**
     * Outside course mode this hides the host toolbar and its shadow, so the host must be a
     * PermissionActivity containing vShadow. In course mode only the list padding changes.
     */
    private void adjustListPadding() {
        if (!isCourseMode()) {
            ((PermissionActivity) getActivity()).getSupportActionBar().hide();
            getActivity().findViewById(R.id.vShadow).setVisibility(View.GONE);
        } else {
            // Dimensions are converted to whole pixels by truncation before they are used as the
            // list's top and bottom padding.
            int topPadding = (int) getResources().getDimension(R.dimen.iv_retry_top_margin);
            int bottom = (int) getResources().getDimension(R.dimen.margin_16);
            languageList.setPadding(0, topPadding, 0, bottom);
        }
    }

    private void updateLocaleText(String locale) {
        // The hint is loaded in the selected language's locale, so it reads in the language the
        // user is choosing.
        localeHint = StringUtils.getStringForLocale(new Locale(locale), R.string.msg_change_language_anytime, getActivity());
        ((TextView) nextContainer.findViewById(R.id.tvChangeLanguage)).setText(localeHint);
    }

    private void requestLanguageChange(final int newGroupId) {
        // Course mode says the language is changing, and the signup flow says courses are loading.
        final int message = isCourseMode() ? R.string.msg_changing_language : R.string.msg_loading_courses;
        progressDialog.setMessage(getString(message));
        showDialog(progressDialog);
        GroupController.getInstance().applyLanguageGroup(UserSessionManager.getInstance().getUserName(), newGroupId);
        // The flag is set after the request is sent, and from then on course-mode 274 reloads are
        // ignored.
        changeInProgress = true;
    }

    private void showErrorOnUi(final int message, final View.OnClickListener listener) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 9875 is paired with a contact-support button whose clicks go to the given
                // listener and then to the 9875 cases of the dialog handlers.
                errorDialog = new ConfirmationDialog(getActivity(), 9875, getString(message), null, getString(R.string.lbl_contact_support), false, listener);
                showDialog(errorDialog);
            }
        });
    }

    private void showApplyError(final int errorCodeFromServer) {
        // Code 6 opens a 405 dialog with no listener, and code 4 opens a 404 dialog whose support
        // button reaches onNegativeDialogClick. Any other code only toasts, for example code 5
        // shows the already-applied message.
        switch (errorCodeFromServer) {
            case 6:
                dismissDialog(applyErrorDialog);
                showDialog(applyErrorDialog = new ConfirmationDialog(getContext(), 405, errorMessageFor(errorCodeFromServer), null, true, null));
                break;
            case 4:
                dismissDialog(applyErrorDialog);
                showDialog(applyErrorDialog = new ConfirmationDialog(getContext(), 404,
                        errorMessageFor(errorCodeFromServer), null, getString(R.string.lbl_contact_support), false, this));
                break;
            default:
                UiUtils.showToastWithDuration(errorMessageFor(errorCodeFromServer), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Cancelling the confirmation (406) puts the selection back on the stored group. The support
     * buttons (404, 9875) open a report labelled by the screen's mode.
     */
    private void onNegativeDialogClick(int type) {
        switch (type) {
            case 406:
                dismissDialog(confirmDialog);
                refreshAdapter();
                break;
            case 404:
                dismissDialog(applyErrorDialog);
                SupportReporter.getInstance().reportIssue(getContext(), isCourseMode() ? "Group Language Selection From Menu" : "Group Language Selection From Signup");
                break;
            case 9875:
                dismissDialog(errorDialog);
                SupportReporter.getInstance().reportIssue(getContext(), isCourseMode() ? "Group Language Selection From Menu" : "Group Language Selection From Signup");
                break;
            default:
                // do nothing
        }
    }

    private void onPositiveDialogClick(int type) {
        switch (type) {
            case 406:
                dismissDialog(confirmDialog);
                // Applies the row that the item click listener selected just before it showed this
                // confirmation.
                requestLanguageChange(languageAdapter.getSelectedItem().getGroupLanguageId());
                break;
            case 9875:
                dismissDialog(errorDialog);
                break;
            default:
                // do nothing
        }
    }

    private void unregisterEvents() {

        EventManager.getInstance().getChannel(8).unregister(this);
    }

    private void registerEvents() {
        // Channel 8 is the source of every event code handled in eventNotify; 1000 is passed as
        // the registration's second argument.
        EventManager.getInstance().getChannel(8).register(this, 1000);
    }

    /**
     * Maps the server codes 4, 5 and 6 to specific messages; every other code falls back to the
     * generic error text.
     */
    private String errorMessageFor(int code) {
        switch (code) {
            case 4:
                return getString(R.string.err_cannot_apply_language_code);
            case 5:
                return getString(R.string.msg_language_code_already_applied);
            case 6:
                return getString(R.string.err_cannot_apply_promo_code_switching_from_mlg_to_non_mlg);
            default:
                return getString(R.string.error_occurred);

        }
    }

    private void updateSelection() {
        // Marks the stored group of the logged-in user as selected, without redrawing.
        languageAdapter.selectLanguageById(GroupController.getInstance().getGroupLanguageId(UserSessionManager.getInstance().getUserName()));
    }

    private void refreshAdapter() {
        updateSelection();
        // A full redraw is needed because the selected flags on every item may have changed.
        languageAdapter.notifyDataSetChanged();
    }

    private void trackGroupChange(GroupLanguageViewModel language) {
        // The event name gets the new locale as a suffix; for example, locale "fr" in course mode
        // gives "MLG_grp_changed_fr".
        String event = String.format(isCourseMode() ? "MLG_grp_changed_%s" : "MLG_L_grp_changed_%s", language.getLocale());
        // This check is made on the user's current group, before any change, and adds a second
        // event next to the main one.
        if (!GroupController.getInstance().isEnglishGroupLanguage(getActivity())) {
            AnalyticsHelper.getInstance().trackEvent(getActivity(), "MLG_non_eng_grp_changed");
        }
        AnalyticsHelper.getInstance().trackEvent(getActivity(), event);

    }

    private boolean isCourseMode() {
        return mode == 2;
    }

    private void finishWithResult(boolean isGroupChanged, boolean fromApplySuccess) {
        // The arguments are copied so the fragment's own Bundle is not changed, then the two flags
        // are added before the flow is handed on and the activity finishes.
        Bundle bundle = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        bundle.putBoolean("EXTRA_ARRIVING_FROM_LOGIN", true);
        bundle.putBoolean("EXTRA_APPLY_GROUP_CHANGE_SUCCESS", isGroupChanged);
        CatalogueController.getInstance().handleMlgCatalogueScreenFlow(getActivity(), bundle, fromApplySuccess);
        getActivity().finish();
    }

    /**
     * Holds the same list object that loadLanguages built. The selection is kept both in
     * selectedPosition and in each item's selected flag, so selectLanguageById and selectPosition
     * update both together.
     */
    class GroupLanguageAdapter extends RecyclerView.Adapter<GroupLanguageViewHolder> {

        private ArrayList<GroupLanguageViewModel> items;
        /**
         * -1 means nothing is selected yet.
         */
        private int selectedPosition = -1;

        GroupLanguageAdapter(Context context, ArrayList<GroupLanguageViewModel> groupLanguages) {
            items = groupLanguages;


        }

        public GroupLanguageViewModel getItem(int position) {
            return items.get(position);
        }

        public GroupLanguageViewModel getSelectedItem() {
            // Returns null for -1 or any index past the end of the list.
            return selectedPosition >= 0 && selectedPosition < items.size() ? items.get(selectedPosition) : null;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public void onBindViewHolder(@NonNull final GroupLanguageViewHolder holder, int position) {
            GroupLanguageViewModel item = items.get(position);

            // The first row becomes the default selection when position 0 is bound while nothing
            // is selected.
            if (selectedPosition == -1 && position == 0) {
                selectedPosition = 0;
                item.setSelected(true);
            }

            // The row position is read back by GroupLanguageItemClickListener when the row is
            // tapped.
            holder.itemContainer.setTag(position);
            holder.descriptionView.setText(item.getDescription());
            holder.titleView.setText(item.getLabel());
            holder.checkIcon.setVisibility(item.showCheck());
            holder.titleView.setSelected(item.isSelected());
            // The description is set and shown only when it is not blank.
            UiUtils.setTextIfVisible(holder.descriptionView, StringUtils.isNotBlank(item.getDescription()), item.getDescription());
            holder.descriptionView.setSelected(item.isSelected());
            holder.itemContainer.setSelected(item.isSelected());

            // Only header rows (type 0) update the native-language label, and it shows only on the
            // first row outside course mode.
            if (getItemViewType(position) == 0)
                UiUtils.setViewVisible(holder.nativeLabelView, position == 0 && getItemCount() > 0 && !isCourseMode());
        }

        @NonNull
        @Override
        public GroupLanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 0 rows use the header layout and all other rows use the plain item layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0 ? R.layout.layout_group_language_item_header : R.layout.layout_group_language_item, parent, false);
            return new GroupLanguageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {

            return items.get(position).isHeader() ? 0 : 1;
        }

        /**
         * Selects the row with the matching id and clears all others; for example, ids [3, 7, 9]
         * with id 7 give position 1. With no match selectedPosition keeps its old value, and the
         * caller must redraw.
         */
        public void selectLanguageById(int selectedGroupId) {
            if (items == null || items.isEmpty())
                return;

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getGroupLanguageId() == selectedGroupId) {
                    items.get(i).setSelected(true);
                    selectedPosition = i;
                } else {
                    items.get(i).setSelected(false);
                }
            }
        }

        public void selectPosition(int position) {
            // Goes through the fragment's current adapter and needs selectedPosition to be a valid
            // index, which binding or selectLanguageById sets first.
            GroupLanguageViewModel newlySelectedItem = languageAdapter.getItem(position);
            GroupLanguageViewModel previouslySelectedItem = languageAdapter.getItem(selectedPosition);
            if (newlySelectedItem != null)
                newlySelectedItem.setSelected(true);
            if (previouslySelectedItem != null) {
                previouslySelectedItem.setSelected(false);
            }
            selectedPosition = position;
            // A full redraw updates both the old and the new row.
            notifyDataSetChanged();
        }

    }

    /**
     * Serves both the header and the plain layouts; each holder gets its own click listener when
     * it is created.
     */
    class GroupLanguageViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView descriptionView;
        LinearLayout itemContainer;
        ImageView checkIcon;
        TextView nativeLabelView;

        public GroupLanguageViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.tvLabel);
            descriptionView = view.findViewById(R.id.tvDescription);
            nativeLabelView = view.findViewById(R.id.tvNativeLanguageLabel);
            checkIcon = view.findViewById(R.id.ivSelectedLanguage);
            itemContainer = view.findViewById(R.id.rlSelectedLanguageParent);
            // The listener reads the position from the container's tag at click time, so a
            // recycled holder reports its current row.
            itemContainer.setOnClickListener(new GroupLanguageItemClickListener());

        }
    }

    /**
     * In signup mode a tap only moves the selection and rewrites the hint in the new locale. In
     * course mode, tapping the current group just selects it; tapping another group needs a
     * connection, selects it and asks for confirmation, and the change is applied only on the
     * positive answer.
     */
    private class GroupLanguageItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            if (!isCourseMode()) {
                if (languageAdapter.getSelectedPosition() != position) {
                    languageAdapter.selectPosition(position);
                    updateLocaleText(languageAdapter.getSelectedItem().getLocale());
                }
            } else {
                // The user's stored group, compared by id with the tapped row.
                GroupLanguage group = GroupController.getInstance().getGroupLanguageForUser(UserSessionManager.getInstance().getUserName());
                GroupLanguageViewModel newGroup = languageAdapter.getItem(position);
                trackGroupChange(newGroup);
                // Tapping the group already in use sends no request; the selection is still moved
                // there.
                if (newGroup.getGroupLanguageId() == group.getGroupLanguageId()) {
                    if (languageAdapter.getSelectedPosition() != position) {
                        languageAdapter.selectPosition(position);
                    }
                    // no change - user just selected the current group selection
                    return;
                }
                // Offline taps leave the selection unchanged, although the change event was
                // already tracked above.
                if (!NetworkUtils.isConnected()) {
                    UiUtils.showToastWithDuration(getString(R.string.msg_not_connected_to_internet_and_retry), Toast.LENGTH_SHORT);
                    return;
                } else {
                    // Selecting before confirming matters because the 406 positive handler reads
                    // this selection.
                    languageAdapter.selectPosition(position);
                    showConfirmDialog(newGroup.getGroupLanguageName());
                }
            }
        }
    }

}
