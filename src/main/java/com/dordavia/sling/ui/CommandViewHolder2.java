/*
 * Keeps the command text view of a chat row, found once in the constructor, and ChatTextItem reads
 * it from the view tag when binding.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordavia.sling.R;

public class CommandViewHolder2 extends ConversationViewHolder {

	TextView commandText;

	public CommandViewHolder2(View itemView) {
		super(itemView);
		LinearLayout commandContainer = (LinearLayout) itemView.findViewById(R.id.llCommand);
		commandText = (TextView) itemView.findViewById(R.id.tvCmdText);
	}
}
