/*
 * Lets the user pick the translation language from a single-choice list. onCreate fills the list
 * from the SUPPORTED_LANGUAGES JSON saved in settings. When none is saved, it shows a spinner and
 * asks LoginController to fetch the configuration, whose result arrives through eventNotify while
 * the dialog is registered on event channel 8 between onStart and onStop. Taps only move the check
 * mark; the positive button stores the chosen language code. Both the positive button and the back
 * key mark the default language as set and turn off bot resume.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * This dialog is responsible for displaying all supported translation languages
 */

public class TranslationLanguageDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener, EventListener {

    private static final String TAG = "DlgTranslationLanguage";
    private static final String KEY_NAME = "KEY_NAME";
    private static final String KEY_STATE = "KEY_STATE";
    /**
     * Backing data of the SimpleAdapter: one map per language, with its name under KEY_NAME and a
     * Boolean under KEY_STATE that SimpleAdapter binds to the checkable view. Row positions match
     * indexes in languages, which the selection code relies on.
     */
    private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
    protected ListView listView;
    private SimpleAdapter adapter;
    /**
     * Keys and view ids are paired by position: KEY_NAME fills tvItemName and KEY_STATE checks
     * cbSelectedItem.
     */
    private String[] mapKeys = new String[]{
            KEY_NAME,
            KEY_STATE,
    };
    private int[] viewIds = new int[]{
            R.id.tvItemName,
            R.id.cbSelectedItem
    };
    /**
     * -1 means no row has been tapped yet, and the code then falls back to the index of
     * currentLanguage.
     */
    private int selectedIndex = -1;
    /**
     * Captured once at construction and not updated when this dialog saves a new language.
     */
    private String currentLanguage;
    private ProgressBar progressBar;
    private Context context;

    private ArrayList<Language> languages = new ArrayList<>();


    public TranslationLanguageDialog(Context context) {
        super(context);
        this.context = context;
        currentLanguage = UserSettings.getInstance().getTranslationLanguageCode();
    }

    private void createList(TranslationConfigurationResponse supportedLanguage) {
        if (supportedLanguage != null) {
            ArrayList<Language> receivedLanguages = supportedLanguage.getLanguages();

            // A missing or empty language list shows a toast and leaves the previous languages and
            // rows unchanged.
            if (receivedLanguages == null || receivedLanguages.size() == 0) {
                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                return;
            }
            languages = receivedLanguages;

            // Rows are rebuilt in the same order as languages, and only the row whose code equals
            // currentLanguage is checked.
            items.clear();
            for (Language language : languages) {

                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put(KEY_NAME, language.getName());
                hashMap.put(KEY_STATE, currentLanguage.equals(language.getLanguage()));
                items.add(hashMap);
            }
        } else {
            Logger.log(Log.ERROR, TAG, "createList supportedLanguage != null else ");
        }
    }

    private void unregisterEvents() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    @Override
    public int eventNotify(int eventCode, Object intent) {
        switch (eventCode) {
            // translation configuration received
            case 143:
                // Views are touched only inside the UI-thread runnable. The received object is
                // cast to TranslationConfigurationResponse, and the list is refreshed after
                // createList has replaced the rows.
                Activity activity = (Activity) context;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            if (intent != null) {
                                Logger.log(Log.ERROR, TAG, "(SupportedLanguage) eventObject != null");
                                TranslationConfigurationResponse supportedLanguagesResponse = (TranslationConfigurationResponse) intent;
                                createList(supportedLanguagesResponse);
                                adapter.notifyDataSetChanged();
                            }else {
                                Logger.log(Log.ERROR, TAG, "(SupportedLanguage) eventObject != null else");
                                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }

                break;
            // translation configuration request failed
            case 144:
                Logger.log(Log.ERROR, TAG, "CustomEvents.GET_TRANSLATION_CONFIG_FAILURE:");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                break;
            default:
                Logger.log(Log.ERROR, TAG, "DEFAULT");
                break;
        }
        return 2;
    }

    /**
     * Linear scan that returns the first position whose code equals lang, or -1 when it is absent
     * or the list is empty. For example, codes [en, hi] with "hi" give 1.
     */
    private int indexOfLanguage(String lang) {
        int langIndex = -1;
        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).getLanguage().equals(lang)) {
                langIndex = i;
                break;
            }
        }
        return langIndex;
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Leaves the stored language code as it is, but still records that a default was chosen
        // and disables bot resume, as the positive button does.
        dismiss();
        UserSettings.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setResumeEnabled(false);
        // With no languages loaded, or the current one not listed, there is no name to announce.
        int langIndex = indexOfLanguage(currentLanguage);
        if (langIndex != -1) {
            UiUtils.showToastWithDuration(String.format(context.getString(R.string.msg_translation_language_default),
                    languages.get(langIndex).getName()), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        // These flags are set for any click, before the button id is checked.
        UserSettings.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setResumeEnabled(false);

        if (v.getId() == R.id.btnPositive) {
            // Without a tap, the current language counts as chosen; if it is not in the list, the
            // dialog closes without saving anything.
            if (selectedIndex == -1)
                selectedIndex = indexOfLanguage(currentLanguage);
            if (selectedIndex == -1) {
                dismiss();
                return;
            }
            UserSettings.getInstance().setTranslationLanguageCode(languages.get(selectedIndex).getLanguage());

            UiUtils.showToastWithDuration(String.format(context.getString(R.string.msg_translation_language_set),
                    languages.get(selectedIndex).getName()), Toast.LENGTH_SHORT);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_translation_languages);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        // Must run before the list is filled, because it creates the adapter that
        // notifyDataSetChanged is called on.
        initViews();

        String json = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        // Cached JSON is used without a request; only when nothing is cached does the dialog fetch
        // and wait for the event.
        if (!StringUtils.isEmpty(json)) {
            TranslationConfigurationResponse supportedLanguage = WebServiceRequest
                    .parseJson(TranslationConfigurationResponse.class, json);
            Logger.log(Log.ERROR, TAG, "OnCreateView supported_languages not null or empty");
            createList(supportedLanguage);
            adapter.notifyDataSetChanged();
        } else {
            Logger.log(Log.ERROR, TAG, "OnCreateView supported_languages null or empty ");
            fetchConfiguration();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Unchecks the previous row (or, before any tap, the current language's row), then checks
        // the tapped one. With the current language at 0 and a tap on 2, row 0 becomes false, row
        // 2 becomes true and selectedIndex becomes 2. Tapping the already checked row clears and
        // then sets it, so it stays checked.
        int oldIndex = selectedIndex;
        if (oldIndex == -1)
            oldIndex = indexOfLanguage(currentLanguage);

        if (oldIndex != -1)
            items.get(oldIndex).put(KEY_STATE, false);

        selectedIndex = position;

        items.get(position).put(KEY_STATE, true);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while the dialog is started; onStop unregisters it.
        registerEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEvents();
    }

    public void fetchConfiguration() {
        // The spinner stays up until eventNotify handles a success or failure event.
        showProgress();
        LoginController.getInstance().fetchTranslationConfig();
    }


    public void registerEvents() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    protected void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.ivLoadingList);
        listView = (ListView) findViewById(R.id.lvItems);
        findViewById(R.id.btnPositive).setOnClickListener(this);
        adapter = new SimpleAdapter(getContext(), items, R.layout.dlg_single_choice_list_item, mapKeys, viewIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
}
