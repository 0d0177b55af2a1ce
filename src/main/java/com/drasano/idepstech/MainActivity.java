/*
 * Builds the home screen's two-page pager and runs the first-start permission flow. The two page
 * views are inflated once and kept in an array; the anonymous PagerAdapter adds and removes those
 * same objects, so their listeners and the header view survive paging. Until the agreement flag is
 * stored in SPHelper, every start shows the non-cancelable PermissionDialog: agreeing stores the
 * flag and requests camera and audio, refusing finishes all live activities through
 * ActivityController. onResume refreshes the login label and header picture from global token
 * state and FileManager's header file, and onClick picks the next screen from the same login
 * check.
 */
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

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ipotensic.baselib.SPHelper;
import com.ipotensic.baselib.config.GlobalState;
import com.drasano.idepstech.utils.ActivityController;
import com.drasano.idepstech.utils.FileManager;
import com.drasano.idepstech.view.PermissionDialog;

import java.io.File;

/**
 * Home screen: a pager with the device page (DevicePage opens the camera) and the user page
 * (login or account, profile, feedback). On the first start the permission agreement is shown.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Written only in onAgree, so the dialog comes back on every start until the user agrees once.
     */
    private static final String KEY_PERMISSION_AGREED = "permission_agreed";
    /**
     * The request is passed a null result callback, so this code only tags the request.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 110;
    private static final String[] APP_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private ImageView imgHeader;
    private TextView tvLogin;
    /**
     * The layout's picture, shown when no header image is saved.
     */
    private Drawable defaultHeader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStateBarShow(true);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.view_pager);
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with attachToRoot false because instantiateItem adds each page to the pager
        // itself.
        final View[] pages = {inflater.inflate(R.layout.view_page_device, viewPager, false),
                inflater.inflate(R.layout.view_page_user, viewPager, false)};
        final String[] titles = {getString(R.string.txt_device), getString(R.string.txt_user)};
        // The DevicePage object is not stored; it is given the device page view.
        new DevicePage(pages[0]);
        imgHeader = pages[1].findViewById(R.id.img_header);
        // Captured here, before onResume can replace the picture, so the layout's original image
        // can be restored later.
        defaultHeader = imgHeader.getDrawable();
        tvLogin = pages[1].findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(this);
        pages[1].findViewById(R.id.tv_edit_materials).setOnClickListener(this);
        pages[1].findViewById(R.id.tv_feedback).setOnClickListener(this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The same view is added again after destroyItem removed it, so it never has two
                // parents.
                container.addView(pages[position]);
                return pages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });

        // The false default covers both a first start and earlier starts that ended by refusing.
        if (!SPHelper.getInstance().getBoolean(KEY_PERMISSION_AGREED, false)) {
            PermissionDialog dialog = new PermissionDialog(this, new PermissionDialog.onDialogCallback() {
                @Override
                public void onAgree() {
                    SPHelper.getInstance().putBoolean(KEY_PERMISSION_AGREED, true);
                    // A refusal needs nothing here: screens that need a permission ask again.
                    getPermissionManager().request(REQUEST_CODE_PERMISSIONS, APP_PERMISSIONS, null);
                }

                @Override
                public void onDisAgree() {
                    // The flag stays unset, so the next start asks again.
                    ActivityController.getInstance().exitApp();
                }
            });
            // Back cannot dismiss the dialog; the user must agree or refuse.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login, logout and a new header picture happen on other screens.
        tvLogin.setText(isLoggedIn() ? R.string.txt_account : R.string.txt_login);
        File headerFile = FileManager.getInstance().getHeaderFile();
        // decodeFile gives null for an unreadable file, which also falls back to the default
        // picture below.
        Bitmap header = headerFile.exists() ? BitmapFactory.decodeFile(headerFile.getPath()) : null;
        if (header != null) {
            imgHeader.setImageBitmap(header);
        } else {
            imgHeader.setImageDrawable(defaultHeader);
        }
    }

    private boolean isLoggedIn() {
        // A stored token can exist yet be expired, so both checks are needed.
        return GlobalState.token != null && GlobalState.token.isTokenValid();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_login) {
            // The same row opens account editing when logged in and the login screen otherwise.
            startActivity(new Intent(this, isLoggedIn() ? AccountEditActivity.class : LoginActivity.class));
        } else if (id == R.id.tv_edit_materials) {
            startActivity(new Intent(this, EditMaterialsActivity.class));
        } else if (id == R.id.tv_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
    }
}
