package com.dordavia.sling.controller;

import com.dordavia.sling.Start;
import com.dordavia.sling.database.UserSessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A user counts as paid only once a paid subscription of his is stored, and only while it lasts;
 * having paid once keeps premium, not paid. The flags belong to the signed-in user.
 */
@RunWith(Start.Host.class)
@Config(shadows = Start.PlayServices.class)
public class UserSettingsTest {

    @Test
    public void aUserIsUnpaidUntilHisSubscriptionIsStored() {
        SubscriptionController subscriptions = SubscriptionController.getInstance();
        UserSessionManager.getInstance().setUserName("learner1");
        assertFalse(UserSettings.getInstance().isPaidUser());
        assertFalse(subscriptions.isPaidUser());
        assertFalse(subscriptions.isPremium());

        // As applyPlanSubscriptions stores a subscription under a paid plan.
        subscriptions.setPaidCatalogue(true);
        subscriptions.setEverPaid(true);
        assertTrue(UserSettings.getInstance().isPaidUser());
        assertTrue(subscriptions.isPaidUser());

        UserSessionManager.getInstance().setUserName("learner2");
        assertFalse(subscriptions.isPaidUser());

        UserSessionManager.getInstance().setUserName("learner1");
        subscriptions.setPaidCatalogue(false);
        assertFalse(subscriptions.isPaidUser());
        assertTrue(UserSettings.getInstance().isPaidUserEver());
        assertTrue(subscriptions.isPremium());
    }
}
