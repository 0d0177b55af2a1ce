/*
 * Shows a set of media files as a full-screen swipeable gallery, one PhotoView per item, with a
 * page counter, a date title and a button that opens a MediaInfoDialog for the current item. The
 * constructor stores the items and start position, then calls initData, which builds every page up
 * front using the views that initView looked up. Images load lazily: only the selected page and
 * its immediate neighbours are loaded, at start and on each page change, and curPosition tracks
 * the selected page for the info button. Tapping an image toggles a dark fullscreen look, and
 * dismissing the dialog releases every PhotoView and clears Glide's memory cache.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.R;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;
import com.drasano.idepstech.view.photoview.OnViewTapListener;
import com.drasano.idepstech.view.photoview.PhotoView;
import com.drasano.idepstech.view.photoview.ShowImagesViewPager;

import java.util.ArrayList;
import java.util.List;

import notchtools.geek.com.notchtools.NotchTools;

public class ImagesDetailDialog extends AbsDialog implements View.OnClickListener {

    private RelativeLayout layoutTop;
    private FrameLayout layoutMain;
    private ShowImagesViewPager mViewPager;
    private TextView mIndexText, tvTitle;

    private ShowImagesAdapter mAdapter;
    /**
     * Page titles, one per item and parallel to mViews, holding each page index as text ("0", "1",
     * ...).
     */
    private List<String> mTitles = new ArrayList<>();
    /**
     * One PhotoView per item, in the same order as items; the adapter holds this same list, so
     * clearing it empties the pager.
     */
    private List<PhotoView> mViews = new ArrayList<>();

    private Context mContext;
    private ArrayList<BaseFile> items;
    /**
     * True while the tap-toggled dark view is on and the top bar is hidden.
     */
    private boolean isFullscreen = false;
    private OnImageDetailDialogListener listener;
    /**
     * Index into items of the page on screen; the info button reads the item at this index.
     */
    private int curPosition = 0;
    private ImageButton btnMediaInfo;

    public ImagesDetailDialog(@NonNull Context mContext, ArrayList<BaseFile> items, int initSelection, OnImageDetailDialogListener listener) {
        super(mContext, R.layout.view_dialog_image_detail, R.style.ImageDetailDialog);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        this.mContext = mContext;
        this.items = items;
        // initSelection must be a valid index into items, because initData reads items at it
        // directly.
        this.curPosition = initSelection;
        this.listener = listener;
        // initData needs mViewPager, mIndexText and tvTitle, which initView assigns, so it can
        // only run after those views have been found.
        initData();
    }

    @Override
    protected void initView(Context context) {
        layoutTop = findViewById(R.id.layout_top);
        layoutMain = findViewById(R.id.layout_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        btnMediaInfo = findViewById(R.id.btn_media_info);
        btnMediaInfo.setOnClickListener(this);
        mViewPager = findViewById(R.id.vp_images);
        mIndexText = findViewById(R.id.tv_image_index);
        tvTitle = findViewById(R.id.tv_title);
        configScreen();
    }

    /**
     * In portrait, pads the top bar down by the status bar height so its buttons sit below the
     * status bar; landscape leaves the padding unchanged.
     */
    private void configScreen() {
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int top = NotchTools.getFullScreenTools().getStatusHeight(getWindow());
            layoutTop.setPadding(0, top, 0, 0);
        }
    }

    public void setMediaInfoButtonVisible(int visibility) {
        // btnMediaInfo is assigned in initView, so a call made before the views are set up is
        // ignored instead of throwing.
        if (this.btnMediaInfo != null) {
            btnMediaInfo.setVisibility(visibility);
        }
    }

    private void initData() {
        for (int i = 0; i < items.size(); i++) {
            PhotoView photoView = new PhotoView(mContext);
            photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photoView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    DDLog.i("onViewTap");
                    changeUi();
                }
            });
            mViews.add(photoView);
            mTitles.add("" + i);
        }
        // The adapter gets the same list objects, not copies, so later changes to mViews show up
        // in getCount.
        mAdapter = new ShowImagesAdapter(mViews, mTitles);
        mViewPager.setAdapter(mAdapter);

        mIndexText.setText("1/" + items.size());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Loads the selected page and its neighbours so a swipe either way finds its image
                // ready. With 5 items, page 0 loads 0 and 1, page 4 loads 4 and 3, and page 2
                // loads 2, 3 and 1. With one item, position 0 is also the last index; the first
                // branch runs and loadImage(1) stops at its bounds check.
                if (position == 0) {
                    loadImage(0);
                    loadImage(1);
                } else if (position == items.size() - 1) {
                    loadImage(position);
                    loadImage(position - 1);
                } else {
                    loadImage(position);
                    loadImage(position + 1);
                    loadImage(position - 1);
                }
                mIndexText.setText(position + 1 + "/" + items.size());
                DDLog.i("title1:"+items.get(curPosition).getCreateTimeFormatStr());
                tvTitle.setText(items.get(position).getCreateTimeFormatStr());
                // Stored after the title is set, so the info button then targets this page.
                curPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The neighbour loading from onPageSelected is repeated below for the start page, and the
        // title is set from it, so the first page shows without depending on a page-change
        // callback.
        mViewPager.setCurrentItem(curPosition);

        if (curPosition == 0) {
            loadImage(0);
            loadImage(1);
        } else if (curPosition == items.size() - 1) {
            loadImage(curPosition);
            loadImage(curPosition - 1);
        } else {
            loadImage(curPosition);
            loadImage(curPosition + 1);
            loadImage(curPosition - 1);
        }
        tvTitle.setText(items.get(curPosition).getCreateTimeFormatStr());
    }

    /**
     * Starts a Glide load of the item's file into its PhotoView. Pages that already report a
     * loaded image are skipped, so repeated calls for the same neighbour do no work.
     */
    public void loadImage(int position) {
        // neighbouring pages may not exist (e.g. only one image)
        if (position < 0 || position >= mViews.size()) {
            return;
        }
        PhotoView photoView = mViews.get(position);
        if (photoView.isImageLoaded()) {
            return;
        }
        DDLog.i("load start");
        // Both the memory and disk caches are bypassed, so each load decodes from the file; a
        // failed load shows the default picture instead.
        Glide.with(mContext)
                .load(items.get(position).getFilePath())
                .error(R.mipmap.img_picture_default)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(photoView);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, the pager rebuilds every page from the
     * current lists.
     */
    public void notifyDataChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public void setCurPosition(int position) {
        // The field is set before the pager moves; onPageSelected sets it again if the page
        // actually changes.
        this.curPosition = position;
        mViewPager.setCurrentItem(position);
    }

    private void changeUi() {
        // Entering fullscreen turns the background black and the counter white and slides the top
        // bar out; leaving restores white and black and slides the bar back in.
        isFullscreen = !isFullscreen;
        layoutMain.setBackgroundResource(isFullscreen ? R.color.color_full_black : R.color.color_full_white);
        mIndexText.setTextColor(getContext().getResources().getColor(isFullscreen ? R.color.color_full_white : R.color.color_full_black));
        if (!isFullscreen) {
            AnimationUtil.transInTop(layoutTop);
        } else {
            AnimationUtil.transOutTop(layoutTop);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_return) {
            dismiss();
        } else if (id == R.id.btn_media_info) {
            // Shows the details of whichever item curPosition points to.
            new MediaInfoDialog(getContext(), items.get(curPosition)).show();
        }
    }

    /**
     * Serves the pre-built PhotoViews by index: instantiateItem adds the view at that position to
     * the pager and returns it as the page key, and destroyItem removes it again.
     */
    public class ShowImagesAdapter extends PagerAdapter {

        private List<PhotoView> views;
        private List<String> titles;

        public ShowImagesAdapter(List<PhotoView> views, List<String> title) {
            this.views = views;
            this.titles = title;

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the view up by position, so the list must still hold that view when the pager
            // destroys the page.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles == null ? "" : titles.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reports every page as gone on notifyDataSetChanged, so the pager drops and re-adds
            // all pages instead of keeping stale ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The view itself is the page key that instantiateItem returned.
            return view == o;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Runs on every dismiss, so a dismissed dialog has no pages left.
        destroy();
    }

    /**
     * The pager is notified before the list is cleared, because its destroyItem looks pages up in
     * that list, and again after it, so the pager expects the zero pages the adapter now reports.
     * Images will not come back if the dialog is shown again.
     */
    private void destroy() {
        for (View view : mViews) {
            if (view instanceof PhotoView) {
                ((PhotoView) view).destroy();
            }
        }
        mAdapter.notifyDataSetChanged();
        mViews.clear();
        mAdapter.notifyDataSetChanged();
        // Clears Glide's shared memory cache, which holds more than this dialog's images.
        Glide.get(getContext()).clearMemory();
    }

    public interface OnImageDetailDialogListener {
        void onItemDeleted(int position);
    }

}
