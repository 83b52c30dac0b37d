/*
 * Recycler adapter for a feedback list that mixes title rows and user report rows in one item
 * list. Category items become title rows and others report rows. Title rows are coloured by their
 * type, and report rows fill a progress bar from a normalized score. Both kinds choose their
 * divider by looking at the neighbouring items.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.dordavia.sling.R;
import com.dordavia.sling.model.Item;
import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.UserReportFeedbackTitle;
import com.dordavia.sling.ui.utils.views.TextView;

import java.util.ArrayList;

public class UserReportFeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public UserReportFeedbackAdapter(Context context, ArrayList<Item> items) {
        // Keeps the given list itself, so it must not be null; changes to it appear only after the
        // adapter is notified.
        this.context = context;
        this.items = items;
    }

    Context context;
    ArrayList<Item> items = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a title row, 1 a report row; any other type falls back to the title layout.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feedback_title, parent, false);
                return new TitleViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feedback, parent, false);
                return new UserReportViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_feedback_title, parent, false);
                return new TitleViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Category items give type 0 and all others 1.
        Item item = items.get(position);
        if (item.isCategory()) {
            return 0;
        } else if (!item.isCategory()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                // A category item must be a UserReportFeedbackTitle for this cast.
                UserReportFeedbackTitle title = (UserReportFeedbackTitle) items.get(position);
                // Type 0 uses the primary colour, every other type the green colour.
                if (title.getType() == 0) {
                    titleViewHolder.titleText.setTextColor(context.getResources().getColor(R.color.primary));
                } else {
                    titleViewHolder.titleText.setTextColor(context.getResources().getColor(R.color.green_course_complete));
                }
                titleViewHolder.titleText.setText(title.getTitle());
                // The first row never shows a divider above its title.
                if (position == 0) {
                    titleViewHolder.dividerView.setVisibility(View.GONE);
                } else {
                    titleViewHolder.dividerView.setVisibility(View.VISIBLE);
                }
                //Hide the divider when the previous item is a user report
                int previousPosition = position - 1;
                // In Title, Report, Title, the title at position 2 follows a report, so its
                // divider is hidden.
                if (previousPosition >= 0 && items.get(previousPosition) instanceof UserReports) {
                    titleViewHolder.dividerView.setVisibility(View.GONE);
                }
                break;

            case 1:
                UserReportViewHolder userReportViewHolder = (UserReportViewHolder) holder;
                // A non-category item must be a UserReports for this cast.
                UserReports userReports = (UserReports) items.get(position);
                float score = userReports.getRightCountNormalized();
                // The float is truncated to set the bar, so a score of 7.8 sets progress 7.
                userReportViewHolder.progressBar.setProgress((int) score);

                // Strictly above 5 turns the bar green: 5.0 stays default, 5.1 goes green.
                if (score > 5) {
                    userReportViewHolder.progressBar.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_selector_green));
                    userReportViewHolder.progressBar.setProgressDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_progress_selector_green));
                } else {
                    userReportViewHolder.progressBar.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_selector));
                    userReportViewHolder.progressBar.setProgressDrawable(context.getResources()
                            .getDrawable(R.drawable.course_progress_progress_selector));
                }

                userReportViewHolder.topicNameText.setText("" + userReports.getTopicName());
                // The untruncated float is shown in the score label, so 7.8 appears as 7.8.
                userReportViewHolder.testScoreText.setText(String.format(context.getResources().getString(R.string.lbl_user_report_normalised), "" + userReports.getRightCountNormalized()));


                //Handle divider
                int nextPosition = position + 1;
                // In Title, R1, R2, Title, R3, R1 gets the margin divider, while R2 (before a
                // title) and R3 (last row) get the no-margin one.
                if ((nextPosition < items.size() && items.get(nextPosition) instanceof UserReportFeedbackTitle) || position == items.size() - 1) {
                    userReportViewHolder.dividerWithNoMargin.setVisibility(View.VISIBLE);
                    userReportViewHolder.dividerWithMargin.setVisibility(View.GONE);
                } else {
                    userReportViewHolder.dividerWithNoMargin.setVisibility(View.GONE);
                    userReportViewHolder.dividerWithMargin.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Holds the title text and the divider above it.
     */
    static class TitleViewHolder extends RecyclerView.ViewHolder {
        View dividerView;
        TextView titleText;

        public TitleViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvUserFeedbackTitle);
            dividerView = itemView.findViewById(R.id.vDivider);
        }
    }

    /**
     * Holds the topic, score text, progress bar and the two divider variants, only one of which is
     * shown per row.
     */
    static class UserReportViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView testScoreText;
        TextView topicNameText;
        View dividerWithMargin;
        View dividerWithNoMargin;

        public UserReportViewHolder(View itemView) {
            super(itemView);
            topicNameText = itemView.findViewById(R.id.tvTopicName);
            testScoreText = itemView.findViewById(R.id.tvTestScore);
            progressBar = itemView.findViewById(R.id.pbCourseProgress);
            dividerWithNoMargin = itemView.findViewById(R.id.divider_with_no_margin);
            dividerWithMargin = itemView.findViewById(R.id.divider_with_margin);
        }
    }
}
