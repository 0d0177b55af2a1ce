/*
 * Asks the user to accept terms before continuing. The text ends in a blue link that opens
 * HelpActivity, and the agree and disagree buttons close the dialog and report the choice through
 * onDialogCallback. Touching outside does not close it, and its size depends on the orientation at
 * construction.
 */
package com.drasano.idepstech.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.HelpActivity;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;

public class PermissionDialog extends AbsDialog {
    private onDialogCallback callback;

    public PermissionDialog(@NonNull Context mContext, onDialogCallback callback) {
        super(mContext, R.layout.view_dialog_permission);
        this.callback = callback;
        setCanceledOnTouchOutside(false);
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Landscape takes half of GlobalState.screenWidth at full height; portrait takes three
            // fifths at content height, so a 1080 px screen gives 648 px.
            setSize(GlobalState.screenWidth / 2, WindowManager.LayoutParams.MATCH_PARENT);
            DDLog.i("setsize2");
        }else{
            setSize(GlobalState.screenWidth * 3 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
        }

    }

    @Override
    protected void initView(Context context) {
        TextView tipTv = findViewById(R.id.tv_tips4);
        // Without LinkMovementMethod, the ClickableSpan below would not receive taps.
        tipTv.setMovementMethod(LinkMovementMethod.getInstance());
        String tip4 = getContext().getResources().getString(R.string.user_agreement_tips4);
        final String tip5 = getContext().getResources().getString(R.string.user_agreement_tips5);
        // The link covers exactly tip5 at the end of the combined text: if tip4 has 20 characters
        // and tip5 has 8, both spans run from 20 to 28.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tip4 + tip5);
        int dodgerBlueColor = getContext().getResources().getColor(R.color.DODGERBLUE);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent helpIntent = new Intent(getContext(), HelpActivity.class);
                // HelpActivity receives type 1 as an extra.
                helpIntent.putExtra("type", 1);
                getContext().startActivity(helpIntent);
            }
        }, spannableStringBuilder.length() - tip5.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(dodgerBlueColor), spannableStringBuilder.length() - tip5.length(), spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipTv.setText(spannableStringBuilder);
        // Alpha 00 makes the pressed-link highlight fully transparent.
        tipTv.setHighlightColor(Color.parseColor("#00ffffff"));
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs; with a null callback the tap
                // only closes the dialog.
                dismiss();
                if(callback != null){
                    callback.onAgree();
                }
            }
        });

        findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(callback != null){
                    callback.onDisAgree();
                }
            }
        });
    }

    /**
     * One of these runs per button tap, after the dialog has been dismissed.
     */
    public interface onDialogCallback{
        void onAgree();
        void onDisAgree();
    }


}
