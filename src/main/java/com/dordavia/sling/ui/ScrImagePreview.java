package com.dordavia.sling.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.R;
import com.dordavia.sling.util.ImageUtils;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Full-screen, zoomable pages of the images of EXTRA_IMAGES_PATHS_LIST, opened at
 * EXTRA_POSITION.
 */
public class ScrImagePreview extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_image_preview);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST");
        if (paths == null || paths.isEmpty()) {
            finish();
            return;
        }
        ViewPager pager = findViewById(R.id.vpImages);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                PhotoView image = new PhotoView(container.getContext());
                Point size = UiUtils.getScreenSize();
                image.setImageBitmap(ImageUtils.decodeBitmap(paths.get(position), size.x, size.y));
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("EXTRA_POSITION", 0));
    }
}
