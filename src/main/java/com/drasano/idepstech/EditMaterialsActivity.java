/*
 * Lets the user choose a header image. Tapping the image opens a dialog whose two buttons start a
 * camera capture or an album pick through PhotoChooserUtil. Activity and permission results go
 * first to super, which forwards them to BaseActivity's permission manager, and then to the
 * chooser. The chooser reports the picked bitmap back through onChooseResult.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drasano.idepstech.utils.PhotoChooserUtil;
import com.drasano.idepstech.view.HeaderChooseDialog;

public class EditMaterialsActivity extends BaseActivity implements View.OnClickListener, PhotoChooserUtil.OnChooseListener {
    private ImageView imgHeader;
    private PhotoChooserUtil photoChooserUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_materials);
        setStateBarShow(true);
        imgHeader = findViewById(R.id.img_header);
        imgHeader.setOnClickListener(this);
        // Created in onCreate; onClick and the result forwarders below rely on it already being
        // set.
        photoChooserUtil = new PhotoChooserUtil(this, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_header) {
            HeaderChooseDialog dialog = new HeaderChooseDialog(this, new HeaderChooseDialog.OnDialogButtonClickedListener() {
                @Override
                public void onTakePhotoClicked() {
                    photoChooserUtil.takePhotoForCamera();
                }

                @Override
                public void onUploadPhotoClicked() {
                    photoChooserUtil.takePhotoForAlbum();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after super, so both the permission manager and the chooser see every result.
        photoChooserUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        photoChooserUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onChooseResult(Bitmap bitmap) {
        if (bitmap != null) {
            // A null bitmap leaves the current header image unchanged.
            imgHeader.setImageBitmap(bitmap);
        }
    }
}
