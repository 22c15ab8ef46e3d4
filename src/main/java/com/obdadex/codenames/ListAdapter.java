/*
 * Shows one team's player names in a RecyclerView, each as a plain padded TextView whose tag holds
 * its bound position. A long press starts dragging the row, with the row view itself as the drag's
 * local state. Every row, and any caller of getDragInstance, shares one DragListener that is built
 * on first use. updateList swaps the list without refreshing the rows, so the caller must notify
 * the adapter afterwards.
 */
package com.obdadex.codenames;

import android.content.ClipData;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One team list of the lobby: a row per player name. A long press starts dragging the row, and
 * drops on a row or on the list go to the list's DragListener.
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListViewHolder> {
    private List<String> list;
    private final Listener listener;
    private final BasicConnection connection;
    private DragListener dragListener;

    ListAdapter(List<String> list, Listener listener, BasicConnection connection) {
        this.list = list;
        this.listener = listener;
        this.connection = connection;
    }

    static class ListViewHolder extends RecyclerView.ViewHolder {
        ListViewHolder(TextView itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The padding is in pixels, not dp.
        row.setPadding(16, 16, 16, 16);
        // The clip data is empty; the dragged row is passed as the local state, so a drop handler
        // identifies the row by its view and tag, not by clip contents.
        row.setOnLongClickListener(view -> view.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0));
        row.setOnDragListener(getDragInstance());
        return new ListViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(list.get(position));
        // The tag is reset on each bind, so a recycled row carries its current position, not its
        // old one.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Built lazily and cached, so every row and the list share one listener holding the same
     * listener and connection.
     */
    DragListener getDragInstance() {
        if (dragListener == null) {
            dragListener = new DragListener(listener, connection);
        }
        return dragListener;
    }

    List<String> getList() {
        return list;
    }

    void updateList(List<String> list) {
        this.list = list;
    }
}
