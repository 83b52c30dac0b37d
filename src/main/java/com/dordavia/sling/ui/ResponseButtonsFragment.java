/*
 * Hosts response buttons inside a NestedScrollView with a shadow view at the bottom. Once
 * setShadowEnabled(true) is called, scrolling to the very end hides the shadow and scrolling back
 * to the top shows it again. showShadow and hideShadow can also be called directly. They need
 * onCreateView to have run, because shadowBottom is found there.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.R;

public class ResponseButtonsFragment extends Fragment {

  View rootView;
  NestedScrollView scrollContainer;
  View shadowBottom;
  boolean shadowEnabled = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.frg_response_buttons, container, false);
    shadowBottom = rootView.findViewById(R.id.shadowBottom);
    scrollContainer = rootView.findViewById(R.id.svContainer);
    scrollContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
      @Override
      public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX,
          int oldScrollY) {
        // The last child's bottom is the full content height inside the scroll view.
        int botBottom =
            scrollContainer.getChildAt(scrollContainer.getChildCount() - 1).getBottom();

        // Hide the shadow at the end of the content, show it again at the top
        int diff = (botBottom
            - (scrollContainer.getHeight() + scrollContainer.getScrollY()));
        // While shadowEnabled is false, scrolling never changes the shadow's visibility.
        if (shadowEnabled) {
          if (diff == 0) {
            hideShadow();
          } else if (scrollY == 0) {
            showShadow();
          }
        }
      }
    });
    return rootView;
  }

  public void hideShadow() {
    shadowBottom.setVisibility(View.GONE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Asks for a redraw once the view hierarchy exists.
    view.invalidate();
  }

  public void setShadowEnabled(boolean shadowEnabled) {
    this.shadowEnabled = shadowEnabled;
  }

  public void showShadow() {
    shadowBottom.setVisibility(View.VISIBLE);
  }
}
