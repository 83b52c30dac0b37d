/*
 * Binds a list of catalogue view models to grid cells. Each cell shows the catalogue name, a
 * square centre-cropped image loaded by Glide and a pluralised product count, and carries the
 * catalogue id as a tag on two of its views.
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
import com.dordavia.sling.model.viewmodel.CatalogueViewModel;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogueGridAdapter extends RecyclerView.Adapter<CatalogueViewHolder> {

    /**
     * Grid cell edge in pixels, read once from a dimension resource and truncated to int. It is
     * used as both the width and the height of every image request.
     */
    int gridItemSize;
    Context context;
    private List<CatalogueViewModel> models = new ArrayList<>();

    public CatalogueGridAdapter(Context context, List<CatalogueViewModel> categoryList) {
        this.context = context;
        // The caller's list is kept as is, not copied, so getItemCount and binding read it
        // directly.
        this.models = categoryList;
        gridItemSize = (int) context.getResources().getDimension(R.dimen.item_catalogue_grid);
    }

    @Override
    public void onBindViewHolder(CatalogueViewHolder holder, int position) {
        CatalogueViewModel model = models.get(position);

        // Any click handler on these views can read the catalogue id from the view itself.
        holder.seeMoreText.setTag(model.getCatalogueId());
        holder.parentLayout.setTag(model.getCatalogueId());
        holder.nameText.setText(model.getCatalogueName());

        // A blank URL becomes null, so Glide makes no load and shows the error drawable, which is
        // the same placeholder.
        String path = StringUtils.isNotBlank(model.getImageURL()) ? model.getImageURL() : null;
        Glide.with(context).load(path)
                .apply(new RequestOptions()
                        .centerCrop()
                        .override(gridItemSize, gridItemSize)
                        .error(R.drawable.catalogue_item_placeholder)
                        .placeholder(R.drawable.catalogue_item_placeholder))
                .into(holder.catalogueImage);

        int courseCount = model.getProductCount();
        // The plural form is chosen by courseCount, and the same count fills the format argument,
        // so 1 and 5 get their own wording.
        String courseCountString = context.getResources().getQuantityString(R.plurals.lbl_plural_course, courseCount, courseCount);
        holder.categoryCountText.setText(courseCountString);
    }

    @Override
    public CatalogueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_catalogue_grid, parent, false);
        return new CatalogueViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }
}
