package com.dordavia.sling.media;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import com.dordavia.sling.UtterApp;

import java.util.HashMap;
import java.util.Locale;

/**
 * Text is spoken only after onInit reports success and the default locale is usable. Calls made
 * before that are dropped without notice.
 */
public class TextToSpeechManager implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private boolean ready = false;

    // tell the text to speech effects to run or not
    private boolean enabled = true;

     public TextToSpeechManager(){
        // Initialization is asynchronous: ready stays false until onInit runs.
        tts = new TextToSpeech(UtterApp.appContext, this);
    }

    public void shutdown() {
        tts.shutdown();
    }

    public void speak(String text) {
        if (!ready || !enabled) {
            return;
        }

        HashMap<String, String> hm = new HashMap<String,String>();
        hm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

        // QUEUE_FLUSH drops any utterance that is still queued or speaking.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, hm);
    }

    // Implements TextToSpeech.OnInitListener.
    @Override
    public void onInit(int status) {

        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        if (status == TextToSpeech.SUCCESS) {
            // Use the default locale as language.
            // Note that a language may not be available, and the result will indicate this.
            Locale loc = Locale.getDefault();
            // Any result other than missing data or not supported counts as usable.
            int result = tts.isLanguageAvailable(loc);
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                    result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Language data is missing or the language is not supported.
                ready = false;
            } else {
                // The TTS engine has been successfully initialized.
                tts.setLanguage(loc);
                ready = true;
            }
        } else {
            // Initialization failed.
            ready = false;
        }
    }

}
