/*
 * Welcome dialog built entirely from fixed TextNotifyDialog arguments: layout, premium-access
 * title, subscription message, start-learning button and icon. Only the theme is passed in by the
 * caller.
 */
package com.dordavia.sling.ui;

import android.content.Context;

import com.dordavia.sling.R;

public class GppWelcomeDialog extends TextNotifyDialog {


    public GppWelcomeDialog(Context context, int themerResId) {
        super(context, themerResId, R.layout.dlg_gpp_welcome, R.string.lbl_enjoy_premium_access,  R.string.msg_gpp_subscription_desc, R.string.btn_start_learning, true, R.drawable.ic_upgrade_ultra_light, true, false, null, null);
    }

}
