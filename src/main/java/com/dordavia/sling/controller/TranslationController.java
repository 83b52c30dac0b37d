/*
 * Looks up an English word in two stages and publishes the result on event channel 11.
 * requestTranslation checks the word against the local words table, registers this singleton as a
 * listener and sends the word to the translate service through CommunicationController. The reply
 * arrives in eventNotify as event 50 or 51, which stores the translated text and starts
 * fetchWikiPage. PageFetchTask loads the page into the shared HtmlDocument, strips it with
 * cleanWikiHtml and reports 52 or 53 back to eventNotify, which forwards the filled dictionary as
 * event 54. Every stage writes into the one APIDictionary held by the singleton.
 */
package com.dordavia.sling.controller;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.ExternalUrls;
import com.dordavia.sling.db.MasterDatabase;
import com.dordavia.sling.model.translate.APIDictionary;
import com.dordavia.sling.model.translate.APIWordTranslation;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.HtmlDocument;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import java.util.HashMap;

public class TranslationController implements EventListener {

    /**
     * Created eagerly at class load, which also evaluates the two message fields below, so
     * UtterApp.appContext must already be set when this class is first touched.
     */
    private static final TranslationController instance = new TranslationController();

    /**
     * One result object reused for every lookup: each stage overwrites its fields instead of
     * creating a new one, so listeners always receive the same instance carrying the latest
     * values.
     */
    private APIDictionary dictionary;
    public static final String notAvailableMessage = UtterApp.appContext.getString(R.string.msg_not_available);
    public static final String somethingWentWrongMessage = UtterApp.appContext.getString(R.string.msg_something_went_wrong);


    private TranslationController() {
        dictionary = new APIDictionary();
    }

    /**
     * Both requestTranslation and fetchWikiPage call this at the start of their stage. The only
     * call to unregisterListener is on the path where requestTranslation rejects the word.
     */
    private void registerListener() {
        EventCenter.getInstance().getChannel(11)
                .register(this, 1000);
    }

    private void unregisterListener() {
        EventCenter.getInstance().getChannel(11).unregister(this);
    }

    public static TranslationController getInstance() {
        return instance;
    }

    /**
     * The word is appended to the base URL as is, with no encoding. The method returns at once,
     * and the outcome comes back later through eventNotify as event 52 or 53.
     */
    public void fetchWikiPage(String word) {

        String url = ExternalUrls.GET_WIKIDICTIONARY_API_URL.getUrl() + word;
        registerListener();
        PageFetchTask task = new PageFetchTask();
        // url must be set before execute(), because doInBackground reads it on the worker thread.
        task.url = url;
        task.execute();
    }
    class PageFetchTask extends AsyncTask<Void, Void, Void> {

        String url;

        /**
         * Runs on the AsyncTask worker thread, so eventNotify and the event 54 it publishes also
         * run there, not on the UI thread. If the load fails, the meaning becomes
         * notAvailableMessage but event 52 is still sent. Any exception while cleaning or
         * serialising gives somethingWentWrongMessage and event 53 instead. The description URL is
         * only set when the page loaded and was cleaned.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean isSucceeded = HtmlDocument.getInstance().load(url);

            if (isSucceeded) {
                try {
                    cleanWikiHtml();
                    dictionary.setWordDescriptionUrl(url);
                    dictionary.setWordMeaning(HtmlDocument.getInstance().getDocument().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    dictionary.setWordMeaning(somethingWentWrongMessage);
                    eventNotify(53, dictionary);
                    return null;
                }
            } else {
                dictionary.setWordMeaning(notAvailableMessage);
            }
            eventNotify(52, dictionary);

            return null;
        }
    }



    /**
     * The length check runs first, so "to" is rejected without a query while "cat" goes on to the
     * database lookup. A rejected word publishes event 55 with the unchanged dictionary and
     * unregisters. An accepted word stores the word and publishes event 56 before the request is
     * sent.
     */
    public void requestTranslation(String key) {

        if (isLongEnough(key) && isWordInDatabase(key)) {

            dictionary.setWordToFind(key);
            EventLogger.notifyEvent(11,
                                      56, dictionary);
            registerListener();

            HashMap<String, Object> params = new HashMap<>();

            params.put("key", "YOUR_GOOGLE_API_KEY");
            params.put("source", "en");
            // The target language comes from the user's stored preference, with the fallback
            // applied by UserSettings.getTranslationLanguageCode.
            params.put("target", UserSettings.getInstance().getTranslationLanguageCode());
            // WebServiceRequest encodes the query's values.
            params.put("q", key);

            CommunicationController.getInstance().translateText(params);

        } else {
            Logger.log(Log.INFO, "TranslationController", "WORD_TO_FIND : Word not found");
            EventLogger.notifyEvent(11,
                                      55, dictionary);
            unregisterListener();
        }
    }


