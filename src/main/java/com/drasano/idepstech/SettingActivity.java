/*
 * Settings screen for a connected camera that shows either a main table or a form for changing the
 * Wi-Fi name and password; isChangeUI records which one is visible. initData takes the resolution
 * list from the USB device's supported sizes or from the Wi-Fi config in GlobalState. The
 * resolution dialog writes the choice back to whichever config applies, over HTTP in the Wi-Fi
 * case. The activity registers with DeviceInfoManager in onCreate and removes itself in onDestroy,
 * and onGetInfo toggles the channel and Wi-Fi rows when device info arrives. Back and the return
 * button first leave the Wi-Fi form before finishing.
 */
package com.drasano.idepstech;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.hjq.xtoast.MyToast;
import com.ipotensic.baselib.DeviceInfoManager;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.config.WifiDeviceConfig;
import com.ipotensic.baselib.listeners.OnWifiResponseListener;
import com.ipotensic.baselib.okhttp.CallBackUtil;
import com.ipotensic.baselib.okhttp.JsonParser;
import com.ipotensic.baselib.okhttp.RequestClient;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.utils.MultiLanguageUtil;
import com.drasano.idepstech.view.CommonDialog;
import com.drasano.idepstech.view.SelectorDialog;
import com.drasano.idepstech.view.ToWifiSettingDialog;
import com.serenegiant.usb.Size;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SettingActivity extends BaseActivity implements View.OnClickListener, OnWifiResponseListener {
    private TextView tvWifiSetting;
    private TextView tvTitle;
    private Button btnReset;
    private EditText editWifiName;
    private EditText editPassword;
    private TableRow trChannel;
    private TableRow trWifiConnect;
    private TextView tvSwitchChannel;
    private TableLayout layoutChangeWifi;//修改WiFi名称和密码的布局，显示时隐藏主布局
    private TableLayout layoutMain;//主布局
    private TextView tvHelp;
    private TextView tvResolution, tvLanguage, tvWifiConnect, tvAgreement;
    /**
     * Entries are "WxH" strings. The field stays null when neither device source gives a list, and
     * then the resolution dialog does not open.
     */
    private List<String> resolutions;//分辨率
    /**
     * Loaded once per activity instance; the list's order sets the indexes passed to the language
     * dialog.
     */
    private List<String> languages = MultiLanguageUtil.getSupportLanguages();

    /**
     * True while the Wi-Fi form is shown; toBack reads it to choose between closing the form and
     * finishing the activity.
     */
    private boolean isChangeUI = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(false);
        setContentView(R.layout.activity_setting);
        initView();
        initData();
        // Registration comes after initView, so onGetInfo finds trChannel and trWifiConnect
        // already bound.
        DeviceInfoManager.getInstance().addCallback(this);
    }

    private void initView() {
        tvWifiSetting = findViewById(R.id.tv_wifi_set_title);
        tvTitle = findViewById(R.id.tv_title);
        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(this);
        editWifiName =  findViewById(R.id.edit_set_wifi_name);
        editPassword = findViewById(R.id.edit_set_wifi_password);
        trChannel = findViewById(R.id.view_channel_switch);
        // The channel row starts hidden, and only onGetInfo can show it.
        trChannel.setVisibility(View.GONE);
        trWifiConnect = findViewById(R.id.tb_wifi_connect);
        tvSwitchChannel =  findViewById(R.id.tv_switch_channel);
        tvSwitchChannel.setOnClickListener(this);
        layoutChangeWifi =  findViewById(R.id.table_change_wifi);
        layoutMain = findViewById(R.id.table_main);
        findViewById(R.id.btn_return).setOnClickListener(this);
        tvHelp =  findViewById(R.id.tv_help);
        tvHelp.setOnClickListener(this);
        tvResolution =  findViewById(R.id.tv_resolution);
        tvLanguage =  findViewById(R.id.tv_language);
        tvWifiConnect =  findViewById(R.id.tv_wifi_connect);
        tvAgreement = findViewById(R.id.tv_agreement);
        tvAgreement.setOnClickListener(this);
        tvResolution.setOnClickListener(this);
        tvLanguage.setOnClickListener(this);
        tvWifiConnect.setOnClickListener(this);
        tvLanguage.setText(MultiLanguageUtil.getCurLanguage(this));
    }

    /**
     * USB takes precedence: when a USB device is attached, the Wi-Fi config is not read here.
     */
    private void initData() {
        if (GlobalState.isUsbDeviceAttached()) {
            trWifiConnect.setVisibility(View.GONE);
            if (GlobalState.usbDeviceConfig != null) {
                // Each supported size becomes a "widthxheight" label, so 1280 by 720 gives
                // "1280x720". The list keeps the order of getSupportSizes, so a dialog index maps
                // straight back to a Size.
                int size = GlobalState.usbDeviceConfig.getSupportSizes().size();
                resolutions = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    Size supportSize = GlobalState.usbDeviceConfig.getSupportSizes().get(i);
                    resolutions.add(supportSize.width + "x" + supportSize.height);
                }
                Size curSize = GlobalState.usbDeviceConfig.getCurSize();
                tvResolution.setText(curSize.width + "x" + curSize.height);
            }
        } else if (GlobalState.isWifiDeviceConnected) {
            tvWifiConnect.setText(getResources().getString(R.string.txt_change_password));
            trWifiConnect.setVisibility(View.VISIBLE);
            if (GlobalState.wifiDeviceConfig != null) {
                if (GlobalState.wifiDeviceConfig.wifiSupportResolutionList != null) {
                    // This is the config's own list object, not a copy, so later changes to that
                    // list show up here.
                    resolutions = GlobalState.wifiDeviceConfig.wifiSupportResolutionList;
                    if (GlobalState.wifiDeviceConfig.curWifiResolution != null) {
                        tvResolution.setText(GlobalState.wifiDeviceConfig.curWifiResolution);
                    }
                }

            }
            tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_setting));
            // This replaces the text set at the start of this branch, so the row reads as the
            // one-key reset entry.
            tvWifiConnect.setText(getResources().getString(R.string.txt_one_key_reset));
        } else {
            tvWifiSetting.setText(getResources().getString(R.string.txt_wifi_connect));
        }
        // Runs after every branch, so the Wi-Fi row always starts hidden and only onGetInfo can
        // reveal it.
        trWifiConnect.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        toBack();
    }

    private void returnToCameraActivity() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_return:
                toBack();
                break;
            case R.id.btn_reset:
                final String wifiName = editWifiName.getText().toString().trim();
                final String wifiPassword = editPassword.getText().toString().trim();
                // The name must be 4 to 24 characters after trimming and the password exactly 8.
                // "Cam1" passes, "Cam" fails, and a 9-character password fails.
                if (TextUtils.isEmpty(wifiName) || wifiName.length() < 4 || wifiName.length() > 24) {
                    new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_name_error)).show();
                } else if (TextUtils.isEmpty(wifiPassword) || wifiPassword.length() != 8) {
                    new CommonDialog(this, getResources().getString(R.string.txt_tips), getResources().getString(R.string.txt_wifi_password_format_error)).show();
                } else {
                    // The loading dialog is closed by the request callbacks in
                    // changeWifiNameAndPassword.
                    showLoadingDialog();
                    changeWifiNameAndPassword(wifiName, wifiPassword);
                }
                break;
            case R.id.tv_switch_channel:
                if (GlobalState.wifiDeviceConfig != null) {
                    // Shifts the channel by five in the direction that stays in range: 1 becomes
                    // 6, 6 becomes 11, 7 becomes 2 and 11 becomes 6.
                    final int channel = GlobalState.wifiDeviceConfig.curChannel < 7 ? GlobalState.wifiDeviceConfig.curChannel + 5 : GlobalState.wifiDeviceConfig.curChannel - 5;
                    RequestClient.setChannel(2, channel, new CallBackUtil() {

                        @Override
                        public void onFailure(int id, Call call, Exception exception) {

                        }

                        @Override
                        public void onResponse(int id, Object response) {

                        }

                        // Success is judged here rather than in onResponse. Only a result code of
                        // 0 updates curChannel, and any failure or parse exception is silent.
                        @Override
                        public Object onParseResponse(int id, Call call, Response response) {
                            try {
                                String result = response.body().string();
                                if (result != null && JsonParser.getResultCode(result) == 0) {
                                    GlobalState.wifiDeviceConfig.curChannel = channel;
                                    // The success dialog is posted with runOnUiThread, so it is
                                    // shown on the main thread whatever thread parses the
                                    // response.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new CommonDialog(SettingActivity.this, getString(R.string.txt_tips),
                                                    getString(R.string.txt_setting_channel_success)).show();
                                        }
                                    });
                                }
                            } catch (Exception e) {

                            }
                            return null;
                        }
                    });

                }
                break;
            case R.id.tv_help:
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.tv_agreement:
                Intent agreementIntent = new Intent(this, HelpActivity.class);
                agreementIntent.putExtra("type", 1);
                startActivity(agreementIntent);
                break;
            case R.id.tv_language:
                // The dialog opens on the index of the current language in the list.
                final SelectorDialog selectorDialog = new SelectorDialog(SettingActivity.this, languages, languages.indexOf(MultiLanguageUtil.getCurLanguage(SettingActivity.this)));
                selectorDialog.show();
                selectorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Whatever item the dialog holds when it closes is applied and shown, so
                    // closing without a new choice re-applies the current language.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        selectorDialog.getSelectId();
                        final String selectItem = selectorDialog.getItemName();
                        MultiLanguageUtil.changeLanguage(SettingActivity.this, selectItem);
                        tvLanguage.setText(selectItem);
                    }
                });

                break;
            case R.id.tv_resolution:
                // No dialog opens when there is no resolution list or it is empty.
                if (resolutions != null && resolutions.size() > 0) {
                    final String curResolution = tvResolution.getText().toString();
                    final int select;
                    // When the shown text is not in the list, for example before any resolution is
                    // known, the dialog starts at the first entry.
                    if (resolutions.contains(curResolution)) {
                        select = resolutions.indexOf(curResolution);
                    } else {
                        select = 0;
                    }
                    final SelectorDialog selectDialog = new SelectorDialog(SettingActivity.this, resolutions, select);
                    selectDialog.show();
                    selectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            final int selectId = selectDialog.getSelectId();
                            final String itemName = selectDialog.getItemName();
                            DDLog.i("select :" + selectId + "," + itemName);
                            // A non-null Wi-Fi config takes this branch even if a USB device is
                            // attached, so the USB branch runs only when there is no Wi-Fi config.
                            if (GlobalState.wifiDeviceConfig != null) {
                                // Picking the current resolution does nothing, and no request is
                                // sent.
                                if (itemName.equals(GlobalState.wifiDeviceConfig.curWifiResolution)) return;
                                tvResolution.setText(itemName);
                                // The label is updated before the device answers; the config
                                // itself changes only on a result code of 0.
                                if (GlobalState.isWifiDeviceConnected) {
                                    RequestClient.setResolution(0x01, itemName, new CallBackUtil() {
                                        @Override
                                        public void onResponse(int id, Object response) {

                                        }

                                        @Override
                                        public void onFailure(int id, Call call, Exception exception) {

                                        }

                                        @Override
                                        public Object onParseResponse(int id, Call call, Response response) {
                                            try {
                                                String resultStr = response.body().string();
                                                if (resultStr != null && JsonParser.getResultCode(resultStr) == 0) {
                                                    DDLog.i("设置分辨率成功");
                                                    //更新当前分辨率
                                                    GlobalState.wifiDeviceConfig.setCurWifiResolution(itemName);
                                                    GlobalState.wifiDeviceConfig.curWifiResolutionIndex = selectId;
                                                }
                                            } catch (Exception e) {
                                                //错误不处理
                                            }
                                            return null;
                                        }
                                    });
                                }
                            } else if (GlobalState.isUsbDeviceAttached()) {
                                // selectId indexes getSupportSizes directly, which works because
                                // initData built the list from these sizes in the same order.
                                Size size = GlobalState.usbDeviceConfig.getSupportSizes().get(selectId);
                                GlobalState.usbDeviceConfig.setCurSize(size);
                                tvResolution.setText(itemName);
                                DDLog.i("设置当前size:" + GlobalState.usbDeviceConfig.getCurSize().toString());
                            }
                        }
                    });
                }
                break;
            case R.id.tv_wifi_connect:
                // Without a Wi-Fi device, this entry opens ToWifiSettingDialog instead of the
                // form.
                if (GlobalState.isWifiDeviceConnected) {
                    setChangeWifiUI(true);
                } else {
                    new ToWifiSettingDialog(this).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by the back key and the return button: the first press closes the Wi-Fi form, and the
     * next press finishes the activity.
     */
    private void toBack() {
        if (isChangeUI) {
            setChangeWifiUI(false);
        } else {
            returnToCameraActivity();
        }
    }

    /**
     * The help and agreement links are hidden together with the main table, and the title changes
     * to match the visible layout.
     */
    private void setChangeWifiUI(boolean changed) {
        layoutMain.setVisibility((changed ? View.GONE : View.VISIBLE));
        layoutChangeWifi.setVisibility((changed ? View.VISIBLE : View.GONE));
        tvHelp.setVisibility((changed ? View.GONE : View.VISIBLE));
        tvAgreement.setVisibility((changed ? View.GONE : View.VISIBLE));
        isChangeUI = changed;
        tvTitle.setText(getString(changed ? R.string.txt_change_wifi_name_password : R.string.txt_related_setting));

    }

    private void changeWifiNameAndPassword(String wifiName, String password) {
        // The request id is passed through as given; the callbacks do not check it.
        RequestClient.setWifiNameAndPassword(1001, wifiName, password, new CallBackUtil<Integer>() {
            @Override
            public Integer onParseResponse(int id, Call call, Response response) {
                // Stays -1 when the body cannot be read or parsed, which onResponse treats as not
                // successful.
                int result = -1;
                try {
                    String jsonStr = response.body().string();
                    result = JsonParser.getIntValue(jsonStr, "result");
                    DDLog.i("result:" + jsonStr);
                } catch (Exception e) {
                    DDLog.e("设置密码错误:" + e.getMessage());
                }
                return result;
            }

            @Override
            public void onResponse(int id, Integer response) {
                dismissLoadingDialog();
                // Only 0 counts as success: it shows a toast and leaves the form through toBack.
                // Any other code just closes the loading dialog with no message.
                if (response == 0) {
                    MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_success));
                    toBack();
                }
            }

            @Override
            public void onFailure(int id, Call call, Exception exception) {
                dismissLoadingDialog();
                MyToast.showWarn(SettingActivity.this, getResources().getString(R.string.txt_password_change_failed));
            }
        });
    }

    /**
     * A null config leaves both rows as they are.
     */
    @Override
    public void onGetInfo(WifiDeviceConfig config) {
        if (config != null) {
            // WMS010 devices hide both the channel row and the Wi-Fi row, while other devices show
            // both.
            if (GlobalState.isWMS010()) {
                trChannel.setVisibility(View.GONE);
                trWifiConnect.setVisibility(View.GONE);
            } else {
                trChannel.setVisibility(View.VISIBLE);
                trWifiConnect.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        DeviceInfoManager.getInstance().removeCallback(this);
    }
}
