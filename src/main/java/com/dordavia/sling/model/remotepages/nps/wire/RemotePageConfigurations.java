/*
 * Gson model of the numeric settings and one flag attached to a RemotePage under
 * "pageConfigurations". Every field is a primitive, so a key missing from the JSON leaves 0 or
 * false. A caller cannot tell an absent setting from an explicit zero, so code that reads these
 * must treat 0 as "not configured" or as a real limit on purpose. The class only stores values; it
 * does no range checks, and negative counts or hours pass through.
 */
package com.dordavia.sling.model.remotepages.nps.wire;

import com.google.gson.annotations.SerializedName;

public class RemotePageConfigurations {

        /**
         * The two deferredAction fields are a pair, one counted in hours and one in bot chats.
         * This class keeps them independent and does not say which applies first.
         */
        @SerializedName("deferredActionHours")
        private int deferredActionHours;
        @SerializedName("deferredActionNoOfBotChats")
        private int deferredActionNoOfBotChats;
        /**
         * Stored in hours as an int. A caller that compares it with a millisecond timestamp must
         * scale it first, for example 24 becomes 86,400,000 ms.
         */
        @SerializedName("durationInHoursPostSignup")
        private int durationInHoursPostSignup;
        @SerializedName("noOfBotChats")
        private int noOfBotChats;
        @SerializedName("noOfExpertChats")
        private int noOfExpertChats;
        /**
         * Filled only from the "postPaymentEvent" key. Nothing here ties it to the
         * showNPSPostPaymentEventEnabled flag in RemotePageNPSExtras.
         */
        @SerializedName("postPaymentEvent")
        private boolean postPaymentEvent;

        public int getDeferredActionHours() {
            return deferredActionHours;
        }

        public int getDeferredActionNoOfBotChats() {
            return deferredActionNoOfBotChats;
        }

        public int getDurationInHoursPostSignup() {
            return durationInHoursPostSignup;
        }

        public int getNoOfBotChats() {
            return noOfBotChats;
        }

        public int getNoOfExpertChats() {
            return noOfExpertChats;
        }

        public boolean isPostPaymentEvent() {
            return postPaymentEvent;
        }

        public void setDeferredActionHours(int deferredActionHours) {
            this.deferredActionHours = deferredActionHours;
        }

        public void setDeferredActionNoOfBotChats(int deferredActionNoOfBotChats) {
            this.deferredActionNoOfBotChats = deferredActionNoOfBotChats;
        }

        public void setDurationInHoursPostSignup(int durationInHoursPostSignup) {
            this.durationInHoursPostSignup = durationInHoursPostSignup;
        }

        public void setNoOfBotChats(int noOfBotChats) {
            this.noOfBotChats = noOfBotChats;
        }

        public void setNoOfExpertChats(int noOfExpertChats) {
            this.noOfExpertChats = noOfExpertChats;
        }

        public void setPostPaymentEvent(boolean postPaymentEvent) {
            this.postPaymentEvent = postPaymentEvent;
        }
    }
