/*
 * Holds a text chat bubble, keeping the tvText view in a field for binding code; the other lookups
 * stay local.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class ChatTextViewHolder extends ConversationViewHolder {

	TextView textView;

	public ChatTextViewHolder(View v) {
		super(v);
		TextView dateTime = v.findViewById(R.id.tvDateTime);
		LinearLayout conversation = v.findViewById(R.id.llTextBubble);
		textView          = v.findViewById(R.id.tvText);
	}
}
