/*
 * Shows folders in a RecyclerView with one row type and no ads. Each Track supplies a name from
 * getTitle and a count from getPosition, and a tap on a row reports its current adapter position
 * to the ItemClickListener.
 */
package com.zenlavex.hdplayer.ultravideo.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavex.hdplayer.ultravideo.musicplayer.R;
import com.zenlavex.hdplayer.ultravideo.musicplayer.listener.ItemClickListener;
import com.zenlavex.hdplayer.ultravideo.musicplayer.model.Track;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    private List<Track> folders;
    private Context context;

    private ItemClickListener itemClickListener;

    public FolderAdapter(Context context, List<Track> folders, ItemClickListener itemListener) {
        this.context = context;
        this.folders = folders;
        this.itemClickListener = itemListener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The view type is ignored: every row uses the item_folder layout.
        return createFolderViewHolder(viewGroup, viewType);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindFolderViewHolder((FolderViewHolder) holder, position);
    }

    public FolderViewHolder createFolderViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    public void bindFolderViewHolder(@NonNull FolderViewHolder holder, int position) {
        Track folder = folders.get(position);
        holder.nameView.setText(folder.getTitle());
        // The detail reads as the getPosition() value, a space and the num_of_videos string, e.g.
        // 5 gives "5 " plus that text.
        holder.detailView.setText(folder.getPosition() + " " + context.getString(R.string.num_of_videos));
        // The listener is attached again on each bind, and the lambda reads the position only when
        // the row is tapped.
        holder.folderItem.setOnClickListener(view -> notifyClicked(holder, view));
    }

    private void notifyClicked(FolderViewHolder holder, View view) {
        if (itemClickListener != null) {
            // A null listener silently drops taps; getAdapterPosition may be
            // RecyclerView.NO_POSITION (-1) if the row is being removed.
            itemClickListener.onItemClick(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        // One row per list entry, so an empty list shows no rows.
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        View folderItem;
        TextView nameView;
        TextView detailView;

        FolderViewHolder(View v) {
            super(v);
            folderItem = v.findViewById(R.id.item_folder);
            nameView = v.findViewById(R.id.folder_name);
            detailView = v.findViewById(R.id.folder_detail);
        }
    }

}
