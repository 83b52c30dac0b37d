/*
 * Binds a list of course view models to item_course rows in a RecyclerView. Each row gets the
 * status, the name, a progress bar shown only for positive progress, and a square image that Glide
 * loads. The layout mode is passed to every holder on bind. After setCourses, callers must notify
 * the adapter for the list to redraw.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dordavia.sling.R;
import com.dordavia.sling.model.viewmodel.CourseViewModel;

import java.util.List;

public class CourseListAdapter extends RecyclerView.Adapter<CourseViewHolder> {
	Context context;
	private List<CourseViewModel> courses;
	int imageSize;

	int layoutMode = 1;

	public CourseListAdapter(Context context, List<CourseViewModel> courseVMList, int layoutMode) {
		super();
		this.context = context;
		this.courses = courseVMList;
		// The dimension is converted to pixels once and reused so that Glide decodes each image at
		// exactly this square size.
		this.imageSize = (int) context.getResources().getDimension(R.dimen.item_course_image);
		this.layoutMode = layoutMode;
	}

	@Override
	public int getItemCount() {
		return courses.size();
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	@Override
	public void onBindViewHolder(CourseViewHolder holder, int position) {
		// The mode is reapplied on every bind because holders are recycled between positions.
		holder.setSource(layoutMode);
		CourseViewModel courseVM = courses.get(position);
		// The row's tag holds its view model, so a click handler on the row can recover the course
		// without knowing its position.
		holder.parentLayout.setTag(courseVM);

		holder.courseStatus.setText(courseVM.getStatus());
		holder.courseName.setText(courseVM.getName());

		int progress = courseVM.getProgress();

		// Progress of zero or less hides the bar. The else branch has to reset visibility because
		// a recycled row may still show a bar from an earlier course.
		if (progress > 0) {
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.progressBar.setProgress(progress);
			holder.progressBar.setProgressDrawable(context.getResources().getDrawable(courseVM.getProgressDrawableRes()));
		} else {
			holder.progressBar.setVisibility(View.GONE);
		}

		// The placeholder shows while loading and also on failure. centerCrop fills the square
		// override without distortion.
		Glide.with(context)
				.load(courseVM.getImageUrl())
				.apply(new RequestOptions()
						.override(imageSize, imageSize)
						.centerCrop()
						.error(R.drawable.catalogue_item_placeholder)
						.placeholder(R.drawable.catalogue_item_placeholder))
				.into(holder.courseImage);
	}

	@Override
	public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because RecyclerView adds the row view to the parent itself.
		View view = inflater.inflate(R.layout.item_course, parent, false);
		return new CourseViewHolder(view);
	}

	public void setCourses(List<CourseViewModel> courses) {
		this.courses = courses;
	}
}
