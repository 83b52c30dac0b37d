/*
 * Gson model of one user's progress on a remote page, nested in RemotePage under "userData". It
 * carries a completed flag, a permanently-deferred flag, the page id under the JSON key "page",
 * and an optional RemotePageNPSExtras under "extras". isRemotePageFlowCompleted merges the two
 * flags into one done-or-not answer.
 */
package com.dordavia.sling.model.remotepages.nps.wire;

import com.dordavia.sling.model.remotepages.nps.data.RemotePageNPSExtras;
import com.google.gson.annotations.SerializedName;

public class RemotePageUserData {
        @SerializedName("extras")
        RemotePageNPSExtras extras;
        @SerializedName("isPageCompleted")
        boolean isPageCompleted;
        @SerializedName("isPageDeferredPermanently")
        boolean isPageDeferredPermanently;
        /**
         * The JSON key is "page", but the field is pageId. Keep the annotation if the field is
         * renamed.
         */
        @SerializedName("page")
        String pageId;

        public RemotePageNPSExtras getExtras() {
            return extras;
        }

        public String getPageId() {
            return pageId;
        }

        public boolean isPageCompleted() {
            return isPageCompleted;
        }

        public boolean isPageDeferredPermanently() {
            return isPageDeferredPermanently;
        }

        /**
         * True when either flag is set. For example, completed false with deferred-permanently
         * true gives true; only both false gives false. Calls the getters rather than the fields,
         * so a subclass override of either getter changes this result.
         */
        public boolean isRemotePageFlowCompleted() {
            return isPageCompleted() || isPageDeferredPermanently();
        }

        public void setExtras(RemotePageNPSExtras extras) {
            this.extras = extras;
        }

        public void setPageCompleted(boolean isPageCompleted) {
            this.isPageCompleted = isPageCompleted;
        }

        public void setPageDeferredPermanently(boolean isPageDeferredPermanently) {
            this.isPageDeferredPermanently = isPageDeferredPermanently;
        }

        public void setPageId(String pageId) {
            this.pageId = pageId;
        }
    }
