/*
 * Dialog listing labels as rows, each with a name and a check state, where only the row at
 * selectedIndex is checked. Clicking a different row moves the selection and rebuilds every row
 * before notifying the SimpleAdapter. onCreate starts with a one-entry label array and index 0,
 * builds the rows, then wires the views. Subclasses can replace labels and selectedIndex and then
 * call refreshList.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dordavia.sling.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SingleChoiceDialog extends ResizableDialog implements AdapterView.OnItemClickListener {

    protected String[] labels;
    protected int      selectedIndex = 0;

    private ArrayList<HashMap<String, Object>> items;
    private SimpleAdapter adapter;
    protected ListView listView;
    /**
     * Paired by position with viewIds: KEY_NAME fills tvItemName, and the Boolean under KEY_STATE
     * is applied to the checkable cbSelectedItem.
     */
    private String[]           keys = new String[]{"KEY_NAME", "KEY_STATE"};
    private int[] viewIds = new int[]{R.id.tvItemName, R.id.cbSelectedItem};

    private TextView titleView;

    public SingleChoiceDialog (@NonNull Context context) {
        super(context);
    }

    protected void setupViews () {
        listView = (ListView) findViewById(R.id.lvItems);
        adapter = new SimpleAdapter(getContext(), items, R.layout.dlg_single_choice_list_item, keys, viewIds);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        titleView = (TextView) findViewById(R.id.tvTitle);
    }

    protected void populateItems () {
        items.clear();
        for (int i = 0; i < labels.length; i++) {
            HashMap<String, Object> item = new HashMap<>();
            item.put(keys[0], labels[i]);
            item.put(keys[1], false);
            items.add(item);
        }
        // selectedIndex must be a valid label index. With 3 labels, an index of 3 throws
        // IndexOutOfBoundsException.
        items.get(selectedIndex)
             .put(keys[1], true);
    }

    protected void refreshList () {
        populateItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only valid after onCreate, since titleView is assigned in setupViews.
     */
    protected void setDialogTitle (String title) {
        titleView.setText(title);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_single_choice_item);
        labels = new String[1];
        selectedIndex = 0;
        items = new ArrayList<>();
        // Rows are built before setupViews so the adapter gets a filled list. The adapter keeps
        // this same list, which is why populateItems clears and refills it instead of replacing
        // it.
        populateItems();
        setupViews();
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Tapping the row that is already selected changes nothing.
        if (position != selectedIndex) {
            selectedIndex = position;
            refreshList();
        }
    }
}