    /**
     * Returns 1 for the four handled codes and 3 for any other. Events 50 and 51 take the same
     * path, so a failed translation still leads to a page fetch. Events 52 and 53 are both
     * republished as 54, so listeners get one completion event and tell success from failure only
     * by the meaning text.
     */
    @Override
    public int eventNotify(int eventType, Object eventData) {
        switch (eventType) {
            case 50:
                Logger.log(Log.INFO, "TranslationController", "Text Translated Success");
                setTranslatedWord((APIWordTranslation) eventData);
                fetchWikiPage(dictionary.getWordToFind());
                break;

            case 51:
                Logger.log(Log.INFO, "TranslationController", "Text Translated Failure");
                setTranslatedWord((APIWordTranslation) eventData);
                fetchWikiPage(dictionary.getWordToFind());
                break;

            case 52:
                EventLogger.notifyEvent(11,
                                          54, dictionary);
                break;

            case 53:
                EventLogger.notifyEvent(11,
                                          54, dictionary);
                break;

            default:
                return 3;
        }
        return 1;

    }

    /**
     * Uses only the first translated text of the response. A null response, or one with a null
     * translation part, stores notAvailableMessage instead.
     */
    protected void setTranslatedWord(APIWordTranslation word) {
        String str = notAvailableMessage;
        if (word != null && word.getTranslation() != null) {
            str = word.getTranslation().getTranslation().get(0).getTranslatedText();
        }
        dictionary.setTranslateWord(str);
    }


