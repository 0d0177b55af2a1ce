/*
 * A full-screen dialog that closes itself. Each show runs AnimationUtil.fadeOut on the agree
 * image, and the dialog dismisses when that animation ends. Nothing is reported back to the
 * caller.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.utils.AnimationUtil;

import notchtools.geek.com.notchtools.NotchTools;

public class TermsAgreeDialog extends AbsDialog {
    private ImageView imgAgree;

    public TermsAgreeDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_terms_agree);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        NotchTools.getFullScreenTools().fullScreenUseStatus(this);
    }

    @Override
    protected void initView(Context context) {
        imgAgree = findViewById(R.id.img_agree);
    }

    @Override
    public void show() {
        super.show();
        AnimationUtil.fadeOut(imgAgree, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closes the dialog once the animation has finished; the start and repeat events
                // are ignored.
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
