/*
 * Shows the chat font-size choices as a single-choice list and stores the one the user picks. At
 * view creation it reads matching label and key arrays from resources and finds the index of the
 * stored key. It then builds one row map per label with only that row checked and binds the rows
 * through a SimpleAdapter. A tap on a different row hands that row's key to BotController and
 * rebuilds the rows in place, and screen tracking runs from onResume to onPause.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.BotController;
import com.dordavia.sling.util.SettingsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ChatFontSizeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach. The attaching activity must be a PermissionActivity and also a
	 * NavigationMenuActivity for the title call, or the casts throw ClassCastException.
	 */
	private PermissionActivity host = null;
	protected ListView listView;
	private ArrayList<HashMap<String, Object>> items;
	private SimpleAdapter adapter;
	/**
	 * Matched by index with viewIds: KEY_NAME fills tvItemName and KEY_STATE fills cbSelectedItem
	 * in each row.
	 */
	private String[] keyNames = new String[]{
			"KEY_NAME",
			"KEY_STATE"
	};
	private int[] viewIds = new int[]{
			R.id.tvItemName,
			R.id.cbSelectedItem
	};
	/**
	 * Indexes both labels and keys, so the two resource arrays must share the same order and
	 * length.
	 */
	protected int selectedIndex = 0;
	protected String[] labels;
	private String[] keys;

	View rootView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (PermissionActivity) activity;
		((NavigationMenuActivity) host).setTitle(R.string.title_chat_fonts_size);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_chat_font_size, container, false);
		items = new ArrayList<HashMap<String, Object>>();
		labels = getContext().getResources().getStringArray(R.array.font_size_labels);
		keys = getContext().getResources().getStringArray(R.array.font_size_keys);
		// The first key is the default when no size has been stored. The stored value must be one
		// of keys, since indexOf would otherwise give -1 and populateItems would then call
		// items.get(-1).
		String key = keys[0];
		selectedIndex = Arrays.asList(keys).indexOf(SettingsManager.getInstance().getString("CHAT_BUBBLE_FONT_SIZE", key));
		populateItems();
		setupListView();
		return rootView;
	}

	protected void setupListView() {
		listView = (ListView) rootView.findViewById(R.id.lvItems);
		adapter = new SimpleAdapter(getContext(), items, R.layout.dlg_single_choice_list_item, keyNames, viewIds);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	protected void populateItems() {
		// Clearing and refilling the same list object the adapter holds lets notifyDataSetChanged
		// in refreshList pick up the new check states.
		items.clear();
		for (int i = 0; i < labels.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("KEY_NAME", labels[i]);
			map.put("KEY_STATE", Boolean.FALSE);
			items.add(map);
		}
		// After every rebuild exactly one row carries TRUE.
		items.get(selectedIndex).put("KEY_STATE", Boolean.TRUE);
	}

	protected void refreshList() {
		populateItems();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the row that is already selected does nothing, so the setting is written only on
		// a change. For example, with selectedIndex 0, tapping row 2 stores keys[2] and checks row
		// 2 alone.
		if (position != selectedIndex) {
			selectedIndex = position;
			String key = keys[selectedIndex];
			BotController.getInstance().setChatFontSize(key);
			refreshList();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		AnalyticsEvent.Builder builder = new AnalyticsEvent.Builder();
		builder.setScreenName(getString(R.string.anl_scr_chat_font_size));
		AnalyticsHelper.getInstance().trackScreen(getActivity(), "FrgChatFontSize", builder.build());
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsHelper.getInstance().stopScreen(getActivity(), "FrgChatFontSize");
	}
}
