/*
 * Gathers details about the signed-in user and hands them, with a support address and subject, to
 * UiUtils.sendEmailWithLogs. One eagerly created instance serves all callers. Both public entry
 * points go through sendSupportEmail, which builds the info map with buildUserInfo and formats the
 * subject with the user id. The map is read from the session, catalogue, login and subscription
 * controllers at the moment of the call.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.controller.SubscriptionController;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;

import core.framework.common.logging.Logger;

import java.util.HashMap;

public class SupportReporter
{
	private static SupportReporter instance = new SupportReporter();

	private SupportReporter(){};

	public static SupportReporter getInstance()
	{
		return instance;
	}

	/**
	 * User fields are added only when a session user exists, and each text field only when it is
	 * not blank; Arriving from is always added. Entries from extraInfo go in last, so a key they
	 * share with the fields above replaces that value.
	 */
	private HashMap<String, Object> buildUserInfo(String arrivingFrom, HashMap<String, Object> extraInfo)
	{
		HashMap<String, Object> userInfo = new HashMap<String, Object>();
		UtterUser user = UserSessionManager.getInstance().getCurrentUser();
		if (user != null)
		{
			String fullName = user.getFullName();
			if (StringUtils.isNotBlank(fullName))
			{
				userInfo.put("User Full Name", fullName);
			}
			String displayName = UserSessionManager.getInstance().getCurrentDisplayName();
			if (StringUtils.isNotBlank(displayName))
			{
				userInfo.put("User Display Name", displayName);
			}
			String contactNo = user.getContactNo();
			if (StringUtils.isNotBlank(contactNo))
			{
				userInfo.put("Phone number", contactNo);
			}
			CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();
			if (currentCatalogue != null)
			{
				userInfo.put("Catalogue info", currentCatalogue.getCatalogueId() + " - " + currentCatalogue.getCatalogueName());
			}
			// Both login checks may add an entry, and each stores the same getLoginId value under
			// its own key.
			if (LoginController.getInstance().isLoginMethod("facebook_login"))
			{
				userInfo.put("Facebook id", LoginController.getInstance().getLoginId());
			}
			if (LoginController.getInstance().isLoginMethod("google_login"))
			{
				userInfo.put("Google id", LoginController.getInstance().getLoginId());
			}
			// Always set for a signed-in user, using one of two fixed strings.
			String subscriptionType = SubscriptionController.getInstance().isPaidUser()? "paid_subscription" : "free_subscription";
			userInfo.put("Subscription Type", subscriptionType);
		}

		userInfo.put("Arriving from", arrivingFrom);

		if (extraInfo != null && !extraInfo.isEmpty())
		{
			for (String extraInfoKey : extraInfo.keySet())
			{
				Object value = extraInfo.get(extraInfoKey);
				userInfo.put(extraInfoKey, value);
			}
		}

		return userInfo;
	}

	private void sendSupportEmail(Context context, String userId, String arrivingFrom, HashMap<String, Object> extraInfo)
	{
		HashMap<String, Object> userInfo = buildUserInfo(arrivingFrom, extraInfo);
		Logger.log(Log.DEBUG, "SupportHelper", "reportIssueToSupport from " + arrivingFrom);

		// The subject resource is used as a String.format pattern with userId as its only
		// argument.
		String body = context.getString(R.string.send_logs_message);
		UiUtils.sendEmailWithLogs(context, new String[]{context.getString(R.string.support_email)}, String.format(context.getString(R.string.send_logs_mail_subject), userId),
				body,
				userInfo);
	}

	/**
	 * Uses the session's user name as the id in the subject, whereas reportIssueFrom takes the id
	 * from the caller. Neither passes extra info.
	 */
	public void reportIssue(Context context, String arrivingFrom)
	{
		String userId = UserSessionManager.getInstance().getUserName();
		sendSupportEmail(context, userId, arrivingFrom, null);
	}

	public void reportIssueFrom(Context context, String userId, String arrivingFrom)
	{
		sendSupportEmail(context, userId, arrivingFrom, null);
	}
}
