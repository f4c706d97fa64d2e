/*
 * Shows DataModel rows of one media type in a RecyclerView, with sorting, pinning and multi-select
 * deletion. setData sorts the given list in place, stores it and refreshes the view. It also
 * registers a sort callback with MainActivity and reports whether the list is empty. sort(int)
 * updates the persisted sort key and direction, then calls setData. A long press starts selection
 * mode, where taps toggle rows in selected and the MainActivity toolbar deletes them through the
 * listener. The context must be a MainActivity, because it is cast for the toolbar, the empty
 * state and the sort callback.
 */
package com.dratalix.recorder.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dratalix.recorder.MainActivity;
import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.videos.VideoModel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * T is the concrete row model. The type field, not T, picks the layouts and image loading, and
 * rows are cast to VideoModel when type is TYPE_VIDEOS.
 */
public class RecorderAdapter<T extends DataModel> extends RecyclerView.Adapter<RecorderAdapter<T>.ViewHolder> {
    public static final int TYPE_VIDEOS = 0;
    public static final int TYPE_SCREENSHOTS = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VOICE = 3;
    public static final int SORT_DATE = 0;
    public static final int SORT_NAME = 1;
    public static final int SORT_SIZE = 2;
    private static final String TAG = "VideosAdapter";
    private Context context;
    private List<T> data;
    private InteractionListener listener;
    private int type;
    /**
     * True from a long press until the selection empties or the toolbar delete finishes. While
     * true, taps toggle rows instead of opening them.
     */
    private boolean selectionMode;
    /**
     * Rows chosen in selection mode, matched with equals by contains and remove.
     */
    private List<T> selected = new ArrayList<>();
    /**
     * Default card background taken from the first bound card. It is used to restore rows that are
     * no longer highlighted.
     */
    private ColorStateList colorStateList = null;
    /**
     * Holds one of SORT_DATE, SORT_NAME or SORT_SIZE. Any other value sorts by file size.
     */
    private int currentSort;
    private boolean revertSort;

    public RecorderAdapter(Context context, List<T> data, InteractionListener listener, int type) {
        this.context = context;
        this.data = data;
        this.listener = listener;
        this.type = type;
        // Sort key and direction are kept in default preferences, so each new adapter starts with
        // the last order chosen. The first run uses date order, not reversed.
        currentSort = PreferenceManager.getDefaultSharedPreferences(context).getInt("currentSort", SORT_DATE);
        revertSort = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("revertSort", false);
    }

    public void setData(List<T> data) {
        // Sorting runs in place on the caller's list before it is stored, so that list must
        // support sort, remove and add.
        sort(data);
        this.data = data;
        notifyDataSetChanged();
        // Runs on every setData. Each time it gives MainActivity a new callback that sorts a list
        // with this adapter's settings.
        registerForSortingListener();
        ((MainActivity) context).showEmptyState(this.data.isEmpty(), type);

    }

    public List<T> getData() {
        return data;
    }

