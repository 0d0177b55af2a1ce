/*
 * Sends user feedback text to the server. The tell-us button checks that the text is non-empty.
 * With a valid login token in GlobalState, it then posts the user id, the Base64-encoded token and
 * the text through RequestClient.feedback while a loading dialog is shown. Any response or failure
 * dismisses the dialog; result 1 shows a received toast, and results 1 and 2 as well as failures
 * close the screen.
 */
package com.drasano.idepstech;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.listeners.ResultListener;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private EditText editFeedback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setStateBarShow(true);

        findViewById(R.id.img_return).setOnClickListener(this);
        findViewById(R.id.btn_tell_us).setOnClickListener(this);
        editFeedback = findViewById(R.id.edit_feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_return: {
                finish();
                break;
            }
            case R.id.btn_tell_us: {
                String content = editFeedback.getText().toString();
                // Empty text only warns and returns; no request is made.
                if (TextUtils.isEmpty(content)) {
                    MyToast.showWarn(this, getResources().getString(R.string.txt_pls_enter_your_comment));
                    return;
                }
                // Without a token, or with one that isTokenValid rejects, the click ends here with
                // no request and no message.
                if (GlobalState.token != null && GlobalState.token.isTokenValid()) {
                    showLoadingDialog();
                    Map<String, String> map = new HashMap<>();
                    // The id is sent as its decimal string; the token is Base64-encoded with
                    // Base64.DEFAULT before it is put in the map.
                    map.put("id", GlobalState.token.getId() + "");
                    String encodeToken = new String(Base64.encode(GlobalState.token.getToken().getBytes(), Base64.DEFAULT));
                    map.put("token", encodeToken);
                    map.put("content", content);
                    RequestClient.feedback(map, null, new ResultListener(this) {
                        @Override
                        public void onResponseInMainThread(int callBackTag, int resultCode) {
                            dismissLoadingDialog();
                            // Codes other than 1 and 2 only dismiss the dialog and leave the
                            // screen open.
                            switch (resultCode) {
                                case 1: {
                                    MyToast.showWarn(FeedbackActivity.this, getResources().getString(R.string.txt_we_rev_your_comment));
                                    finish();
                                    break;
                                }
                                case 2: {
                                    DDLog.i("反馈失败: token 失效");
                                    finish();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onFailed(int callBackTag, Exception e) {
                            // A request failure is only logged and closes the screen without a
                            // message to the user.
                            dismissLoadingDialog();
                            DDLog.e("反馈失败:" + e.getMessage());
                            finish();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }
}
