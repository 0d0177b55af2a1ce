/*
 * Plays one video file, received as the serializable "file" extra, in a BaseVideoView. The layout
 * switches between a portrait 4:3 box with an 80 dp top bar and full-screen landscape. onCreate
 * sizes the views and wires the receiver group, event handler and tap listener. onResume starts
 * playback once through initPlay, and onPause pauses or stops it. onConfigurationChanged updates
 * isLandscape, resizes the views and publishes the orientation to the receiver group. The
 * isLandscape flag also makes back and return rotate to portrait before they close the screen. The
 * top-bar buttons share the file, show its info, or delete it after confirmation.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ipotensic.baselib.share2.FileUtil;
import com.ipotensic.baselib.share2.Share2;
import com.ipotensic.baselib.utils.DDLog;
import com.kk.taurus.exoplayer.PUtil;
import com.kk.taurus.exoplayer.ReceiverGroupManager;
import com.kk.taurus.exoplayer.cover.ControllerCover;
import com.kk.taurus.playerbase.assist.OnVideoViewEventHandler;
import com.kk.taurus.playerbase.entity.DataSource;
import com.kk.taurus.playerbase.event.OnPlayerEventListener;
import com.kk.taurus.playerbase.receiver.ReceiverGroup;
import com.kk.taurus.playerbase.widget.BaseVideoView;
import com.drasano.idepstech.bean.BaseFile;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.MediaInfoDialog;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements OnPlayerEventListener, View.OnClickListener {

    private BaseVideoView mVideoView;
    private ConstraintLayout layoutTop;
    private ReceiverGroup mReceiverGroup;
    private BaseFile videoFile;

    /**
     * Set when the controller reports a user pause, so that onResume does not resume playback the
     * user stopped.
     */
    private boolean userPause;
    /**
     * Guards initPlay so the data source is set and started only on the first resume.
     */
    private boolean hasStart;
    /**
     * Tracks the current orientation; onCreate sets it first and onConfigurationChanged keeps it
     * current.
     */
    private boolean isLandscape;
    /**
     * Margin, in pixels, around the portrait video box; it is converted from 0 dp, so it is
     * currently 0.
     */
    private int margin;

    /**
     * Request code that lets onActivityResult recognise the return from the share chooser.
     */
    final private int REQUEST_CODE_SHARE=101;

    private OnVideoViewEventHandler onVideoViewEventHandler = new OnVideoViewEventHandler() {
        @Override
        public void onAssistHandle(BaseVideoView baseVideoView, int eventCode, Bundle bundle) {
            super.onAssistHandle(baseVideoView, eventCode, bundle);
            switch (eventCode) {
                // back request
                case -100:
                    if (isLandscape) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        finish();
                    }
                    break;
                // pause requested by the user
                case -66001:
                    userPause = true;
                    break;
                // toggle fullscreen
                case -104:
                    // This only requests the new orientation; the isLandscape field changes later,
                    // in onConfigurationChanged.
                    setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case -111:
                    mVideoView.stop();
                    break;
            }
        }

        @Override
        public void requestRetry(BaseVideoView baseVideoView, Bundle bundle) {
            // A retry is forwarded only while this activity is on top, so playback does not
            // restart in the background.
            if (PUtil.isTopActivity(VideoPlayerActivity.this)) {
                super.requestRetry(baseVideoView, bundle);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_video_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The rest of the activity reads videoFile without null checks, so callers must supply
        // this extra.
        videoFile = (BaseFile) getIntent().getSerializableExtra("file");

        layoutTop = findViewById(R.id.layout_main_top);

        mVideoView = findViewById(R.id.baseVideoView);
        margin = PUtil.dip2px(this, 0f);
        // The orientation is read before updateVideo so the first layout matches how the activity
        // was launched.
        isLandscape = isLandscape();

        updateVideo(isLandscape);

        mReceiverGroup = ReceiverGroupManager.get().getReceiverGroup(this);
        mReceiverGroup.getGroupValue().putBoolean("controller_top_enable", true);
        mVideoView.setReceiverGroup(mReceiverGroup);
        mVideoView.setEventHandler(onVideoViewEventHandler);
        mVideoView.setOnPlayerEventListener(this);

        // The cast assumes the shared receiver group registers a ControllerCover under this key.
        ControllerCover controllerCover = (ControllerCover) (mReceiverGroup.getReceiver("controller_cover"));
        controllerCover.setOnVideoViewTapListener(new ControllerCover.onVideoViewTapListener() {
            @Override
            public void onVideoViewTap(boolean isTopControllerVisible) {
                // in landscape the top bar follows the controller visibility
                if (isLandscape) {
                    layoutTop.setVisibility(isTopControllerVisible ? View.VISIBLE : View.GONE);
                }
                // state 6: playback complete
                if (mVideoView.getState() == 6) {
                    layoutTop.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.btn_return).setOnClickListener(this);
        TextView tvTitle = findViewById(R.id.tv_title);
        // Concatenating with an empty string makes the title a String even when the formatter
        // returns null.
        tvTitle.setText("" + videoFile.getCreateTimeFormatStr());
        findViewById(R.id.btn_video_info).setOnClickListener(this);
        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_media_info).setOnClickListener(this);

    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // starts playback only once
    private void initPlay() {
        if (!hasStart) {
            // The video is played from the file path; the "title" set on the data source is a
            // fixed placeholder, not the file name.
            DataSource data = new DataSource(videoFile.getFilePath());
            data.setTitle("title");
            mVideoView.setDataSource(data);
            mVideoView.start();
            hasStart = true;
        }
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        switch (eventCode) {
            // playback complete
            case -99016:
                layoutTop.setVisibility(View.VISIBLE);
                break;
        }
    }

    // resizes the video view and top bar for the given orientation
    private void updateVideo(boolean isLandscape) {

        // Both casts require the video view and the top bar to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        RelativeLayout.LayoutParams topLp = (RelativeLayout.LayoutParams) layoutTop.getLayoutParams();
        if (isLandscape) {
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.setMargins(0, 0, 0, 0);
            topLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topLp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            DDLog.e("setlayouttop");
        } else {
            lp.width = PUtil.getScreenW(this) - margin * 2;
            // Portrait keeps a 4:3 box; with a 1080-pixel-wide screen and margin 0, that gives
            // 1080 by 1080*3/4 = 810 pixels.
            lp.height = lp.width * 3 / 4;
            lp.setMargins(margin, margin, margin, margin);
            topLp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // In portrait the top bar has a fixed 80 dp height; in landscape it wraps its content
            // and overlays the full-screen video.
            topLp.height = PUtil.dip2px(this, 80);
        }
        mVideoView.setLayoutParams(lp);
        layoutTop.setLayoutParams(topLp);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only returns to portrait; a second press in portrait leaves the
        // screen.
        if (isLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return;
        }
        super.onBackPressed();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
            updateVideo(true);
        } else {
            isLandscape = false;
            updateVideo(false);
        }
        // Publishing the orientation lets receivers in the group, such as covers, adapt their own
        // layout.
        mReceiverGroup.getGroupValue().putBoolean("isLandscape", isLandscape);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // state 6: playback complete
        if (mVideoView.getState() == 6) {
            return;
        }
        // Pausing keeps the position for resume; a player that is not in a playback state is
        // stopped instead.
        if (mVideoView.isInPlaybackState())
            mVideoView.pause();
        else
            mVideoView.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // state 6: playback complete
        if (mVideoView.getState() == 6) {
            return;
        }

        // Playback resumes only if the user did not pause it; otherwise the player restarts from
        // position 0.
        if (mVideoView.isInPlaybackState()) {
            if (!userPause)
                mVideoView.resume();
        } else {
            mVideoView.rePlay(0);
        }
        // On the first resume, initPlay supplies the data source and starts playback; on later
        // resumes it does nothing.
        initPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player is stopped after the base onDestroy, when the activity is finishing.
        mVideoView.stopPlayback();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Despite its id, this button asks to delete the video, using the confirmation
            // dialog's cancel and confirm buttons.
            case R.id.btn_media_info:
                final CommonDialog dialog = new CommonDialog(this, getResources().getString(R.string.txt_tips),
                        getResources().getString(R.string.txt_sure_to_delete),
                        getResources().getString(R.string.txt_cancel),getResources().getString(R.string.txt_sure));

                dialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        //删除
                        for(int i=0;i<FileManager.getInstance().getVideoList().size();i++){
                            // Entries are matched by file path, so the shared list entry and
                            // videoFile need not be the same object.
                            if(FileManager.getInstance().getVideoList().get(i).getFilePath().equals(videoFile.getFilePath())){
                                FileManager.getInstance().deleteFile(videoFile);
                                FileManager.getInstance().getVideoList().remove(i);
                                finish();
                            }
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.btn_return:
                if (isLandscape) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    finish();
                }
                break;

            case R.id.btn_share:
                // The file is shared through the system chooser as a single video URI; the request
                // code routes the return to onActivityResult.
                new Share2.Builder(this)
                        .setContentType("video/*")
                        .setTitle("SHARE WITH FRIENDS")
                        .setIsSingle(true)
                        .setOnActivityResult(REQUEST_CODE_SHARE)
                        .setShareFileUri(FileUtil.getFileUri(this, "*/*", new File(videoFile.getFilePath())))
                        .build()
                        .shareBySystem();
                break;
            case R.id.btn_video_info:
                showVideoInfo();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // When the share returns while the activity is in portrait, the activity is forced to
        // landscape.
        if(requestCode==REQUEST_CODE_SHARE&&getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private void showVideoInfo(){
        // Shows the info dialog for the current file; playback is left as it is.
        new MediaInfoDialog(this,videoFile).show();
    }


}