    private void sort(List<T> data) {
        data.sort((t1, t2) -> {
            Log.d(TAG, "sort: " + t1.getSize() + ", " + t2.getSize());
            if (currentSort == RecorderAdapter.SORT_DATE) {
                // Compares getCreated strings with t2 first, which gives descending text order.
                // This is newest-first only if the strings sort the way their dates do.
                return t2.getCreated().compareTo(t1.getCreated());
            } else if (currentSort == RecorderAdapter.SORT_NAME) {
                // Name order is case-sensitive String order, so "Zoo" comes before "apple" because
                // uppercase letters have lower codes.
                return t1.getName().compareTo(t2.getName());
            } else
                return Long.compare(new File(t1.getPath()).length(), new File(t2.getPath()).length());
        });
        // Reversal flips the whole sorted list before pinned rows are moved, so pins stay on top
        // in both directions.
        if (revertSort) Collections.reverse(data);
        // Move pinned items to the front, keeping their order
        int counter = 0;
        // Each pinned row moves to the next front slot. For [a, P1, b, P2], i=1 gives [P1, a, b,
        // P2] and i=3 gives [P1, P2, a, b]. Since counter never exceeds i, removing at i and
        // inserting at or before it leaves later rows at their indices, so no row is skipped.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isPinned()) {
                DataModel video = data.get(i);

                data.remove(i);
                // The cast is unchecked but holds, because the row came from this list.
                data.add(counter, (T) video);
                counter++;
            }
        }
    }

    /**
     * Sorts the rows again in the current order, for example after a row was pinned.
     */
    public void sort() {
        setData(data);
    }

    /**
     * Choosing the current key flips the direction, and a new key starts unreversed. From
     * ascending names, sort(SORT_NAME) gives descending names and sort(SORT_SIZE) gives ascending
     * sizes.
     */
    public void sort(int sortType) {
        if (sortType == currentSort)
            revertSort = !revertSort;
        else
            revertSort = false;
        this.currentSort = sortType;
        // Both values are saved before setData, so a later adapter restores the same order.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("currentSort", currentSort).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("revertSort", revertSort).apply();
        setData(data);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType argument is ignored, because one adapter holds one media type. Videos and
        // screenshots share the media layout, and the other types use the audio layout.
        if (type == TYPE_SCREENSHOTS || type == TYPE_VIDEOS)
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.media_items_layout, parent, false));
        else return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_items_layout, parent, false));
    }

    private void registerForSortingListener() {
        ((MainActivity) context).registerForSortListener((t) -> {
            sort(t);
        });
    }

    private void startSelectionMode() {
        selectionMode = true;
        ((MainActivity) context).showSelectionToolbar(() -> {
            // With no listener, the toolbar action does nothing and selection mode stays on.
            if (listener == null) return;
            // Each selected row goes to onDelete in selection order. The list is cleared only
            // afterwards, by stopSelectionMode.
            for (T s : selected) {
                listener.onDelete(s);
            }
            stopSelectionMode();
        });
    }

    private void stopSelectionMode() {
        selectionMode = false;
        ((MainActivity) context).hideSelectionToolbar();
        selected.clear();
    }

    /**
     * Toggles the row, redraws it, then reports the new count. Deselecting the last row ends
     * selection mode first, so the reported count is 0 with the toolbar already hidden.
     */
    private void addOrRemoveSelection(int position, T videoModel) {
        if (selected.contains(videoModel))
            removeSelectedItem(videoModel);
        else addSelectedItem(videoModel);
        notifyItemChanged(position);
        ((MainActivity) context).updateSelectionAmount(selected.size());
    }

    private void addSelectedItem(T videoModel) {
        selected.add(videoModel);
    }

    private void removeSelectedItem(T o) {
        selected.remove(o);
        if (selected.size() == 0) stopSelectionMode();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Stops binding when the list is missing or empty.
        if (data == null || data.size() == 0) return;
        // Every lookup uses getAdapterPosition, so the click handlers set here read the row's
        // position at tap time rather than at bind time.
        File videoFile = new File(data.get(holder.getAdapterPosition()).getPath());
        holder.nameTv.setText(data.get(holder.getAdapterPosition()).getName());
        holder.sizeTv.setText(Utils.getFileSizeFormatted(context, videoFile));


        holder.shareBtn.setOnClickListener(view -> {
            listener.onShare(data.get(holder.getAdapterPosition()));
        });
        holder.itemView.setOnClickListener(view -> {
            if (selectionMode) {
                addOrRemoveSelection(holder.getAdapterPosition(), data.get(holder.getAdapterPosition()));
            } else
                listener.onClick(data.get(holder.getAdapterPosition()));

        });
        holder.itemView.setOnLongClickListener(view -> {
            // Returning false lets Android treat the press as a normal click, so in selection mode
            // a long press toggles the row like a tap.
            if (selectionMode) {
                return false;
            }
            startSelectionMode();
            addOrRemoveSelection(holder.getAdapterPosition(), data.get(holder.getAdapterPosition()));
            // Consume the event so the following click does not undo the selection
            return true;
        });
        boolean selectedFlag = selected.contains(data.get(holder.getAdapterPosition()));
        // Assumes the item root is a CardView. The first card's background is cached so a recycled
        // card that still shows the highlight can be reset.
        if (colorStateList == null)
            colorStateList = ((CardView) holder.itemView).getCardBackgroundColor();

        if (selectedFlag) {
            ((CardView) holder.itemView).setCardBackgroundColor(context.getResources().getColor(R.color.colorAccent));
        } else {
            ((CardView) holder.itemView).setCardBackgroundColor(colorStateList);
        }
        Log.d(TAG, "onBindViewHolder: " + ((CardView) holder.itemView).getCardBackgroundColor());
        // Selected cards drop to zero elevation and the rest sit at 32.
        if (holder.itemView instanceof CardView) {
            ((CardView) holder.itemView).setCardElevation(selectedFlag ? 0f : 32f);
        }
        holder.moreBtn.setOnClickListener((view) -> {
            showPopup(holder);
        });

        // Duration is set for every type, and screenshot rows then hide the view.
        holder.durationTv.setText(Utils.getVideoDurationFormatted(context, videoFile));
        // Visibility is set both ways because a recycled view may still show a previous row's pin.
        if (data.get(holder.getAdapterPosition()).isPinned())
            holder.pinIv.setVisibility(View.VISIBLE);
        else holder.pinIv.setVisibility(View.GONE);
        // Videos load their thumbnail file and screenshots load the image file itself. Other types
        // load no image.
        if (type == TYPE_VIDEOS) {
            Glide.with(context).load(((VideoModel) data.get(holder.getAdapterPosition())).getThumbnailPath()).into(holder.videoIv);
        } else if (type == TYPE_SCREENSHOTS) {
            holder.durationTv.setVisibility(View.GONE);
            Glide.with(context).load(data.get(holder.getAdapterPosition()).getPath()).into(holder.videoIv);
        }

    }

    private void showPopup(RecorderAdapter<T>.ViewHolder holder) {
        PopupMenu popupMenu = new PopupMenu(context, holder.moreBtn);
        // Captured when the menu opens and used only to choose the pin title. The click handler
        // reads the row again by its current position.
        DataModel dataModel = data.get(holder.getAdapterPosition());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // With no listener, no action runs and the click is reported as unhandled.
                if (listener == null) return false;
                switch (item.getItemId()) {
                    // Pin breaks to the final return false, while rename, delete and share return
                    // true.
                    case R.id.action_pin:
                        listener.onPin(data.get(holder.getAdapterPosition()));
                        break;
                    case R.id.action_rename:
                        // The one-argument rename leaves choosing the new name to the listener,
                        // unlike the dialog's save button.
                        listener.onRename(data.get(holder.getAdapterPosition()));
                        return true;
                    case R.id.action_delete:
                        listener.onDelete(data.get(holder.getAdapterPosition()));
                        return true;
                    case R.id.action_share:
                        listener.onShare(data.get(holder.getAdapterPosition()));
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        popupMenu.inflate(R.menu.adapter_item_menu);

        if (dataModel.isPinned())
            popupMenu.getMenu().findItem(R.id.action_pin)
                    .setTitle(R.string.unpin);
        popupMenu.setGravity(Gravity.END);
        // Force the popup to show menu icons via the hidden helper
        try {
            // Searches PopupMenu's declared fields for mPopup and calls setForceShowIcon(true) on
            // the object it holds. If the field or method is absent, the exception is printed and
            // the menu shows without icons.
            final Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (final Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    final Object menuPopupHelper = field.get(popupMenu);
                    final Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    final Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        popupMenu.show();
    }


    @Override
    public int getItemCount() {
        // A null list gives zero rows rather than an exception.
        return data == null ? 0 : data.size();
    }

    private void showRenameDialog(ViewHolder holder) {

    }

    /**
     * Row action callbacks, called by row views, popup items, NewItemDialog and the selection
     * toolbar. The toolbar calls onDelete once per chosen row.
     */
    public interface InteractionListener {
        void onDelete(DataModel model);

        void onPin(DataModel model);

        void onClick(DataModel model);

        void onRename(DataModel model, String newName);

        void onRename(DataModel model);

        void onShare(DataModel model);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTv;
        private TextView durationTv;
        private TextView sizeTv;
        private AppCompatImageView videoIv;
        private AppCompatImageView pinIv;
        private Button moreBtn;
        private Button shareBtn;

        private ViewGroup layoutBkgrnd;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.video_name);
            durationTv = itemView.findViewById(R.id.video_duration);
            sizeTv = itemView.findViewById(R.id.video_size);
            videoIv = itemView.findViewById(R.id.video_img);
            pinIv = itemView.findViewById(R.id.adapter_item_pin_iv);
            moreBtn = itemView.findViewById(R.id.adapter_item_ic_more);
            shareBtn = itemView.findViewById(R.id.adapter_item_ic_share);
            layoutBkgrnd = itemView.findViewById(R.id.layout_bkgrnd);
        }


    }
}
