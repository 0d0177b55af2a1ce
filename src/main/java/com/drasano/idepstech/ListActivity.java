/*
 * Shows the picture or video files held by FileManager in a five-column grid, opens a tapped file
 * in a viewer, and offers a selection mode for deleting several files at once. The activity and
 * its inner adapter share the list field: the adapter reads it for its count and its cells, while
 * tap handling and deletion change it and tell the adapter the exact positions affected.
 * isSelectMode decides whether a tap toggles a file's selection or opens the viewer, and the
 * bottom bar slides in or out to match. When a viewer returns, the list size recorded before it
 * opened is compared with FileManager's current count, and the screen is rebuilt if they differ.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/*
 * 图库页
 * */
public class ListActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout layoutBottom;
    private Button btnSelect;
    private ImageView imgNone;
    private int mediaType;//1-videos 2-pictures
    private boolean isSelectMode = false;
    private RecyclerView recyclerView;
    private BaseAdapter adapter;
    private ArrayList<BaseFile> list;
    /**
     * Passed to startActivityForResult, but onActivityResult does not check it and runs its size
     * comparison for every result.
     */
    private final int REQUEST_CODE_TO_DETAIL = 102;
    /**
     * Size of list recorded just before a viewer opens, so onActivityResult can detect files
     * removed there; it stays 0 until the first item is opened.
     */
    private int fileListLength = 0;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_list_base);
        // A missing extra defaults to pictures, and any value other than TYPE_PICTURE takes the
        // video branch below.
        mediaType = getIntent().getIntExtra("MediaGalleryToList", BaseFile.TYPE_PICTURE);
        if (mediaType == BaseFile.TYPE_PICTURE) {
            list = FileManager.getInstance().getPictureList();
        } else {
            list = FileManager.getInstance().getVideoList();
        }
        for (int i = 0; i < list.size(); i++) {
            DDLog.i("file:" + list.get(i).getFilePath());
        }
        initView();
    }


    private void initView() {
        imgNone = findViewById(R.id.img_none);
        // The placeholder is only ever made visible in this class; nothing here hides it again
        // once shown.
        if (list.size() == 0) {
            setEmptyUi();
        }
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(mediaType == BaseFile.TYPE_VIDEO ? getString(R.string.txt_video_gallery) :
                getString(R.string.txt_picture_gallery));
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_media_info).setOnClickListener(this);
        btnSelect = findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);
        layoutBottom = findViewById(R.id.layout_bottom);
        // Five columns per row; the adapter itself has no notion of rows.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new BaseAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClicked(BaseFile file) {
                // The file comes from the tag set in onBindViewHolder, and a file no longer in
                // list is ignored so that a stale tap cannot pick an invalid index.
                if (!list.contains(file)) {
                    return;
                }
                int index = list.indexOf(file);
                // In select mode a tap only flips the flag and redraws that one cell; the viewer
                // is not opened.
                if (isSelectMode) {
                    list.get(index).setSelect(!list.get(index).isSelect());
                    adapter.notifyItemChanged(index);
                } else {
                    //查看文件详情
                    try {
                        // Captured before leaving so the returned result can be compared with
                        // FileManager's list size.
                        fileListLength = list.size();
                        if (mediaType == BaseFile.TYPE_VIDEO) {//视频
                            Intent intent = new Intent(ListActivity.this, VideoPlayerActivity.class);
                            // Videos hand the BaseFile itself to the player, while pictures below
                            // send only its index in list.
                            intent.putExtra("file", file);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        } else {//图片
                            Intent intent = new Intent(ListActivity.this, PhotoViewerLandscapeActivity.class);
                            intent.putExtra("position", index);
                            startActivityForResult(intent, REQUEST_CODE_TO_DETAIL);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The && parts bind tighter than ||, so each size check applies only to its own media
        // type; for example 12 pictures recorded, 11 after a deletion in the viewer, sizes differ
        // and recreate() reloads list from FileManager.
        if (mediaType == BaseFile.TYPE_VIDEO && fileListLength != FileManager.getInstance().getVideoList().size() ||
                mediaType == BaseFile.TYPE_PICTURE && fileListLength != FileManager.getInstance().getPictureList().size()) {//图片或视频删除
            recreate();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_select:
                // Select mode cannot be entered while the list is empty.
                if (list != null && list.size() > 0) {
                    isSelectMode = !isSelectMode;
                    setSelectUi();
                }
                break;
            case R.id.btn_media_info:
                // The delete button does nothing outside select mode or when no file is selected.
                if (isSelectMode) {
                    if (hasFileSelected()) {
                        CommonDialog dialog = new CommonDialog(ListActivity.this,
                                getResources().getString(R.string.txt_tips),
                                getResources().getString(R.string.txt_sure_to_delete),
                                getResources().getString(R.string.txt_cancel),
                                getResources().getString(R.string.txt_sure));
                        dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                            @Override
                            public void onLeftButtonClicked() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onRightButtonClicked() {
                                // Deletion runs before the dialog closes; Cancel only closes the
                                // dialog and keeps the selection.
                                deleteFiles();
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                }
                break;
        }
    }


    private void deleteFiles() {
        // An explicit iterator allows removal while traversing without a
        // ConcurrentModificationException.
        Iterator<BaseFile> iterator = list.iterator();

        while (iterator.hasNext()) {
            BaseFile file = iterator.next();
            if (file.isSelect()) {
                // A file whose deletion fails stays in list with its flag set until setSelectUi
                // clears it below.
                if (FileManager.getInstance().deleteFile(file)) {
                    DDLog.w("删除:" + file.getFilePath());
                    // The index is taken before removal so it matches the adapter's current
                    // positions; with [a,b,c,d] and b,d selected, b is notified at 1, then d has
                    // shifted to 2 and is notified at 2.
                    int pos = list.indexOf(file);
                    iterator.remove();
                    adapter.notifyItemRemoved(pos);
                }
            }
        }
        if (list.size() == 0) {
            setEmptyUi();
        }
        // Leaving select mode hides the bottom bar and clears any flags left on files that failed
        // to delete.
        if (isSelectMode) {
            isSelectMode = false;
            setSelectUi();
        }
    }

    private boolean hasFileSelected() {
        // A null list counts as nothing selected.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isSelect()) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean deleteFile(int pos) {
        if (!FileManager.getInstance().deleteFile(list.get(pos))) {
            return false;
        }
        list.remove(pos);
        adapter.notifyItemRemoved(pos);
        if (list.size() == 0) {
            setEmptyUi();
        }
        return true;
    }

    private void setSelectUi() {
        if (!isSelectMode) {
            AnimationUtil.transOutBottom(layoutBottom, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The bar is hidden only after the slide-out ends, so the animation stays
                    // visible.
                    layoutBottom.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Every selection flag is cleared on leaving select mode, and a full redraw is
            // requested only when at least one flag actually changed.
            boolean refresh = false;
            for (BaseFile file : list) {
                if (file.isSelect()) {
                    refresh = true;
                    file.setSelect(false);
                }
            }
            if (refresh) {
                adapter.notifyDataSetChanged();
            }
        } else {
            AnimationUtil.transInBottom(layoutBottom);
        }

        // In select mode the same button reads Cancel and leaves select mode when tapped.
        btnSelect.setText(getString(isSelectMode ? R.string.txt_cancel : R.string.txt_select));
    }

    private void setEmptyUi() {
        imgNone.setVisibility(View.VISIBLE);
        // The placeholder image follows the media type, with anything other than pictures using
        // the video image.
        imgNone.setImageResource(mediaType == BaseFile.TYPE_PICTURE ? R.mipmap.img_bg_empty_picture : R.mipmap.img_bg_empty_video);

    }

    /**
     * Delivers the tapped BaseFile from the adapter back to the activity.
     */
    private interface OnItemClickListener {
        void onItemClicked(BaseFile file);
    }


    /**
     * Caches the cell's child views so binding does not repeat findViewById.
     */
    protected class BaseViewHolder extends RecyclerView.ViewHolder {
        TextView tvInfo;
        ImageView imgThumbnail, imgSelect;
        RelativeLayout layoutMain;

        public BaseViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.tv_info);
            imgThumbnail = itemView.findViewById(R.id.img_thumbnail);
            imgSelect = itemView.findViewById(R.id.img_select);
            layoutMain = itemView.findViewById(R.id.layout_main);
        }
    }


    /**
     * Reads the outer list and mediaType directly, and serves as the click listener for every
     * cell, mapping each click to its file through the view tag.
     */
    protected class BaseAdapter extends RecyclerView.Adapter<BaseViewHolder> implements View.OnClickListener {
        private OnItemClickListener listener;

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // mediaType is set once in onCreate, so every cell uses the same layout.
            View itemView = LayoutInflater.from(ListActivity.this).inflate(
                    mediaType == BaseFile.TYPE_VIDEO ? R.layout.view_item_video_land : R.layout.view_item_picture_land,
                    parent, false);
            return new BaseViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            BaseFile file = list.get(position);
            if (mediaType == BaseFile.TYPE_VIDEO) {
                if (file.getDurationFormatStr() != null) {
                    holder.tvInfo.setText(file.getDurationFormatStr());
                }
                // Videos show a thumbnail only when its file exists on disk. A reused cell drops
                // the previous video's thumbnail first.
                Glide.clear(holder.imgThumbnail);
                // Without a thumbnail path or file, the cell is left empty after the clear above.
                if (file.getThumbPath() != null) {
                    File thumb = new File(file.getThumbPath());
                    if (thumb.exists()) {
                        Glide.with(ListActivity.this)
                                .load(file.getThumbPath())
                                .thumbnail(0.2f)
                                .into(holder.imgThumbnail);
                    }
                }
            } else {
                if (file.getCreateTimeFormatStr() != null) {
                    holder.tvInfo.setText(file.getCreateTimeFormatStr());
                }
                // thumbnail(0.01f) first shows a copy at 1% of the requested size while the full
                // image loads.
                Glide.with(ListActivity.this)
                        .load(file.getFilePath())
                        .thumbnail(0.01f)
                        .into(holder.imgThumbnail);
            }
            // INVISIBLE keeps the mark's space, so selected and unselected cells keep the same
            // layout.
            holder.imgSelect.setVisibility(file.isSelect() ? View.VISIBLE : View.INVISIBLE);
            holder.imgThumbnail.setAlpha(file.isSelect() ? 0.5f : 1f);
            // The tag carries the bound file, so the shared listener knows which item was tapped.
            holder.layoutMain.setOnClickListener(this);
            holder.layoutMain.setTag(file);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onClick(View v) {
            // Only clicks on the cell's main layout are forwarded.
            if (v.getId() == R.id.layout_main) {
                if (listener != null) {
                    listener.onItemClicked((BaseFile) v.getTag());
                }
            }
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
