/*
 * Collects an email and password, checks them as the user types, and sends a login request through
 * RequestClient. checkLoginBtnEnable runs once at startup and on every text change, showing each
 * field's error hint and enabling the button only when both fields are non-empty and pass
 * FormatUtil; the focus listeners repeat the hint logic when a field loses focus. When the request
 * answers, onResponseString parses the token, stores it in GlobalState and SPHelper, registers the
 * device for push through bindJPush and tries to cache the avatar. onResponseInMainThread
 * dismisses the loading dialog and either opens MainActivity or shows an error toast.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.Token;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.okhttp.JsonParser;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.JPushBindData;
import com.ipotensic.baselib.okhttp.data.LoginData;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.listeners.ResultListener;
import com.drasano.idepstech.utils.FileManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText editUsername, editPassword;
    private TextView tvForgetPassword, tvToRegister, tvUsernameErrorHint, tvPasswordErrorHint;
    private Button btnLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setStateBarShow(true);
        tvUsernameErrorHint = findViewById(R.id.tv_username_error_hint);
        tvPasswordErrorHint = findViewById(R.id.tv_password_error_hint);

        tvToRegister = findViewById(R.id.tv_to_register);
        tvToRegister.setOnClickListener(this);
        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        tvForgetPassword = findViewById(R.id.tv_forget_password);
        tvForgetPassword.setOnClickListener(this);
        editUsername = findViewById(R.id.edt_username);
        editUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Checked only on losing focus; an empty field counts as no error, so its hint is
                // hidden.
                if (!hasFocus) {
                    String username = editUsername.getText().toString();
                    if (!TextUtils.isEmpty(username) && !FormatUtil.isEmail(username)) {
                        tvUsernameErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvUsernameErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-evaluates both fields, so the button and hints follow the
                // current text.
                checkLoginBtnEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editPassword = findViewById(R.id.edt_password);
        editPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String password = editPassword.getText().toString();
                    // Same rule as the username: a hint only for non-empty text that fails the
                    // password check.
                    if (!TextUtils.isEmpty(password) && !FormatUtil.isTruePassword(password)) {
                        tvPasswordErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvPasswordErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkLoginBtnEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Sets the start state, a disabled gray button while both fields are empty.
        checkLoginBtnEnable();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The values are trimmed and checked again here, while the button state is
                // computed from the untrimmed text.
                String username = editUsername.getText().toString().trim();
                String password = editPassword.getText().toString().trim();
                if (FormatUtil.isEmail(username) && FormatUtil.isTruePassword(password)) {
                    login(username, password);
                } else {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_account_or_password_error));
                }
                break;
            case R.id.tv_forget_password:
                startActivity(new Intent(this, ForgetPasswordActivity.class));
                break;
            case R.id.tv_to_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    @Override
    public void viewBeClicked(float rawX, float rawY) {
        // Receives raw screen coordinates of a tap; clearing focus fires the focus listeners
        // above, so tapping outside a field refreshes its hint.
        if (isClickedOutSide(editUsername, rawX, rawY)) {
            editUsername.clearFocus();
        }
        if (isClickedOutSide(editPassword, rawX, rawY)) {
            editPassword.clearFocus();
        }
    }


    /**
     * Example: username "abc" is non-empty but not an email, so its hint shows and usernameResult
     * stays false, leaving the button disabled and gray whatever the password is.
     */
    private void checkLoginBtnEnable() {
        String username = editUsername.getText().toString();
        boolean usernameResult = false;
        if (!TextUtils.isEmpty(username) && !FormatUtil.isEmail(username)) {
            tvUsernameErrorHint.setVisibility(View.VISIBLE);
        } else {
            // An empty field reaches this branch too, but yields false, so empty fields hide the
            // hint yet still keep the button disabled.
            usernameResult = !TextUtils.isEmpty(username);
            tvUsernameErrorHint.setVisibility(View.INVISIBLE);
        }
        String password = editPassword.getText().toString();
        boolean passwordResult = false;
        if (!TextUtils.isEmpty(password) && !FormatUtil.isTruePassword(password)) {
            tvPasswordErrorHint.setVisibility(View.VISIBLE);
        } else {
            passwordResult = !TextUtils.isEmpty(password);
            tvPasswordErrorHint.setVisibility(View.INVISIBLE);
        }
        boolean enable = usernameResult && passwordResult;
        btnLogin.setEnabled(enable);
        btnLogin.setBackgroundResource(enable ?
                R.drawable.bg_corner_solid_gradual : R.drawable.bg_corner_solid_gray);
    }

    private void login(final String username, final String password) {
        // The loading dialog is dismissed in both onResponseInMainThread and onFailed.
        showLoadingDialog();
        String paramsJsonStr = new LoginData(username, password).getJsonString();
        RequestClient.login(paramsJsonStr, new ResultListener(this) {
            @Override
            public void onResponseInMainThread(int requestCode, int resultCode) {
                dismissLoadingDialog();
                // Only result codes 1 and 0 are handled; any other code just closes the dialog
                // with no message.
                switch (resultCode) {
                    case 1:
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                        break;
                    case 0:
                        MyToast.showWarn(LoginActivity.this,
                                LoginActivity.this.getResources().getString(R.string.txt_account_or_password_error));
                        break;
                }
            }

            @Override
            public void onFailed(int requestCode, Exception e) {
                dismissLoadingDialog();
                // Failures are only logged; the user sees no message beyond the dialog closing.
                DDLog.i("登录错误:" + e.getMessage());
            }

            @Override
            public void onResponseString(int requestCode, String responseBody) {
                super.onResponseString(requestCode, responseBody);
                // Only request code 1 is processed; its "data" field is parsed into the Token.
                if (requestCode == 1) {
                    String data = JsonParser.getStringValue(responseBody, "data");
                    Token token = JSONObject.parseObject(data, Token.class);
                    GlobalState.token = token;
                    // The token is stored before bindJPush, which takes its id and token string.
                    SPHelper.getInstance().setToken(token);
                    bindJPush(token.getId(), token.getToken());
                    if (token.getAvatar() != null) {//下载头像
                        try {
                            // get() blocks until a 250 by 250 bitmap is loaded or fails; any
                            // exception is caught and only logged, so a failed avatar download
                            // does not affect the login.
                            Bitmap bitmap = Glide.with(LoginActivity.this)
                                    .load(token.getAvatar())
                                    .asBitmap()
                                    .into(250, 250).get();
                            if (bitmap != null) {
                                FileManager.getInstance().saveHeaderBitmap(bitmap);
                            }
                        } catch (Exception e) {
                            DDLog.i("下载头像失败");
                        }
                    }
                }
            }
        });
    }

    private void bindJPush(int userId, String token) {
        String appName = getResources().getString(R.string.app_name);
        String appVersion = GlobalState.appVersion;
        String jPushRegistrationID = JPushInterface.getRegistrationID(getApplicationContext());
        // Without a push registration ID no bind request is sent.
        if (jPushRegistrationID != null) {
            try {
                // Any exception while building or sending the bind request is swallowed by the
                // catch below.
                String paramsJsonStr = new JPushBindData(userId, token, 1, appName,
                        appVersion, jPushRegistrationID).getJsonString();
                RequestClient.bindJPush(paramsJsonStr, new ResultListener(this) {
                    @Override
                    public void onResponseInMainThread(int requestCode, int resultCode) {
                        if (resultCode == 1) {
                            // The bind is recorded as done only on result code 1.
                            SPHelper.getInstance().setJPushBind(true);
                        }
                    }

                    @Override
                    public void onFailed(int requestCode, Exception e) {
                        // A failed bind is only logged, and the bind flag is not set.
                        DDLog.e("绑定极光推送失败！" + e.getMessage());
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }
}
