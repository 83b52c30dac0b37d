/*
 * Lists the user's text notes and lets them add, edit and delete them. When the host was opened
 * from a chat, tapping a note instead returns its text to the caller. noteItems keeps each
 * NotesCollectionItem under "KEY_DATA" at the same index as CollectionController's notes list, so
 * every insert and remove updates both at that index. A long press enters a multi-choice selection
 * mode that shows the activity's option menu. The list view's checked positions then drive edit
 * and delete. Notes reload when the tab becomes visible, on swipe refresh, and when channel 8
 * delivers event 104 with data 2.
 */
package com.dordavia.sling.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordavia.sling.R;
import com.dordavia.sling.analytics.AnalyticsEvent;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.controller.CollectionController;
import com.dordavia.sling.model.NotesCollectionItem;
import com.dordavia.sling.ui.utils.views.Button;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotesCollectionFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
		PermissionActivity.BackPressHandler, EventListener {
	/**
	 * Inflated in onCreateView. updateEmptyView looks up the empty-state views inside it.
	 */
	private View rootView;
	private ArrayList<HashMap<String, Object>> noteItems = new ArrayList<>();
	private NotesListAdapter adapter;
	private ListView listView;
	/**
	 * The list view's live checked-state array, set on each click and long click while selecting.
	 * Keys are positions. Rows that were unchecked can stay in it with a false value.
	 */
	private SparseBooleanArray checkedPositions;
	private LinearLayout optionMenu;
	private View shadowView;

	private ResizableDialog noteDialog;
	private EditText noteEditText;
	private boolean selectionMode = false;
	private int selectedCount = 0;
	private Button editButton, deleteButton;
	private View separatorView;
	private ImageView addNoteButton;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * Blocks a second reload from starting until the first one's UI-thread task clears the flag.
	 */
	boolean reloading = false;
	ScrCollection activity;

	/**
	 * A null path creates a new note file. An edit passes the old path so the note keeps its file.
	 * The note is inserted at index 0 in both the controller and noteItems, so the newest note
	 * always shows first.
	 */
	private void saveNote(String filepath, String noteText) {
		adapter.notifyDataSetInvalidated();
		if (filepath == null) {
			filepath = StoragePaths.newMediaFilePath(StoragePaths.FolderType.COLLECTION, StoragePaths.MediaType.NOTE);
		}

		FileUtils.writeBytes(filepath, noteText.getBytes(), false);
		NotesCollectionItem notesCollectionItem = new NotesCollectionItem(filepath, noteText, TimeUtils.now());
		CollectionController.getInstance().insertNote(0, notesCollectionItem);
		HashMap<String, Object> noteItem = new HashMap<>();
		noteItem.put("KEY_DATA", notesCollectionItem);
		noteItems.add(0, noteItem);
		listView.smoothScrollToPosition(0);
		adapter.notifyDataSetChanged();
		updateEmptyView();

	}

	/**
	 * Overrides getView to bind the NotesCollectionItem directly rather than using SimpleAdapter's
	 * string binding. The to array must list the title, timestamp and divider ids in that order.
	 */
	private class NotesListAdapter extends SimpleAdapter {
		private Context context;
		private List<? extends Map<String, ?>> valueMaps;
		private int resource;
		private String[] from;
		private int[] to;

		public NotesListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
								int[] to) {
			super(context, data, resource, from, to);
			this.context = context;
			this.valueMaps = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NoteViewHolder holder = new NoteViewHolder();
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(resource, parent, false);
				holder.titleView = (TextView) convertView.findViewById(to[0]);
				holder.timestampView = (TextView) convertView.findViewById(to[1]);
				holder.dividerView = convertView.findViewById(to[2]);
				convertView.setTag(holder);
			} else {
				// A recycled row already holds its view lookups in its tag, so the freshly created
				// holder is discarded.
				holder = (NoteViewHolder) convertView.getTag();
			}

			if (!valueMaps.isEmpty()) {
				if (position == 0) {
					// The first row has no top divider. The else branch restores the divider on
					// recycled rows.
					holder.dividerView.setVisibility(View.GONE);
				} else {
					// recycled rows may come from the first position
					holder.dividerView.setVisibility(View.VISIBLE);
				}
				NotesCollectionItem notesCollectionItem = (NotesCollectionItem) valueMaps.get(position).get(from[0]);
				holder.titleView.setText(notesCollectionItem.getNoteText());
				holder.timestampView.setText(TimeUtils.formatDateOrTime(notesCollectionItem.getTimeStamp()));
			}
			return convertView;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws if the host is not a ScrCollection. The fragment relies on its fromChat
		// flag and on its back-press handler.
		this.activity = (ScrCollection) activity;
	}

	/**
	 * The same dialog is used for adding and editing. Prefilled text places the cursor at its end.
	 * Save and cancel clicks go to onClick.
	 */
	private void showNoteDialog(String noteText) {
		noteDialog = new ResizableDialog(getActivity());
		noteDialog.setContentView(R.layout.dlg_add_new_note);
		noteEditText = (EditText) noteDialog.findViewById(R.id.etNoteText);
		if (!StringUtils.isEmpty(noteText)) {
			noteEditText.setText(noteText);
			noteEditText.setSelection(noteText.length());
		}
		noteDialog.findViewById(R.id.btnCancel).setOnClickListener(this);
		noteDialog.findViewById(R.id.btnSaveNote).setOnClickListener(this);
		noteDialog.showResized();
	}

	void setOptionMenuVisible(boolean visible) {
		shadowView.setVisibility(visible ? View.VISIBLE : View.GONE);
		optionMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void setAddButtonVisible(boolean visible) {
		addNoteButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Edit shows only when exactly one note is selected, and delete is disabled at zero. For
	 * example, with two selected, edit and its separator are hidden and delete is enabled.
	 */
	void updateOptionButtons() {
		if (selectedCount == 1) {
			editButton.setVisibility(View.VISIBLE);
			separatorView.setVisibility(View.VISIBLE);
		} else {
			editButton.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		}
		if (selectedCount == 0) {
			deleteButton.setEnabled(false);
		} else {
			deleteButton.setEnabled(true);
		}
	}

	/**
	 * Choices are cleared on every switch, so entering or leaving selection starts with nothing
	 * checked.
	 */
	void setSelectionMode(boolean select) {
		selectionMode = select;
		setOptionMenuVisible(select);
		setAddButtonVisible(!select);
		listView.clearChoices();
		listView.setChoiceMode(select ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
	}

	private void registerListener() {
		EventCenter.getInstance().getChannel(8).register(this);
	}

	/**
	 * With no notes, a spinner shows until the IS_COLLECTION_DOCS_DOWNLOADED setting is true.
	 * After that, the "no notes" message shows.
	 */
	private void updateEmptyView() {
		if (noteItems == null || noteItems.size() == 0) {
			rootView.findViewById(R.id.llEmptyList).setVisibility(View.VISIBLE);
			TextView tvNoNotes = (TextView) rootView.findViewById(R.id.tvNoNotes);
			ProgressBar ivProgressBar = (ProgressBar) rootView.findViewById(R.id.ivLoadingList);
			if (!SettingsManager.getInstance().getBoolean("IS_COLLECTION_DOCS_DOWNLOADED", false)) {
				ivProgressBar.setVisibility(View.VISIBLE);
				tvNoNotes.setVisibility(View.GONE);
			} else {
				ivProgressBar.setVisibility(View.GONE);
				tvNoNotes.setVisibility(View.VISIBLE);
				tvNoNotes.setText(R.string.msg_no_coll_note_added);
			}
		} else {
			rootView.findViewById(R.id.llEmptyList).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frg_collection_notes, container, false);
		setupListView();
		registerForEvents();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the registration made in onCreateView, so a destroyed view gets no more events.
		EventCenter.getInstance().getChannel(8).unregister(this);
	}

	private void registerForEvents() {
		EventCenter.getInstance().getChannel(8).register(this, 1000);
	}

	public static Fragment newInstance() {
		return new NotesCollectionFragment();
	}

	/**
	 * When the tab is shown, the fragment takes over back presses, logs the tab selection and
	 * starts a local reload unless one is already running. When it is hidden, any selection mode
	 * is ended.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			activity.setBackPressHandler(this);
			AnalyticsHelper.getInstance().sendEvent(new AnalyticsEvent.Builder("Collections",
					"ACTION_TAB_SELECTED", getString(R.string.anl_notes_tab_selected)).build());
			if (!reloading) {
				reloading = true;
				reloadNotesAsync(false);
			}
		} else {
			if (selectionMode) {
				activity.setBackPressHandler(null);
				setSelectionMode(false);
			}
		}
	}

	@Override
	public int eventNotify(int id, Object data) {
		if(id != 104)
			return 3;

		// For id 104 the payload must be an Integer, or this cast throws.
		final int eventData = (Integer) data;

		if (eventData == 2) {
			// runOnUiThread runs the list update on the UI thread, whichever thread delivered the
			// event.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadNotes(true);
					refreshList();
				}
			});
		}

		return 2;
	}

	/**
	 * These views belong to the activity's layout, not the fragment's. The method runs each time
	 * selection mode starts, and it rebinds their clicks to this fragment.
	 */
	private void setupOptionMenu() {
		optionMenu = (LinearLayout) activity.findViewById(R.id.llMenuOption);
		editButton = (Button) activity.findViewById(R.id.rlOptionEdit);
		editButton.setText(getString(R.string.btn_edit));
		shadowView = activity.findViewById(R.id.ivShadow);
		separatorView = activity.findViewById(R.id.ivSeparator);
		editButton.setVisibility(View.VISIBLE);
		separatorView.setVisibility(View.VISIBLE);
		editButton.setOnClickListener(this);
		deleteButton = (Button) activity.findViewById(R.id.rlOptionDelete);
		deleteButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivAddNotes:
			showNoteDialog(null);
			break;

		case R.id.rlOptionDelete:
			// SparseBooleanArray keys are in ascending order, so walking i downward removes higher
			// positions first. With 1 and 3 checked, 3 goes before 1. Going upward would shift the
			// old 3 to index 2 after the first removal.
			for (int i = checkedPositions.size() - 1; i >= 0; i--) {
				int position = checkedPositions.keyAt(i);
				if (checkedPositions.get(position)) {
					HashMap<String, Object> hashMap = noteItems.get(position);
					NotesCollectionItem notesCollectionItem = (NotesCollectionItem) hashMap.get("KEY_DATA");
					FileUtils.deleteFile(notesCollectionItem.getFilePath());
					noteItems.remove(position);
					// The controller is updated at the same index to stay aligned with noteItems.
					CollectionController.getInstance().removeNote(position);
				}
			}
			setSelectionMode(false);
			adapter.notifyDataSetChanged();
			updateEmptyView();
			break;

		case R.id.rlOptionEdit: {
			int pos = -1;
			// Walking downward, the last assignment wins, so pos ends at the lowest checked
			// position. Edit is only visible with one note selected, so that is the one.
			for (int i = checkedPositions.size() - 1; i >= 0; i--) {
				if (checkedPositions.get(checkedPositions.keyAt(i))) {
					pos = checkedPositions.keyAt(i);
				}
			}
			NotesCollectionItem notesItem = (NotesCollectionItem) ((HashMap<String, Object>) adapter.getItem(pos))
					.get("KEY_DATA");
			showNoteDialog(notesItem.getNoteText());
			break;
		}

		case R.id.btnSaveNote:
			String noteText = noteEditText.getText().toString().trim();
			// A note that is empty after trimming is ignored, and the dialog stays open.
			if (noteText != null && !noteText.isEmpty()) {
				String newNoteFilePath = null;
				// In selection mode, saving is an edit. The selected note's file and entries are
				// removed, and saveNote rewrites the same path at the top, with a new timestamp.
				if (selectionMode) {
					// keyAt(0) is the fallback. The loop replaces it with the first key whose
					// value is still true.
					int notePositionSelected = checkedPositions.keyAt(0);
					// unchecked rows stay in the array with a false value
					for (int i = 0; i < checkedPositions.size(); i++) {
						if (checkedPositions.valueAt(i)) {
							notePositionSelected = checkedPositions.keyAt(i);
							break;
						}
					}
					NotesCollectionItem notesItem = (NotesCollectionItem) (noteItems.get(notePositionSelected)
							.get("KEY_DATA"));
					newNoteFilePath = notesItem.getFilePath();
					FileUtils.deleteFile(notesItem.getFilePath());
					noteItems.remove(notePositionSelected);
					CollectionController.getInstance().removeNote(notePositionSelected);
					setSelectionMode(false);
				}
				saveNote(newNoteFilePath, noteText.trim());
				listView.clearChoices();
				noteDialog.dismiss();
			}
			break;
		case R.id.btnCancel:
			noteDialog.dismiss();
			break;
		}
	}

	void refreshList() {
		adapter.notifyDataSetChanged();
		updateEmptyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In chat-pick mode a tap returns the note's text as the activity result and closes the
		// screen.
		if(activity.fromChat) {
			HashMap<String, Object> hashMap = noteItems.get(position);
			NotesCollectionItem notesCollectionItem = (NotesCollectionItem) hashMap.get("KEY_DATA");
			Intent intent = new Intent();
			intent.putExtra("EXTRA_IS_TEXT", notesCollectionItem.getNoteText());
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
			return;
		}
		// The ListView has already toggled the tapped row, so the count and positions are read
		// back after the tap.
		if (selectionMode) {
			selectedCount = listView.getCheckedItemCount();
			updateOptionButtons();
			checkedPositions = listView.getCheckedItemPositions();
		} else {
			HashMap<String, Object> hashMap = noteItems.get(position);
			NotesCollectionItem notesCollectionItem = (NotesCollectionItem) hashMap.get("KEY_DATA");
			// The one-button cancelable form only dismisses, so passing a null listener is enough
			// here.
			ConfirmationDialog infoDialog = new ConfirmationDialog(getActivity(), 0, notesCollectionItem.getNoteText(), null, true,
					null);
			infoDialog.show();
			listView.clearChoices();
			refreshList();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press while already selecting does nothing. Returning true consumes the event, so
		// no item click follows.
		if (!selectionMode) {
			setupOptionMenu();
			setSelectionMode(true);
			listView.setItemChecked(position, true);
			selectedCount = listView.getCheckedItemCount();
			updateOptionButtons();
			checkedPositions = listView.getCheckedItemPositions();
		}
		return true;
	}

	@Override
	public boolean handleBackPress() {
		// optionMenu is only set once setupOptionMenu has run. Returning true tells the activity
		// the back press was handled.
		if (selectionMode && optionMenu != null) {
			setSelectionMode(false);
			listView.requestLayout();
			return true;
		}
		return false;
	}

	/**
	 * Notes are loaded with a server refresh before the adapter is created, so the first render
	 * already has data.
	 */
	void setupListView() {
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlRefreshNotes);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh is disabled while loading. loadNotes re-enables it when it finishes a
				// server reload.
				refreshLayout.setEnabled(false);
				if (!reloading) {
					reloading = true;
					reloadNotesAsync(true);
				}
			}
		});
		listView = (ListView) rootView.findViewById(R.id.lvNotes);
		loadNotes(true);

		adapter = new NotesListAdapter(getActivity(), noteItems, R.layout.notes_list_item, new String[] {
				"KEY_DATA" }, new int[] { R.id.tvNotesText, R.id.tvNotesTimestamp, R.id.vTop });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		addNoteButton = (ImageView) rootView.findViewById(R.id.ivAddNotes);
		// In chat-pick mode there is no add button and no long press, so notes can only be picked.
		if(activity.fromChat) {
			setAddButtonVisible(false);
		} else {
			listView.setOnItemLongClickListener(this);
			addNoteButton.setOnClickListener(this);
		}
		updateEmptyView();
	}

	/**
	 * The worker thread only posts back to the UI thread. Loading, refreshing the list and
	 * clearing reloading all happen there, in that order.
	 */
	synchronized private void reloadNotesAsync(final boolean fromServer) {
		Thread reloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadNotes(fromServer);
						refreshList();
						reloading = false;
					}
				});
			}
		});
		reloadThread.start();
	}

	/**
	 * Clears noteItems and rebuilds it from the controller's list. fromServer chooses refresh over
	 * a local load. The swipe spinner is stopped only when a swipe started it, meaning it is
	 * refreshing and disabled.
	 */
	final void loadNotes(boolean fromServer) {
		noteItems.clear();
		if (fromServer) {
			CollectionController.getInstance().refreshNotesCollection();
		} else {
			CollectionController.getInstance().loadNotesCollection();
		}
		for (NotesCollectionItem notesCollectionItem : CollectionController.getInstance().getNotesList()) {
			HashMap<String, Object> collObj = new HashMap<>();
			collObj.put("KEY_DATA", notesCollectionItem);
			noteItems.add(collObj);
		}
		if(fromServer && refreshLayout.isRefreshing() && !refreshLayout.isEnabled()) {
			refreshLayout.setRefreshing(false);
			refreshLayout.setEnabled(true);
		}
	}

	private static class NoteViewHolder {
		private TextView titleView;
		private TextView timestampView;
		private View dividerView;
	}
}
