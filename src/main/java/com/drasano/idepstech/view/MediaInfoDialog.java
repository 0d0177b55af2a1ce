/*
 * Presents a bottom sheet with one media file's details. Every file gets its name, date, relative
 * path and size. Videos add resolution, duration and bit rate, and pictures add a resolution
 * decoded from the file. All fields are filled in the constructor from the BaseFile after super
 * has set the layout; initView only wires the cancel button. The width is fixed from the
 * orientation at construction.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ipotensic.baselib.config.GlobalState;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;

import notchtools.geek.com.notchtools.NotchTools;

public class MediaInfoDialog extends AbsDialog {
    public MediaInfoDialog(@NonNull Context mContext, BaseFile mediaItem) {
        super(mContext, R.layout.view_dialog_media_info, R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape uses three fifths of GlobalState.screenWidth, so a 2400 px screen gives
            // 1440 px; portrait spans the full width.
            setSize(GlobalState.screenWidth * 3 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
        }else{
            setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Anchors the sheet to the bottom of the screen.
        getWindow().setGravity(Gravity.BOTTOM);
        int mediaType = mediaItem.getMediaType();
        ((TextView)findViewById(R.id.tv_name)).setText(mediaItem.getFileName());

        ((TextView)findViewById(R.id.tv_date)).setText(mediaItem.getCreateTimeFormatStr());
        ((TextView)findViewById(R.id.tv_path)).setText(mediaItem.getRelativePath() != null ? mediaItem.getRelativePath() : "");
        ((TextView)findViewById(R.id.tv_size)).setText(mediaItem.getSizeFormatStr());

        TextView tvResolution = findViewById(R.id.tv_resolution);
        TextView tvInfo = findViewById(R.id.tv_info);
        // For videos, resolution and bit rate come from stored metadata, and the bit rate gets a
        // kbps suffix, so 8000 becomes "8000kbps". Types other than video and picture show only
        // the common fields above.
        if(mediaType == BaseFile.TYPE_VIDEO){
            tvInfo.setText(mContext.getResources().getString(R.string.txt_video_info));
            tvResolution.setText(mediaItem.getWidth() + "x" + mediaItem.getHeight());
            TextView tvDuration = findViewById(R.id.tv_duration);
            TextView tvBitRate = findViewById(R.id.tv_bitrate);
            tvDuration.setText(mediaItem.getDurationFormatStr());
            tvBitRate.setText(mediaItem.getBitRate()+"kbps");
        }else if(mediaType == BaseFile.TYPE_PICTURE){
            tvInfo.setText(mContext.getResources().getString(R.string.txt_photo_info));
            // Decodes the whole file only to read its width and height.
            Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.getFilePath());
            // A missing or unreadable file keeps the layout's default resolution.
            if (bitmap != null) {
                tvResolution.setText(bitmap.getWidth()+"x"+bitmap.getHeight());
            }
            LinearLayout layoutDuration = findViewById(R.id.layout_duration);
            LinearLayout layoutBitrate = findViewById(R.id.layout_bit_rate);
            // Duration and bit rate rows do not apply to pictures, so they are hidden.
            layoutDuration.setVisibility(View.GONE);
            layoutBitrate.setVisibility(View.GONE);
        }


    }

    @Override
    protected void initView(Context context) {
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }




}
