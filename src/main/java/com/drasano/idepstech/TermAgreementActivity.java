/*
 * Shows the terms text and, when the caller asks for it, collects the user's agreement. When the
 * "needAgree" extra is true, the agree and disagree buttons are live. Agreeing shows
 * TermsAgreeDialog and, once that dialog is dismissed, returns RESULT_OK with "isAgree" set to
 * true. Disagreeing only shows a tip and keeps the screen open. The return arrow finishes without
 * setting a result, so the caller gets Android's default RESULT_CANCELED.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.TermsAgreeDialog;

public class TermAgreementActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_term_agreement);

        setStateBarShow(true);

        Button btnAgree=findViewById(R.id.btn_agree);
        Button btnDisagree=findViewById(R.id.btn_disagree);


        // The extra defaults to false, so a plain launch only displays the terms and hides both
        // buttons.
        boolean isNeedAgree=getIntent().getBooleanExtra("needAgree",false);
        if (isNeedAgree) {
            btnAgree.setOnClickListener(this);
            btnDisagree.setOnClickListener(this);
        }else{
            btnAgree.setVisibility(View.GONE);
            btnDisagree.setVisibility(View.GONE);
        }

        findViewById(R.id.img_return).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_agree:
                final TermsAgreeDialog dialog = new TermsAgreeDialog(this);
                dialog.show();
                // Any dismissal of the dialog counts as agreement here, because the listener sets
                // the result and finishes regardless of how the dialog closed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.putExtra("isAgree", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });

                break;
            case R.id.btn_disagree:
                // Disagreeing sets no result and does not finish, so the user stays on this screen
                // until they agree or press return.
                new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_tip_you_not_agreement)).show();
                break;

                case R.id.img_return:
                    finish();
                    break;
        }

    }
}
