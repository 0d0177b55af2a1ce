package com.drasano.idepstech;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.ipotensic.baselib.utils.DDLog;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.utils.PermissionManager;
import com.drasano.idepstech.view.PermissionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: a pager with the device page (wrapped by DevicePage, it opens the camera) and the
 * user page (login or account, profile, feedback). On the first start the permission agreement
 * is shown; agreeing is remembered, disagreeing exits the app.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String KEY_PERMISSION_AGREED = "permission_agreed";
    private static final int REQUEST_CODE_PERMISSIONS = 110;
    /**
     * Runtime permissions the app uses: CAMERA for photos and USB cameras, RECORD_AUDIO for
     * recording with sound.
     */
    private static final String[] APP_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private ViewPager viewPager;
    private DevicePage devicePage;
    private ImageView imgHeader;
    private TextView tvLogin;
    /**
     * The layout's header picture, shown again when there is no saved header image.
     */
    private Drawable defaultHeader;
    private PermissionDialog permissionDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.view_pager);

        LayoutInflater inflater = LayoutInflater.from(this);
        View devicePageView = inflater.inflate(R.layout.view_page_device, viewPager, false);
        View userPageView = inflater.inflate(R.layout.view_page_user, viewPager, false);
        devicePage = new DevicePage(devicePageView);
        initUserPage(userPageView);

        List<View> pages = new ArrayList<>();
        pages.add(devicePageView);
        pages.add(userPageView);
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.txt_device));
        titles.add(getString(R.string.txt_user));
        viewPager.setAdapter(new PagesAdapter(pages, titles));

        if (!SPHelper.getInstance().getBoolean(KEY_PERMISSION_AGREED, false)) {
            showPermissionDialog();
        }
    }

    private void initUserPage(View userPageView) {
        imgHeader = userPageView.findViewById(R.id.img_header);
        defaultHeader = imgHeader.getDrawable();
        tvLogin = userPageView.findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);
        userPageView.findViewById(R.id.tv_edit_materials).setOnClickListener(this);
        userPageView.findViewById(R.id.tv_feedback).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login, logout and a new header picture happen on other screens, so the user page is
        // refreshed every time this screen comes back.
        refreshUserPage();
    }

    private void refreshUserPage() {
        tvLogin.setText(isLoggedIn() ? R.string.txt_account : R.string.txt_login);
        Bitmap header = null;
        File headerFile = FileManager.getInstance().getHeaderFile();
        if (headerFile != null && headerFile.exists()) {
            header = BitmapFactory.decodeFile(headerFile.getAbsolutePath());
        }
        if (header != null) {
            imgHeader.setImageBitmap(header);
        } else {
            imgHeader.setImageDrawable(defaultHeader);
        }
    }

    private boolean isLoggedIn() {
        return GlobalState.token != null && GlobalState.token.isTokenValid();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_login) {
            // Logged in, the entry leads to the account screen; otherwise to login.
            startActivity(new Intent(this, isLoggedIn() ? AccountEditActivity.class : LoginActivity.class));
        } else if (id == R.id.tv_edit_materials) {
            startActivity(new Intent(this, EditMaterialsActivity.class));
        } else if (id == R.id.tv_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
    }

    /**
     * First start only: the dialog cannot be closed without a choice.
     */
    private void showPermissionDialog() {
        permissionDialog = new PermissionDialog(this, new PermissionDialog.onDialogCallback() {
            @Override
            public void onAgree() {
                SPHelper.getInstance().putBoolean(KEY_PERMISSION_AGREED, true);
                requestAppPermissions();
            }

            @Override
            public void onDisAgree() {
                ActivityController.getInstance().exitApp();
            }
        });
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * A refusal is only logged; the screens that need a permission ask again when they use it.
     */
    private void requestAppPermissions() {
        getPermissionManager().request(REQUEST_CODE_PERMISSIONS, APP_PERMISSIONS, new PermissionManager.OnPermissionListener() {
            @Override
            public void onGranted() {
                DDLog.i("permissions granted");
            }

            @Override
            public void onDenied() {
                DDLog.w("permissions denied");
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fixed pages: the views are created once and only added to and removed from the pager.
     */
    private static class PagesAdapter extends PagerAdapter {
        private final List<View> pages;
        private final List<String> titles;

        PagesAdapter(List<View> pages, List<String> titles) {
            this.pages = pages;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = pages.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
