package com.google.android.gms.auth.api.phone;

import android.content.Context;

/** Stand-in for the SMS Retriever API (a Play services feature): it starts, and no SMS ever arrives. */
public final class SmsRetriever {

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient();
    }
}
