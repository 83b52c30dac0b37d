/*
 * Lets the user pick a translation target language from a single-choice list. Supported languages
 * come from a JSON config cached in SettingsManager under SUPPORTED_LANGUAGES. When that config is
 * missing or has no languages, reloadTranslationConfig asks LoginController to fetch it, and the
 * result arrives on event channel 8 as code 143 with data or code 144. populateLanguages fills the
 * parallel arrays languageNames and languageCodes plus the adapter rows, and selectedPosition
 * indexes all three. Clicking a row saves its code in UserSettings and rebuilds the list from the
 * cached config.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

public class TranslationLanguageFragment extends BaseFragment implements AdapterView.OnItemClickListener, EventListener {
    /**
     * Rows for the SimpleAdapter; each map holds the name under KEY_NAME and a Boolean checked
     * state under KEY_STATE. The same list object is cleared and refilled, so the adapter shows
     * updates after notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, Object>> languageItems = new ArrayList<>();
    /**
     * Matched by position with itemViewIds: KEY_NAME fills tvItemName and KEY_STATE sets the
     * cbSelectedItem check.
     */
    private String[] itemKeys = new String[]{"KEY_NAME", "KEY_STATE"};
    /**
     * Matches languageNames and languageItems index for index; it stays null until a config with
     * at least one language has been parsed.
     */
    protected String[] languageCodes;
    protected String[] languageNames;
    private int[] itemViewIds = new int[]{R.id.tvItemName, R.id.cbSelectedItem};
    protected ListView listView;
    private ProgressBar loadingProgress;
    private SimpleAdapter languageAdapter;
    private PermissionActivity hostActivity;
    /**
     * Index of the checked row into languageCodes, languageNames and languageItems.
     */
    protected int selectedPosition = 0;
    private View rootView;

    /**
     * A null config does nothing. A config with null or no languages shows an error toast and
     * keeps the earlier arrays and rows. Otherwise every row is rebuilt unchecked, so a selection
     * must be applied afterwards. For example, Hindi/hi and Tamil/ta give names [Hindi, Tamil],
     * codes [hi, ta] and two unchecked rows.
     */
    private void populateLanguages(TranslationConfigurationResponse translationConfig) {
        if (translationConfig != null) {
            ArrayList<Language> langs = translationConfig.getLanguages();
            if (langs == null || langs.size() == 0) {
                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                return;
            }
            this.languageItems.clear();
            this.languageNames = new String[langs.size()];
            this.languageCodes = new String[langs.size()];
            for (int i = 0; i < langs.size(); i++) {
                this.languageNames[i] = langs.get(i).getName();
                this.languageCodes[i] = langs.get(i).getLanguage();
            }
            for (String lang : this.languageNames) {
                HashMap<String, Object> item = new HashMap<>();
                item.put("KEY_NAME", lang);
                item.put("KEY_STATE", Boolean.valueOf(false));
                this.languageItems.add(item);
            }
        }
    }

    private void unsubscribeLanguages() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    /**
     * Linear search of languageCodes, which must be non-null; it returns -1 when the code is not
     * listed.
     */
    private int indexOfLanguage(String code) {
        return Arrays.asList(this.languageCodes).indexOf(code);
    }

    /**
     * true checks the configured default language and refreshes the list; false checks the row at
     * selectedPosition, which must be a valid index into languageItems.
     */
    private void applySelection(boolean setDefault) {
        if (setDefault) {
            applyDefaultLanguage();
        } else {
            this.languageItems.get(this.selectedPosition).put("KEY_STATE", Boolean.valueOf(true));
        }
    }

    private void applyDefaultLanguage() {
        // The default falls back to "hi" both when the setting is missing and when it is stored
        // empty.
        String defaultLang = SettingsManager.getInstance().getString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "hi");
        if (StringUtils.isEmpty(defaultLang)) {
            defaultLang = "hi";
        }
        // Every matching row is checked and selectedPosition ends on the last match; if no code
        // matches, selectedPosition keeps its earlier value.
        for (int i = 0; i < this.languageCodes.length; i++) {
            if (this.languageCodes[i].equals(defaultLang)) {
                Logger.log(Log.ERROR, "FrgTranslationLanguage", "setDefaultLanguage : getIndexOfSelectedLanguage: " + i);
                this.selectedPosition = i;
                this.languageItems.get(i).put("KEY_STATE", Boolean.valueOf(true));
            }
        }
        // refreshList rebuilds the rows from the cached config and checks only selectedPosition,
        // so the checks from the loop above matter only when no config is cached.
        refreshList();
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        this.hostActivity = (PermissionActivity) act;
        this.hostActivity.setTitle(R.string.title_native_lang);
    }

    @Override
    public View onCreateView(LayoutInflater listInflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews needs rootView and must run before any path that calls showLoading or touches
        // the adapter.
        this.rootView = listInflater.inflate(R.layout.frg_translation_language, container, false);
        initViews();
        String jsonLangConfigStr = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        if (StringUtils.isEmpty(jsonLangConfigStr)) {
            Logger.log(Log.ERROR, "FrgTranslationLanguage", "OnCreateView supported_languages null or empty ");
            reloadTranslationConfig();
        } else {
            TranslationConfigurationResponse config = WebServiceRequest.parseJson(TranslationConfigurationResponse.class, jsonLangConfigStr);
            Logger.log(Log.ERROR, "FrgTranslationLanguage", "OnCreateView supported_languages not null or empty");
            populateLanguages(config);
            // languageCodes stays null when the cached config is null or lists no languages, so a
            // fresh fetch is started and the list stays empty for now.
            if (this.languageCodes == null) {
                reloadTranslationConfig();
                return this.rootView;
            }
            // The user's saved code is looked up first; if it isn't listed, the default language
            // is saved and looked up, and the first row is the last resort.
            this.selectedPosition = indexOfLanguage(UserSettings.getInstance().getTranslationLanguageCode());
            // The stored language is not supported: reset it to the default and look it up again
            if (this.selectedPosition == -1) {
                LoginController.getInstance().setDefaultTranslationLanguage();
                this.selectedPosition = indexOfLanguage(UserSettings.getInstance().getTranslationLanguageCode());
                if (this.selectedPosition == -1) {
                    this.selectedPosition = 0;
                }
            }
            // Only marks the row at selectedPosition; the adapter is not notified here.
            applySelection(false);
        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgTranslationLanguage");
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvent.Builder screenEvent = new AnalyticsEvent.Builder();
        screenEvent.setScreenName(getString(R.string.anl_scr_translation_language));
        AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgTranslationLanguage", screenEvent.build());
    }

    @Override
    public void onStart() {
        super.onStart();
        subscribeLanguages();
    }

    @Override
    public void onStop() {
        super.onStop();
        unsubscribeLanguages();
    }

    @Override
    public int eventNotify(int eventCode, final Object eventData) {
        switch (eventCode) {
            // Runs on the UI thread because it touches the progress bar and the adapter. The event
            // is dropped if getActivity() returns null.
            case 143:
                Activity act = getActivity();
                if (act != null) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TranslationLanguageFragment.this.hideLoading();
                            // Null data counts as a failure and shows the retry toast. Otherwise
                            // the rows are rebuilt and the default language is checked, not the
                            // user's saved one.
                            if (eventData != null) {
                                TranslationLanguageFragment.this.populateLanguages((TranslationConfigurationResponse) eventData);
                                if (TranslationLanguageFragment.this.languageCodes != null)
                                    TranslationLanguageFragment.this.applySelection(true);
                                return;
                            }
                            UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                        }
                    });
                    break;
                }
                break;
            // Code 144 shows the retry toast without touching the list.
            case 144:
                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                break;
        }
        return 2;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (position != this.selectedPosition) {
            this.selectedPosition = position;
            // Rows exist only after languageCodes has been filled, so the index is in range here.
            String selectedLangCode = this.languageCodes[position];
            Logger.log(Log.ERROR, "FrgTranslationLanguage", "onClick: " + selectedLangCode);
            UserSettings.getInstance().setTranslationLanguageCode(selectedLangCode);
            refreshList();
            AnalyticsHelper analytics = AnalyticsHelper.getInstance();
            AnalyticsEvent.Builder clickEvent = new AnalyticsEvent.Builder("Settings", "LST_ITEM_CLICKED", String.format(getString(R.string.anl_translation_language_list_item_clicked), selectedLangCode));
            clickEvent.setScreenName(getString(R.string.anl_dictionary_translate_language));
            analytics.sendEvent(clickEvent.build());
        }
    }

    /**
     * Shows the loading indicator and requests the configuration again.
     */
    public void reloadTranslationConfig() {
        showLoading();
        LoginController.getInstance().fetchTranslationConfig();
    }

    void showLoading() {
        // loadingProgress is assigned in initViews, so this can be called only after it has run.
        this.loadingProgress.setVisibility(View.VISIBLE);
    }

    void hideLoading() {
        this.loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Paired with unsubscribeLanguages in onStop. Events reach this fragment only between onStart and onStop.
     */
    public void subscribeLanguages() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    protected void initViews() {
        this.loadingProgress = (ProgressBar) this.rootView.findViewById(R.id.ivLoadingList);
        this.listView = (ListView) this.rootView.findViewById(R.id.lvItems);
        // The adapter reads languageItems by reference, so later changes to that list show once
        // notifyDataSetChanged is called.
        this.languageAdapter = new SimpleAdapter(getContext(), this.languageItems, R.layout.dlg_single_choice_list_item, this.itemKeys, this.itemViewIds);
        this.listView.setAdapter(this.languageAdapter);
        this.listView.setOnItemClickListener(this);
    }

    /**
     * Rebuilds the rows from the cached config when it is present and checks selectedPosition
     * again; the adapter is notified in either case, so changes made in memory still show when
     * nothing is cached.
     */
    protected void refreshList() {
        String jsonLangConfigStr = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        if (!StringUtils.isEmpty(jsonLangConfigStr)) {
            TranslationConfigurationResponse config = WebServiceRequest.parseJson(TranslationConfigurationResponse.class, jsonLangConfigStr);
            Logger.log(Log.ERROR, "FrgTranslationLanguage", "supported_languages not null or empty");
            populateLanguages(config);
            applySelection(false);
        }
        this.languageAdapter.notifyDataSetChanged();
    }
}
