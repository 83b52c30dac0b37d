/*
 * Dialog that tells the user which translation language is in use. On create it parses the cached
 * supported-language JSON from settings; when that is blank it shows a spinner and asks
 * LoginController to fetch the configuration, whose result arrives on event channel 8 while the
 * dialog is started. The language whose code matches the user's translation code fills the label.
 * Leaving by back or by either button marks the default translation language as set and disables
 * bot resume; the buttons also log analytics with the Trend's topic id.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.UserSettings;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.UiUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import java.util.List;

public class TranslationLanguageDialog2 extends Dialog implements View.OnClickListener, EventListener {

    private Context context;
    private Trend trend;
    private TextView languageText;
    /**
     * Set by showLanguage and used only for the back-press toast; it stays null when no language
     * code matches.
     */
    String languageName;
    private ProgressBar progressBar;

    public TranslationLanguageDialog2(Context context, Trend trend) {
        super(context);
        this.context = context;
        this.trend = trend;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_translation_language_info);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Has to follow setContentView so findViewById finds the views, and precede showLanguage
        // or loadConfig, which use them.
        bindViews();

        // A blank stored value, including the empty default, means nothing is cached, so the
        // dialog fetches the configuration.
        String languageJson = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        if (StringUtils.isNotBlank(languageJson)) {
            TranslationConfigurationResponse translationConfigurationResponse = WebServiceRequest.parseJson(TranslationConfigurationResponse.class, languageJson);
            showLanguage(translationConfigurationResponse);
            Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "OnCreateView supported_languages not null or empty");
        } else {
            Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "OnCreateView supported_languages null or empty ");
            loadConfig();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so the dialog only listens for the config result
        // while it is started.
        registerEvents();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterEvents();
    }

    private void unregisterEvents() {
        EventCenter.getInstance().getChannel(8).unregister(this);
    }

    public void registerEvents() {
        EventCenter.getInstance().getChannel(8).register(this, 1000);
    }

    @Override
    public int eventNotify(int eventType, final Object eventObject) {
        switch (eventType) {
            case 143: {
                // The notification may come off the main thread, so view changes go through
                // runOnUiThread on the hosting activity.
                Activity activity = (Activity) context;
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showContent();
                            // A null payload is treated as an error: the spinner goes and a retry
                            // toast appears, but the label keeps its old text.
                            if (eventObject != null) {
                                Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "(SupportedLanguage) eventObject != null");
                                TranslationConfigurationResponse translationConfigurationResponse = (TranslationConfigurationResponse) eventObject;
                                showLanguage(translationConfigurationResponse);
                            } else {
                                Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "(SupportedLanguage) eventObject != null else");
                                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }
            break;
            case 144:
                Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "CustomEvents.GET_TRANSLATION_CONFIG_FAILURE:");
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        showContent();
                    }
                });
                UiUtils.showToastResource(R.string.msg_err_occurred_try_again, Toast.LENGTH_SHORT);
                break;
            default:
                Logger.log(Log.ERROR, "DlgTranslationLanguageInfo", "DEFAULT");
        }
        return 2;
    }

    /**
     * Shows the spinner first; showContent hides it again when event 143 or 144 arrives.
     */
    public void loadConfig() {
        showLoading();
        LoginController.getInstance().fetchTranslationConfig();
    }


    private void showLanguage(TranslationConfigurationResponse translationConfigurationResponse) {
        // Scans the whole list; if several entries share the user's code the last one wins, and
        // with no match the label keeps its layout text.
        List<Language> languageList = translationConfigurationResponse.getLanguages();
        for (Language language : languageList
                ) {
            if (language.getLanguage().equals(UserSettings.getInstance().getTranslationLanguageCode())) {
                languageName = language.getName();
                String text = String.format(context.getString(R.string.lbl_translation_lang), language.getName());
                languageText.setText(text);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The base call cancels the dialog; the settings update and toast run afterwards and the
        // toast only appears when a language name was resolved.
        super.onBackPressed();
        UserSettings.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setResumeEnabled(false);
        if (StringUtils.isNotBlank(languageName)) {
            String msg = String.format(context.getString(R.string.msg_translation_language_default),languageName);
            UiUtils.showToastWithDuration(msg, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onClick(View v) {
        // Set before the switch, so a click on any registered view marks the default language as
        // chosen and stops bot resume.
        UserSettings.getInstance().setDefaultTranslationLanguageSet(true);
        BotController.getInstance().setResumeEnabled(false);
        switch (v.getId()) {
            case R.id.btnChangeLanguage:
                // This dialog closes before the language picker opens, so only one dialog is on
                // screen.
                dismiss();
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("BotChatConversation", "BTN_CLICKED", context.getString(R.string.anl_translation_dlg_change_language_clicked)).build());
                TranslationLanguageDialog translationLanguageDialog = new TranslationLanguageDialog(context);
                translationLanguageDialog.show();

                trackClick("translate_dlg_change_lang", FirebaseStorylineController.translationChangeEvent);
                break;
            case R.id.btnGotIt:
                AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("BotChatConversation", "BTN_CLICKED", context.getString(R.string.anl_translation_dlg_btn_got_it_clicked)).build());
                dismiss();

                trackClick("translate_dlg_got_it", FirebaseStorylineController.translationGotItEvent);
                break;
        }
    }

    /**
     * The language code goes into the bundle only when not blank, while the topic id is always
     * added from the Trend. The storyline key is logged with null data before the named analytics
     * event.
     */
    private void trackClick(String eventName, String logKey) {
        Bundle eventProps = new Bundle();
        String translationLanguage = UserSettings.getInstance().getTranslationLanguageCode();
        if (StringUtils.isNotBlank(translationLanguage)) {
            eventProps.putString("translation_language_code", translationLanguage);
        }
        eventProps.putInt( "topic_id", trend.getTrendId());
        FirebaseStorylineController.getInstance().logStorylineEvent(logKey, null);
        AnalyticsHelper.logEvent(getContext(), eventName, eventProps);
    }


    /**
     * Spinner and label are shown one at a time; showLoading does the reverse.
     */
    private void showContent() {
        progressBar.setVisibility(View.GONE);
        languageText.setVisibility(View.VISIBLE);
    }


    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        languageText.setVisibility(View.GONE);
    }

    /**
     * Only the two buttons get this dialog as click listener, so onClick sees just their ids.
     */
    protected void bindViews() {
        progressBar = findViewById(R.id.pbLoading);
        languageText = findViewById(R.id.tvChatTranslationLanguage);
        findViewById(R.id.btnGotIt).setOnClickListener(this);
        findViewById(R.id.btnChangeLanguage).setOnClickListener(this);
    }
}
