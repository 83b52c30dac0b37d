/*
 * Shows a web page named in the fragment arguments and titles the activity from them. With
 * arguments present, creation sets the title, switches the WebView to software layer rendering and
 * loads the URL. onResume matches the same title against the about, FAQ and privacy-policy labels
 * to choose an analytics screen name. Without arguments nothing is loaded or tracked.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;

public class WebContainerFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.frg_web_container, null);
		Bundle args = getArguments();
		if (args != null) {
			// Falls back to the settings string when no title extra is given.
			String title = args.getString("EXTRA_AB_TITLE", getString(R.string.settings));
			getActivity().setTitle(title);
			String webUrl = args.getString("EXTRA_WEB_PAGE_URL");
			WebView wvContainer = (WebView) rootView.findViewById(R.id.wvContainer);
			wvContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			wvContainer.loadUrl(webUrl);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle args = getArguments();
		if(args != null) {
			// The title is read with the same default as in onCreateView, so the comparison below
			// sees the title the activity was given.
			String title = args.getString("EXTRA_AB_TITLE", getString(R.string.settings));
			int screenNameRes = -1;

			// The screen is chosen by comparing the shown title with localized strings. Any other
			// title, including the settings default, is not tracked, yet onPause still calls
			// stopScreen.
			if(title.equals(getString(R.string.lbl_about_us))){
				screenNameRes = R.string.anl_scr_about;
			} else if (title.equals(getString(R.string.lbl_faq))) {
				screenNameRes = R.string.anl_scr_faq;
			} else if (title.equals(getString(R.string.title_privacy_policy))) {
				screenNameRes = R.string.anl_scr_privacy_policy;
			}

			// Stays -1 when no label matched, and then trackScreen is skipped.
			if(screenNameRes != -1) {
				AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
				builder.setScreenName(getString(screenNameRes));
				AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgWebContainer", builder.build());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgWebContainer");
	}
}
