package com.firebase.ui.database;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.common.ChangeEventType;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for FirebaseUI's FirebaseRecyclerAdapter over the Realtime Database stand-in: it watches
 * the query, keeps its children in the query's order and reports each child added, changed, moved
 * or removed, then the end of the batch.
 */
public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final FirebaseRecyclerOptions<T> options;
    private final List<DataSnapshot> snapshots = new ArrayList<>();
    private ValueEventListener listener;

    public FirebaseRecyclerAdapter(FirebaseRecyclerOptions<T> options) {
        this.options = options;
    }

    public void startListening() {
        if (listener != null)
            return;
        // Watches the whole value and compares it with the kept list, where the library uses a
        // child listener and forwards each child event as it arrives.
        listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                update(snapshot.getChildren());
                onDataChanged();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                onError(error);
            }
        };
        options.query.addValueEventListener(listener);
    }

    public void stopListening() {
        if (listener == null)
            return;
        options.query.removeEventListener(listener);
        listener = null;
        snapshots.clear();
        notifyDataSetChanged();
    }

    /** Brings the list to the new children, one reported change at a time. */
    private void update(Iterable<DataSnapshot> children) {
        List<DataSnapshot> next = new ArrayList<>();
        for (DataSnapshot child : children)
            next.add(child);
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            DataSnapshot old = snapshots.get(i);
            if (indexOf(next, old.getKey()) < 0) {
                snapshots.remove(i);
                onChildChanged(ChangeEventType.REMOVED, old, -1, i);
            }
        }
        for (int i = 0; i < next.size(); i++) {
            DataSnapshot child = next.get(i);
            int oldIndex = indexOf(snapshots, child.getKey());
            if (oldIndex < 0) {
                snapshots.add(i, child);
                onChildChanged(ChangeEventType.ADDED, child, i, -1);
                continue;
            }
            DataSnapshot old = snapshots.remove(oldIndex);
            snapshots.add(i, child);
            if (oldIndex != i)
                onChildChanged(ChangeEventType.MOVED, child, i, oldIndex);
            // A child is reported changed only when its value differs, whereas the library reports
            // each change event the database sends.
            if (!Objects.equals(old.getValue(), child.getValue()))
                onChildChanged(ChangeEventType.CHANGED, child, i, -1);
        }
    }

    private static int indexOf(List<DataSnapshot> list, String key) {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i).getKey().equals(key))
                return i;
        return -1;
    }

    public void onChildChanged(ChangeEventType type, DataSnapshot snapshot, int newIndex, int oldIndex) {
        switch (type) {
            case ADDED:
                notifyItemInserted(newIndex);
                break;
            case CHANGED:
                notifyItemChanged(newIndex);
                break;
            case REMOVED:
                notifyItemRemoved(oldIndex);
                break;
            case MOVED:
                notifyItemMoved(oldIndex, newIndex);
                break;
        }
    }

    public void onDataChanged() {
    }

    public void onError(DatabaseError error) {
        Log.w("FirebaseRecyclerAdapter", "Listener cancelled: " + error.getMessage());
    }

    public T getItem(int position) {
        return snapshots.get(position).getValue(options.modelClass);
    }

    public DatabaseReference getRef(int position) {
        return snapshots.get(position).getRef();
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(VH holder, int position, T model);
}
