/*
 * Shows a dialog for one video with its thumbnail, an editable name and its duration. Each button
 * forwards its action to the RecorderAdapter.InteractionListener passed in. Delete, share and save
 * notify the listener and then dismiss the dialog. Pin and thumbnail taps notify it and leave the
 * dialog open.
 */
package com.dratalix.recorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.dratalix.recorder.R;
import com.dratalix.recorder.Utils;
import com.dratalix.recorder.ui.videos.VideoModel;

import java.io.File;

public class NewItemDialog extends Dialog {
    RecorderAdapter.InteractionListener listener;
    private VideoModel model;

    /**
     * Only this constructor stores model and listener and calls init. The other constructors build
     * a dialog with no content, whose model and listener stay null.
     */
    public NewItemDialog(@NonNull Context context, VideoModel model, RecorderAdapter.InteractionListener listener) {
        super(context);
        this.listener = listener;
        this.model = model;
        init();
    }

    public NewItemDialog(@NonNull Context context) {
        super(context);
    }

    public NewItemDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected NewItemDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void init() {

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.new_media_item_layout);
        // Width is 80% of the full display width, so 1080 px gives 864. The height wraps the
        // content.
        int width = (int) (Resources.getSystem().getDisplayMetrics().widthPixels * 0.80);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setLayout(width, height);
        AppCompatImageView videoIv;
        EditText nameTv;
        AppCompatButton deleteBtn;
        AppCompatButton shareBtn;
        AppCompatButton pinBtn;
        AppCompatButton saveBtn;
        TextView durationTv;

        videoIv = findViewById(R.id.video_img);
        nameTv = findViewById(R.id.video_name);
        deleteBtn = findViewById(R.id.adapter_item_ic_delete);
        shareBtn = findViewById(R.id.adapter_item_ic_share);
        pinBtn = findViewById(R.id.adapter_item_pin_iv);
        saveBtn = findViewById(R.id.video_save);
        durationTv = findViewById(R.id.video_duration);
        // Glide fills the image view asynchronously, so the dialog can appear before the thumbnail
        // does.
        Glide.with(getContext()).load(model.getThumbnailPath()).into(videoIv);
        nameTv.setText(model.getVideoName());
        durationTv.setText(Utils.getVideoDurationFormatted(getContext(), new File(model.getVideoPath())));
        deleteBtn.setOnClickListener(view -> {
            listener.onDelete(model);
            dismiss();
        });
        videoIv.setOnClickListener(view -> {
            listener.onClick(model);
        });
        shareBtn.setOnClickListener(view -> {
            listener.onShare(model);
            dismiss();
        });


        saveBtn.setOnClickListener(view -> {
            // Passes the edited text to the two-argument onRename. The model itself is not renamed
            // here, so saving an unchanged name still calls the listener.
            listener.onRename(model, nameTv.getText().toString());
            dismiss();
        });


        // Pinning leaves the dialog open, unlike delete, share and save.
        pinBtn.setOnClickListener(view -> {
            listener.onPin(model);
        });
    }
}
