/*
 * View holder for a command row. It looks up the row's layout and custom text view once, at
 * construction, and inherits textScale from ScaledViewHolder.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.ui.utils.views.TextView;

public class CommandViewHolder extends ScaledViewHolder {


    LinearLayout commandLayout;
    TextView commandText;

    public CommandViewHolder(View itemView) {
        super(itemView);
        commandLayout = (LinearLayout) itemView.findViewById(R.id.llCommand);
        commandText = (TextView) itemView.findViewById(R.id.tvCmdText);
    }
}
