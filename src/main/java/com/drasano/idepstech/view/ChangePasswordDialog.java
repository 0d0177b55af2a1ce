package com.drasano.idepstech.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.ChangePasswordData;
import com.ipotensic.baselib.utils.DDLog;
import com.ipotensic.baselib.utils.FormatUtil;
import com.drasano.idepstech.R;
import com.drasano.idepstech.interfaces.AbsDialog;
import com.drasano.idepstech.listeners.ResultListener;

/**
 * Old, new and repeated password. The input is checked locally (format, repeat, token) before the
 * change is sent to the account server; the dialog closes only when the server accepts it.
 */
public class ChangePasswordDialog extends AbsDialog implements View.OnClickListener {
    private EditText edtOldPassword, edtNewPassword, edtRepeatPassword;
    /**
     * Set while a request is running, so a second tap does not send it again.
     */
    private boolean requesting = false;
    /**
     * The activity that opened the dialog; ResultListener and the toasts use it.
     */
    private Activity activity;

    public ChangePasswordDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_change_password);
        activity = findActivity(mContext);
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setSize(landscape ? screenWidth / 2 : screenWidth * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void initView(Context context) {
        edtOldPassword = findViewById(R.id.edt_old_password);
        edtNewPassword = findViewById(R.id.edt_new_password);
        edtRepeatPassword = findViewById(R.id.edt_repeat_password);
        findViewById(R.id.btn_sure).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_sure) {
            changePassword();
        }
    }

    /**
     * Checks in order: both passwords follow the password rule, the repeat matches, the token is
     * valid; the first failure is toasted and nothing is sent.
     */
    private void changePassword() {
        if (requesting) {
            return;
        }
        String oldPassword = edtOldPassword.getText().toString().trim();
        String newPassword = edtNewPassword.getText().toString().trim();
        String repeatPassword = edtRepeatPassword.getText().toString().trim();
        if (!FormatUtil.isTruePassword(oldPassword) || !FormatUtil.isTruePassword(newPassword)) {
            toast(R.string.txt_account_or_password_error);
            return;
        }
        if (!newPassword.equals(repeatPassword)) {
            toast(R.string.txt_password_not_same);
            return;
        }
        if (GlobalState.token == null || !GlobalState.token.isTokenValid()) {
            toast(R.string.txt_token_invalid);
            return;
        }
        String json = new ChangePasswordData(GlobalState.token.getId(), GlobalState.token.getToken(),
                oldPassword, newPassword).getJsonString();
        requesting = true;
        RequestClient.changePassword(json, new ResultListener(activity) {
            @Override
            public void onResponseInMainThread(int requestId, int code) {
                requesting = false;
                // 1 changed, 0 wrong old password, 2 token invalid; other codes show nothing.
                switch (code) {
                    case 1:
                        toast(R.string.txt_password_changed);
                        dismiss();
                        break;
                    case 0:
                        toast(R.string.txt_old_password_error);
                        break;
                    case 2:
                        toast(R.string.txt_token_invalid);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailed(int requestId, Exception e) {
                requesting = false;
                DDLog.e("修改密码失败:" + (e != null ? e.getMessage() : ""));
                toast(R.string.txt_password_change_failed);
            }
        });
    }

    private void toast(int resId) {
        Context context = activity != null ? activity : getContext();
        MyToast.showWarn(context, context.getResources().getString(resId));
    }

    /**
     * Unwraps context wrappers down to the activity, or null when there is none.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
