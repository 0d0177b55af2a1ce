/*
 * Account settings screen with a back button, a change-password dialog and a logout that must be
 * confirmed. Logout sends the stored user id and token to the server. On codes 0 or 1, the
 * work-thread callback clears the saved token and head image, and the main-thread callback opens
 * LoginActivity and closes this screen.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.okhttp.data.LogoutData;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.ResultListener;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.ChangePasswordDialog;
import com.drasano.idepstech.view.CommonDialog;

public class AccountEditActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);
        setStateBarShow(true);
        // Each of the three views routes to onClick, which switches on the view id.
        findViewById(R.id.img_return).setOnClickListener(this);
        findViewById(R.id.tv_change_password).setOnClickListener(this);
        findViewById(R.id.tv_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_return:{
                finish();
                break;
            }
            case R.id.tv_change_password:{
                ChangePasswordDialog changePasswordDialog = new ChangePasswordDialog(this);
                changePasswordDialog.show();
                break;
            }
            // The logout request goes out only after the right button of the confirmation dialog
            // is pressed; the left button just closes the dialog.
            case R.id.tv_logout:{
                CommonDialog commonDialog = new CommonDialog(this,
                        getResources().getString(R.string.txt_logout),
                        getResources().getString(R.string.txt_to_logout),
                        getResources().getString(R.string.txt_cancel),
                        getResources().getString(R.string.txt_ok));
                commonDialog.setOnButtonClickedListener(new CommonDialog.OnButtonClickedListener() {
                    @Override
                    public void onLeftButtonClicked() {
                        commonDialog.dismiss();
                    }

                    @Override
                    public void onRightButtonClicked() {
                        commonDialog.dismiss();
                        logout();
                    }
                });
                commonDialog.show();
                break;
            }
        }

    }

    /**
     * 退出
     */
    private void logout(){
        // With no token, or an invalid one, the method does nothing: no loading dialog, no request
        // and no navigation.
        if(GlobalState.token != null && GlobalState.token.isTokenValid()){
            showLoadingDialog();
            // The id and token are copied into the request body here; onResponseInWorkThread later
            // sets GlobalState.token to null on success.
            int uid = GlobalState.token.getId();
            String token = GlobalState.token.getToken();
            RequestClient.logout(new LogoutData(uid, token).getJsonString(), new ResultListener(this) {
                @Override
                public void onResponseInMainThread(int requestId, int code) {
                    dismissLoadingDialog();
                    // Codes 0 and 1 are handled the same way. Any other code only dismisses the
                    // loading dialog and leaves the user on this screen.
                    switch (code){
                        case 0:{
                            startActivity(new Intent(AccountEditActivity.this, LoginActivity.class));
                            finish();//退出后销毁当前界面
                            break;
                        }
                        case 1:{
                            startActivity(new Intent(AccountEditActivity.this, LoginActivity.class));
                            finish();//退出后销毁当前界面
                            break;
                        }
                    }
                }

                @Override
                public void onResponseInWorkThread(int requestId, int code) {
                    super.onResponseInWorkThread(requestId, code);
                    // Clears credentials for the same codes 0 and 1 that make the main-thread
                    // callback open LoginActivity, so the stored login state is removed whenever
                    // the user is sent back there.
                    if(code == 1 || code == 0){//清除用户信息
                        GlobalState.token = null;
                        SPHelper.getInstance().clearToken();
                        FileManager.getInstance().clearHeadImage();//清除头像
                    }
                }

                @Override
                public void onFailed(int requestId, Exception e) {
                    // On failure nothing is cleared and the screen stays open, so the token
                    // remains and the user can try logging out again.
                    dismissLoadingDialog();
                    DDLog.e("退出失败:"+e.getMessage());
                }
            });
        }

    }
}
