/*
 * Shows the stored pictures as swipeable, zoomable pages in a looping pager, with a top bar for
 * delete, info, share and return, and an index label kept in step with the page. Each page is a
 * PhotoView from the adapter, filled by Glide from the file path; page changes update curPosition,
 * which every button action then reads. A tap on any page toggles a full-screen mode that turns
 * the background black and slides the top bar away. Deleting closes this screen and, if pictures
 * remain, opens a new copy at a nearby position.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.ipotensic.baselib.share2.FileUtil;
import com.ipotensic.baselib.share2.Share2;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.LooperViewPager;
import com.drasano.idepstech.view.MediaInfoDialog;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片横屏查看界面
 * Landscape viewer over FileManager's picture list, opened at the index given by the "position"
 * extra (default 0).
 */
public class PhotoViewerLandscapeActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout layoutMain, layoutTop;
    private TextView tvIndex, tvTitle;
    private LooperViewPager mCycleViewPager;
    private CyclePagerAdapter cycleAdapter;
    /**
     * Index into localFiles of the page on screen; the index label, the title and every button
     * action read it.
     */
    private int curPosition;
    /**
     * Filled in onCreate from FileManager's picture list; the adapter's page count and every
     * lookup by position use it.
     */
    private List<BaseFile> localFiles = new ArrayList<>();
    /**
     * True while the black full-screen look is shown; changeBg flips it on each tap.
     */
    private boolean isFullscreen = false;
    /**
     * Request code passed to the share chooser, matched in onActivityResult.
     */
    private final int REQUEST_CODE_SHARE = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set, so the viewer uses the whole screen.
        setStateBarShow(false);
        setContentView(R.layout.activity_photo_viewer);
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        tvIndex = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        findViewById(R.id.btn_media_info).setOnClickListener(this);
        findViewById(R.id.btn_return).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_media_info).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
        isFullscreen = false;
        curPosition = getIntent().getIntExtra("position", 0);
        // Must be set before the adapter is attached, because getCount and instantiateItem read
        // this list.
        localFiles = FileManager.getInstance().getPictureList();
        mCycleViewPager = findViewById(R.id.loop_viewpager);
        cycleAdapter = new CyclePagerAdapter();
        mCycleViewPager.setAdapter(cycleAdapter);
        // Opens the pager at the index from the intent, as long as the adapter is already
        // attached.
        mCycleViewPager.setCurrentItem(curPosition);
        // Keeps curPosition equal to the shown page, so delete, info and share act on the picture
        // the user sees.
        mCycleViewPager.setOnPageChangeListener(new LooperViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curPosition = position;
                setIndex();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Fills the label for the first page, because no page-selected callback comes for the page
        // shown at start.
        setIndex();
    }

    /**
     * One shared listener given to every page, so a tap on any picture toggles full screen.
     */
    private OnViewTapListener viewTapListener = new OnViewTapListener() {
        @Override
        public void onViewTap(View view, float x, float y) {
            changeBg();
        }
    };

    /**
     * Flips the mode, then sets the colours from the new value: full screen gives a black
     * background with white index text and hides the top bar; leaving it gives white with black
     * text and slides the bar back in.
     */
    private void changeBg() {
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen ? R.color.color_full_black : R.color.color_full_white);
        tvIndex.setTextColor(getResources().getColor(isFullscreen ? R.color.color_full_white : R.color.color_full_black));
        if (!isFullscreen) {
            AnimationUtil.transInTop(layoutTop);
        } else {
            AnimationUtil.transOutTop(layoutTop);
        }
    }

    /**
     * Shows the 1-based index over the total, for example page 0 of 5 as "1/5", and the picture's
     * creation time as the title.
     */
    private void setIndex() {
        try {
            // On an empty list the label reads "1/0" and the get on the next line throws; the
            // catch leaves the title as it was.
            tvIndex.setText(((curPosition + 1) + "/" + localFiles.size()));
            tvTitle.setText(localFiles.get(curPosition).getCreateTimeFormatStr());
        } catch (Exception e) {
        }
    }

    /**
     * Builds pages on demand and reuses removed page views instead of creating new ones each time.
     */
    private class CyclePagerAdapter extends PagerAdapter {

        /**
         * How many pages the next calls to getItemPosition will report as changed; it is set to
         * the page count on each notifyDataSetChanged.
         */
        private int mChildCount;

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return localFiles.size();
        }

        /**
         * After notifyDataSetChanged, the first mChildCount calls return POSITION_NONE, so the
         * pager drops and rebuilds those pages and loads the current images; later calls use the
         * default answer.
         */
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        /**
         * Views removed by destroyItem wait here for reuse; every view in it is a PhotoView
         * created in instantiateItem.
         */
        private LinkedList<View> mViewCache = new LinkedList<View>();

        /**
         * Takes a cached view if there is one, otherwise makes a PhotoView, then fills it with the
         * picture at this position and adds it to the container.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (mViewCache.size() == 0) {
                view = new PhotoView(PhotoViewerLandscapeActivity.this);
            } else {
                view = mViewCache.removeFirst();
            }

            PhotoView photoView = (PhotoView) view;
            photoView.setOnViewTapListener(viewTapListener);
            // Builds a file URI from the stored path; Glide loads the image into the view in the
            // background.
            Uri uri = Uri.parse("file://" + localFiles.get(position).getFilePath());

            Glide.with(PhotoViewerLandscapeActivity.this).load(uri).into(photoView);
            container.addView(view);
            return view;
        }

        /**
         * Removes the page from the container and keeps its view in the cache for the next
         * instantiateItem.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                View view = (View) object;
                container.removeView(view);
                mViewCache.add(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Every action works on the picture at curPosition.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_delete:
                // Asks for confirmation first; the left button only closes the dialog and the
                // right button deletes.
                final CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_sure_to_delete), getResources().getString(R.string.txt_cancel), getResources().getString(R.string.txt_sure));
                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        // The picture is deleted only if FileManager's list still holds it;
                        // otherwise nothing happens.
                        if (FileManager.getInstance().getPictureList().contains(localFiles.get(curPosition))) {
                            FileManager.getInstance().deleteFile(localFiles.get(curPosition));
                            FileManager.getInstance().getPictureList().remove(localFiles.get(curPosition));
                            // Closes this screen, then opens a new one below at a new position, so
                            // the new screen reads the shorter list from the start.
                            finish();
                            if (FileManager.getInstance().getPictureList().size() != 0) {
                                // Steps back when curPosition is 2 or more, or was the last
                                // picture. For example, deleting at 3 reopens at 2, while
                                // deleting at 1 reopens at 1 unless it was the last.
                                if (curPosition - 1 > 0 || curPosition == FileManager.getInstance().getPictureList().size()) {
                                    curPosition--;
                                }
                                // The new screen reads this position from the "position" extra.
                                Intent intent = new Intent(PhotoViewerLandscapeActivity.this, PhotoViewerLandscapeActivity.class);
                                intent.putExtra("position", curPosition);
                                startActivity(intent);
                            }
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.btn_media_info:
                // Opens a dialog with details of the current picture.
                new MediaInfoDialog(this, localFiles.get(curPosition)).show();
                break;
            case R.id.btn_return:
                finish();
                break;
            case R.id.btn_share:
                DDLog.w("分享图片:" + localFiles.get(curPosition).getFilePath());
                // Builds a URI for the file that other apps can open; the share builder then sends
                // it as an image to the system share chooser.
                Uri uri = FileUtil.getFileUri(this, "*/*", new File(localFiles.get(curPosition).getFilePath()));
                DDLog.w("uri:" + uri);
                new Share2.Builder(this)
                        .setContentType("image/*")
                        .setIsSingle(true)
                        .setTitle("SHARE WITH FRIENDS")
                        .setOnActivityResult(REQUEST_CODE_SHARE)
                        .setShareFileUri(uri)
                        .build()
                        .shareBySystem();
                break;
        }
    }

    /**
     * Handles the return from the share chooser started with REQUEST_CODE_SHARE.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the screen came back in portrait after sharing, this forces landscape again.
        if (requestCode == REQUEST_CODE_SHARE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

}