    /**
     * sqlEscapeString wraps the word in quotes and escapes quotes inside it before it is spliced
     * into the SQL. The match is case-insensitive twice over, through "collate nocase" and then
     * equalsIgnoreCase on the first row, so "Apple" matches a stored "apple". Any exception is
     * logged and the result is false.
     */
    protected boolean isWordInDatabase(String word) {

        try {
            String filter = "where word = " + DatabaseUtils.sqlEscapeString(word) + " ";

            String query =
                    "select * from words " + filter + "collate nocase;";
            Cursor cursorWords = MasterDatabase.getInstance().rawQuery(query, null);

            if (null != cursorWords) {

                if (cursorWords.moveToFirst()) {
                    String wordMatched =
                            cursorWords.getString(cursorWords.getColumnIndex("word"));

                    if ((wordMatched != null) && (word.equalsIgnoreCase(wordMatched))) {
                        cursorWords.close();
                        return true;
                    }
                }
                cursorWords.close();
            }
        } catch (Exception ex) {
            Logger.log(Log.ERROR, "TranslationController", "Exception in isValidWord : " + ex.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Strictly more than two characters: "cat" (3) passes and "to" (2) fails. A null word throws
     * NullPointerException, because length() is called directly.
     */
    public boolean isLongEnough(String word) {
        return word.length() > 2;
    }

    // Strips the wiki page down to the parts shown as the word's meaning.
    protected void cleanWikiHtml() {
        // Each call edits the document PageFetchTask just loaded into the HtmlDocument singleton,
        // using selectors and attribute values read from string resources. The steps only remove
        // nodes, so each later selector sees the tree left by the earlier ones. Any exception here
        // reaches the catch in doInBackground and becomes event 53.
        HtmlDocument.getInstance().removeByClass(
                UtterApp.appContext.getString(R.string.html_attr_value_for_header));
        HtmlDocument.getInstance().removeMatching("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_editor_icon));
        HtmlDocument.getInstance().removeMatching("class", UtterApp.appContext.getString(
                R.string.html_attr_value_for_heading));
        HtmlDocument.getInstance().removeMatching("class", UtterApp.appContext.getString(
                R.string.html_attr_value_for_wiki_box));
        HtmlDocument.getInstance().removeByXpath(UtterApp.appContext.getString(
                R.string.html_attr_value_for_wiki_name));
        HtmlDocument.getInstance().removeByXpath(UtterApp.appContext.getString(
                R.string.html_attr_value_for_last_modified_on_top));
        // Collects the h2 headings inside the body element that do not match the English title
        // selector.
        Elements engTitleEle = HtmlDocument.getInstance()
                                           .selectFirst(UtterApp.appContext.getString(
                                                   R.string.html_attr_value_for_body))
                                           .getElementsByTag("h2")
                                           .not(UtterApp.appContext.getString(
                                                   R.string.html_attr_value_for_english_title));
        if (!engTitleEle.isEmpty()) {
            // Drop every title (and the node before it) that is not the English one.
            for (Element eleName : engTitleEle) {
                // A heading that contains the English id element is kept, along with the node
                // before it.
                if (null != eleName
                        .getElementById(UtterApp.appContext.getString(R.string.html_attr_value_for_english))) {
                    continue;
                }
                Node preNode = eleName.previousSibling();
                // The parent checks skip nodes that are already detached from the tree, since
                // jsoup's remove needs a parent node.
                if (preNode!=null&&preNode.parent() != null) {
                    preNode.remove();
                }
                if (eleName.parent() != null) {
                    eleName.remove();
                }
            }
            // Handles the first collected heading again. If the loop already removed it, its
            // parent is null and nothing happens. If the loop skipped it because it held the
            // English id, it is removed here.
            Node hrTagNode = engTitleEle.get(0);
            if (hrTagNode != null && hrTagNode.parent() != null) {
                hrTagNode.remove();
            }
        }
        HtmlDocument.getInstance().removeByXpath(UtterApp.appContext.getString(
                R.string.html_attr_value_for_wotd));
        HtmlDocument.getInstance().removeByXpath(UtterApp.appContext.getString(
                R.string.html_attr_value_for_encyclopedia_box));
        HtmlDocument.getInstance().removeFirst(UtterApp.appContext.getString(
                R.string.html_attr_value_for_translation_box));
        HtmlDocument.getInstance().removeFirst(
                UtterApp.appContext.getString(R.string.html_attr_value_for_footer));
        HtmlDocument.getInstance().removeParents("class", UtterApp.appContext.getString(
                R.string.html_attr_value_for_see_also));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_see_more1));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_etymology));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_pronunciation));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_alternative_forms));

        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_related_terms));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_derived_terms));
        HtmlDocument.getInstance().removeByClass(UtterApp.appContext.getString(
                R.string.html_attr_value_for_nav_frame_box));

        HtmlDocument.getInstance().removeParents("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_translations_id));
        HtmlDocument.getInstance().removeParents("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_declension));
        HtmlDocument.getInstance().removeByClass(UtterApp.appContext.getString(
                R.string.html_attr_value_for_checktrans));

        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_usage_notes));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_quotations));
        HtmlDocument.getInstance().removeSelectedParents("class", UtterApp.appContext.getString(
                R.string.html_attr_value_for_external_box));

        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_references));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_external_links));
        HtmlDocument.getInstance().removeGrandparents("class", UtterApp.appContext.getString(
                R.string.html_attr_value_for_external_text));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_statistics));
        HtmlDocument.getInstance().removeParentAndSiblings("id", UtterApp.appContext.getString(
                R.string.html_attr_value_for_anagrams));
        // Runs after all section removals, clearing hr elements that remain in the stripped page.
        HtmlDocument.getInstance().removeByTag("hr");
    }
}
