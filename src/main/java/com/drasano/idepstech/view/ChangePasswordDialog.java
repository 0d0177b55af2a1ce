/*
 * The confirm button runs changePassword, and any other click closes the dialog. The checks run in
 * a fixed order: the format of the old and new password through FormatUtil, then whether the
 * repeat matches, then the token in GlobalState. Only after all three pass is a JSON body built
 * from the token's id and value and sent through RequestClient. The server's result code then
 * picks a toast.
 */
package com.drasano.idepstech.view;

import android.content.Context;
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
 * Old, new and repeated password, checked locally (format, repeat, token) before the change is
 * sent; the dialog closes only when the server accepts it.
 */
public class ChangePasswordDialog extends AbsDialog implements View.OnClickListener {
    private EditText edtOldPassword, edtNewPassword, edtRepeatPassword;

    public ChangePasswordDialog(@NonNull Context mContext) {
        super(mContext, R.layout.view_dialog_change_password);
        // The width is four fifths of the screen, so a 1080-pixel-wide screen gives 864.
        setSize(mContext.getResources().getDisplayMetrics().widthPixels * 4 / 5, WindowManager.LayoutParams.WRAP_CONTENT);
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
        if (v.getId() == R.id.btn_sure) {
            changePassword();
        } else {
            // The cancel button, or any view other than the confirm button, closes the dialog
            // without checking anything.
            dismiss();
        }
    }

    private void changePassword() {
        // The fields are trimmed, so leading and trailing spaces do not count, and the repeat
        // field is trimmed the same way before it is compared.
        String oldPassword = edtOldPassword.getText().toString().trim();
        String newPassword = edtNewPassword.getText().toString().trim();
        // A bad old password and a bad new password show the same message.
        if (!FormatUtil.isTruePassword(oldPassword) || !FormatUtil.isTruePassword(newPassword)) {
            toast(R.string.txt_account_or_password_error);
        } else if (!newPassword.equals(edtRepeatPassword.getText().toString().trim())) {
            toast(R.string.txt_password_not_same);
        } else if (GlobalState.token == null || !GlobalState.token.isTokenValid()) {
            toast(R.string.txt_token_invalid);
        } else {
            String json = new ChangePasswordData(GlobalState.token.getId(), GlobalState.token.getToken(),
                    oldPassword, newPassword).getJsonString();
            RequestClient.changePassword(json, new ResultListener(getOwnerActivity()) {
                @Override
                public void onResponseInMainThread(int requestId, int code) {
                    // 1 changed, 0 wrong old password, 2 token invalid.
                    if (code == 1) {
                        toast(R.string.txt_password_changed);
                        // This is the only path on which confirming closes the dialog.
                        dismiss();
                    } else if (code == 0) {
                        toast(R.string.txt_old_password_error);
                    } else if (code == 2) {
                        // Any code other than 0, 1 or 2 shows nothing and leaves the dialog open.
                        toast(R.string.txt_token_invalid);
                    }
                }

                @Override
                public void onFailed(int requestId, Exception e) {
                    DDLog.e("修改密码失败:" + e.getMessage());
                    // After a request failure the dialog stays open with its fields filled, so the
                    // user can try again.
                    toast(R.string.txt_password_change_failed);
                }
            });
        }
    }

    private void toast(int resId) {
        MyToast.showWarn(getContext(), getContext().getString(resId));
    }
}
