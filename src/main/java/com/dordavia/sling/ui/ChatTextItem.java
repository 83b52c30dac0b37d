/*
 * Binds a chat conversation's text into a command-style row: after the parent binding runs, it
 * takes the row's CommandViewHolder2 from the view tag and sets the conversation text on it.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.View;

import com.dordavia.sling.model.ChatConversation;

public class ChatTextItem extends ChatBubble {

	private CommandViewHolder2 holder;

	public ChatTextItem(ChatConversation conversation) {
		super(conversation);
	}


	@Override
	protected void bindView(View convertView, Context context, int position, boolean actionModeOn) {
		super.bindView(convertView, context, position, actionModeOn);
		// The row's tag must hold a CommandViewHolder2, or this cast throws ClassCastException.
		holder = (CommandViewHolder2) convertView.getTag();

		String text = conversation.getText();
		holder.commandText.setText(text);
	}

}
