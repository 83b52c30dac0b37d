package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for the SMS Retriever client (see SmsRetriever). */
public class SmsRetrieverClient {

    SmsRetrieverClient() {
    }

    /** Succeeds; the retrieved-SMS broadcast never comes. */
    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
