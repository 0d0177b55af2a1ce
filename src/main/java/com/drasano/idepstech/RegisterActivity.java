/*
 * Lets a user create an account with an email, a password, a region and agreement to the terms.
 * Each text field is checked when it loses focus, which shows or hides its error hint. The
 * register button runs the same format checks again, together with a region check and an agreement
 * check, before it sends the request. The region and the agreement come back from two child
 * screens through onActivityResult, which fills countryCode and isTermAgree; the checkbox also
 * toggles isTermAgree directly. A server result of 1 leads on to the login screen, while 2 and 0
 * only show a warning.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.RegisterData;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.listeners.ResultListener;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cbTerms;
    private Button btnRegister;
    private EditText edtUserName;
    private EditText edtPassword;
    private TextView tvUsernameErrorHint, tvPasswordErrorHint;
    private TextView tvChooseCountry;
    private TextView tvTerm;
    private TextView tvLogin;

    /**
     * These request codes let onActivityResult tell the region screen's reply from the terms
     * screen's reply, so the two values must differ.
     */
    private final int REQUEST_CODE_TO_CHOOSE_COUNTRY = 100;
    private final int REQUEST_CODE_TO_TERM = 101;
    /**
     * -1 means no region has been chosen yet. The register button refuses to send while it holds
     * this value, and a region reply without "country_code" sets it back to -1.
     */
    private int countryCode = -1;
    /**
     * Starts false, so a user must tick the checkbox or accept on the terms screen before
     * registering.
     */
    private boolean isTermAgree = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setStateBarShow(true);
        cbTerms =  findViewById(R.id.cb_terms);
        cbTerms.setOnClickListener(this);
        btnRegister =  findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);
        tvUsernameErrorHint =  findViewById(R.id.tv_username_error_hint);
        tvPasswordErrorHint =  findViewById(R.id.tv_password_error_hint);
        edtUserName =  findViewById(R.id.edt_username);
        edtUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Validation runs only when focus leaves the field. An empty field hides the hint rather
        // than showing it, so an untouched field is not flagged.
        edtUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String userName = edtUserName.getText().toString();
                    if (!TextUtils.isEmpty(userName) && !FormatUtil.isEmail(userName)) {
                        tvUsernameErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvUsernameErrorHint.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        edtPassword =  findViewById(R.id.edt_password);
        edtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        // Same rule as the user name: the hint shows only for a non-empty password that
        // FormatUtil.isTruePassword rejects.
        edtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final String password = edtPassword.getText().toString();
                    if (!TextUtils.isEmpty(password) && !FormatUtil.isTruePassword(password)) {
                        tvPasswordErrorHint.setVisibility(View.VISIBLE);
                    } else {
                        tvPasswordErrorHint.setVisibility(View.INVISIBLE);
                    }

                }
            }
        });
        tvChooseCountry =  findViewById(R.id.tv_choose_country);
        tvChooseCountry.setOnClickListener(this);
        tvTerm =  findViewById(R.id.tv_terms);
        tvTerm.setOnClickListener(this);
        tvLogin =  findViewById(R.id.tv_to_login);
        tvLogin.setOnClickListener(this);
    }

    /**
     * Routes clicks from the button, the checkbox and three text links. Each path other than the
     * button first clears focus, so any pending field validation fires before the screen changes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                // Checks run in a fixed order: region first, then email and password format, then
                // agreement. Each press therefore shows at most one warning.
                if (countryCode == -1) {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_choose_region));
                } else {
                    final String userName = edtUserName.getText().toString().trim();
                    final String password = edtPassword.getText().toString().trim();
                    if (FormatUtil.isEmail(userName) && FormatUtil.isTruePassword(password)) {
                        if (!isTermAgree) {
                            MyToast.showWarn(this, getResources().getString(R.string.txt_agreement_not_checked));
                            return;
                        }
                        showLoadingDialog();
                        // The country code is sent as its decimal string, so 86 becomes "86". The
                        // loading dialog shown just before this call is dismissed in both
                        // callbacks.
                        RequestClient.register(new RegisterData(userName,  password, "", countryCode + "", "", "1").getJsonString(), new ResultListener(this) {
                            @Override
                            public void onResponseInMainThread(int id, int result) {
                                dismissLoadingDialog();
                                // Any result other than 1, 2 or 0 only closes the loading dialog,
                                // with no message.
                                switch (result) {
                                    case 1:
                                        MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_register_success_pls_login));
                                        // This activity is not finished here, so it stays beneath
                                        // the login screen.
                                        startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
                                        break;
                                    case 2:
                                        MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_email_already_registered));
                                        break;
                                    case 0:
                                        MyToast.showWarn(RegisterActivity.this, getResources().getString(R.string.txt_email_verification_failed));
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onFailed(int id, Exception e) {
                                dismissLoadingDialog();
                                // A network failure is only logged; the user sees the loading
                                // dialog close with no warning.
                                DDLog.i("注册错误:" + e.getMessage());
                            }
                        });
                    } else {
                        MyToast.showWarn(this, getResources().getString(R.string.txt_account_or_password_error));
                    }
                }
                break;
            case R.id.cb_terms:
                clearFocus();
                // This toggle flips whatever state the terms screen last set, so both ways of
                // agreeing share one flag.
                isTermAgree = !isTermAgree;
                setCheckedUi(isTermAgree);
                break;
            case R.id.tv_choose_country:
                clearFocus();
                startActivityForResult(new Intent(this, AreaSelectorActivity.class), REQUEST_CODE_TO_CHOOSE_COUNTRY);
                break;
            case R.id.tv_terms:
                clearFocus();
                startActivityForResult(new Intent(this, TermAgreementActivity.class).putExtra("needAgree", true), REQUEST_CODE_TO_TERM);
                break;
            case R.id.tv_to_login:
                clearFocus();
                startActivity(new Intent(this, LoginActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Clearing focus on both fields triggers their focus listeners, so the error hints match the
     * current text.
     */
    private void clearFocus() {
        edtUserName.clearFocus();
        edtPassword.clearFocus();
    }

    /**
     * 点击输入框以外的区域时清除输入框焦点
     */
    @Override
    public void viewBeClicked(float x, float y) {
        // Only a field that the tap lands outside loses focus, and clearing the focused field also
        // runs its validation.
        if (isClickedOutSide(edtUserName, x, y))
            edtUserName.clearFocus();
        if (isClickedOutSide(edtPassword, x, y))
            edtPassword.clearFocus();
    }


    /**
     * Only the visuals change here: the button stays clickable when unchecked, and onClick
     * enforces the agreement.
     */
    public void setCheckedUi(boolean ischecked) {
        cbTerms.setImageResource(ischecked ? R.mipmap.img_term_checked : R.mipmap.img_term_uncheck);
        btnRegister.setBackgroundResource(ischecked ? R.drawable.bg_corner_solid_gradual : R.drawable.bg_corner_solid_gray);
    }

    /**
     * A cancelled child screen leaves countryCode and isTermAgree unchanged, because both cases
     * act only on RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TO_CHOOSE_COUNTRY:
                if (resultCode == RESULT_OK) {
                    countryCode = data.getIntExtra("country_code", -1);
                    final String countryName = data.getStringExtra("country_name");
                    // The label keeps its previous text when no name comes back, even if
                    // countryCode was updated.
                    if (countryName != null) {
                        tvChooseCountry.setText(countryName);
                    }

                }
                break;
            case REQUEST_CODE_TO_TERM:
                if (resultCode == RESULT_OK) {
                    isTermAgree = data.getBooleanExtra("isAgree", false);
                    setCheckedUi(isTermAgree);
                }
                break;
        }
    }
}
