/*
 * Requests a password reset by e-mail. The next button trims the entered address and checks it
 * with isEmail. forgetPassword then posts it as JSON through RequestClient.forgetPassword while a
 * loading dialog is shown. Result 1 shows a message naming the address and closes the screen;
 * result 0 and a request failure both report that the account does not exist.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.ForgetPasswordData;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.ResultListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText editForgetPassword;
    private Button btnNext;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setStateBarShow(true);

        editForgetPassword = findViewById(R.id.edt_forget_password);
        // The focus and text listeners have empty bodies, so typing has no effect until next is
        // pressed.
        editForgetPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        editForgetPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        findViewById(R.id.img_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public boolean isEmail(String email) {
        if (null == email || "".equals(email)) {
            return false;
        }
        Pattern pattern = Pattern
                .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*"); //复杂匹配
        Matcher matcher = pattern.matcher(email);
        // matches() requires the entire string to fit the pattern, not just a substring.
        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                // Trimmed first, so surrounding spaces neither fail the check nor reach the
                // server.
                String email = editForgetPassword.getText().toString().trim();
                if (!isEmail(email)) {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_email_format_error));
                    return;
                }
                forgetPassword(email);
                break;
            }
            default:
                break;
        }
    }

    public void forgetPassword(final String email) {
        showLoadingDialog();
        // email is final because the callback formats it into the success message.
        RequestClient.forgetPassword(new ForgetPasswordData(email).getJsonString(), new ResultListener(this) {
            @Override
            public void onResponseInMainThread(int callBackTag, int resultCode) {
                dismissLoadingDialog();
                // Codes other than 0 and 1 only dismiss the dialog and keep the screen open.
                switch (resultCode) {
                    case 0: {
                        MyToast.showWarn(ForgetPasswordActivity.this, getResources().getString(R.string.txt_account_not_exist));
                        break;
                    }
                    case 1: {
                        String sentMessageFormat = getResources().getString(R.string.txt_new_password_sent_to_email);
                        // Formats the address into the sent-message resource string.
                        String sentMessage = String.format(sentMessageFormat, email);
                        MyToast.showWarn(ForgetPasswordActivity.this, sentMessage);
                        finish();
                        break;
                    }
                }
            }

            @Override
            public void onFailed(int callBackTag, Exception e) {
                dismissLoadingDialog();
                MyToast.showWarn(ForgetPasswordActivity.this, getResources().getString(R.string.txt_account_not_exist));
                DDLog.e("重置密码失败:" + e.getMessage());
            }
        });
    }
}
