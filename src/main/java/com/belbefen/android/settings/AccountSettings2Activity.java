/*
 * Runs the account settings screen: it shows the current user's avatar and phone number, links to
 * password reset and lets the user replace the avatar. Replacing goes through a chooser dialog,
 * then the camera or gallery, then a 1:1 crop intent whose bitmap comes back in the result extras.
 * The user confirms the bitmap in a preview dialog, and it is saved to the head-image file and
 * uploaded with UploadUserHeadImageTask. onActivityResult moves the flow between stages using the
 * three request codes. mUserId, refreshed on every resume, is shared by the stored-data lookup and
 * the upload. Remote avatar images are loaded on a worker thread and delivered back through
 * mHandler.
 */
package com.belbefen.android.settings;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.lanvazo.android.activity.EasiioActivity;
import com.lanvazo.android.logging.MarketLog;
import com.belbefen.android.EasiioConstants;
import com.belbefen.android.R;
import com.belbefen.android.account.UserInfo;
import com.belbefen.android.account.UserInfoDAO;
import com.belbefen.android.account.UserInfoUtils;
import com.belbefen.android.api.CompanyAPI;
import com.belbefen.android.api.UserInfoAPI;
import com.belbefen.android.contacts.company.CompanyDAO;
import com.belbefen.android.contacts.company.CompanyUser;
import com.belbefen.android.provider.EasiioProviderHelper;
import com.belbefen.android.utils.BitmapUtils;
import com.belbefen.android.utils.DialogUtils;
import com.belbefen.android.utils.FileUtils;
import com.belbefen.android.utils.LoadImageRunnable;
import com.belbefen.android.utils.widgets.EasiioAlertDialog;

import java.io.File;

import org.apache.http.util.TextUtils;

public class AccountSettings2Activity extends EasiioActivity {

    private static final String TAG = "[EASIIO]AccountSettings2Activity";

    /**
     * The three request codes must stay distinct because onActivityResult branches on them alone.
     */
    private static final int REQUEST_CODE_OF_CHOOSE_PHOTO = 0;
    private static final int REQUEST_CODE_OF_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_OF_ZOOM_PHOTO = 2;

    /**
     * Square output size requested from the crop activity, matching its 1:1 aspect extras.
     */
    private static final int HEAD_IMG_WIDTH = 160;
    private static final int HEAD_IMG_HEIGHT = 160;

    private ImageButton mBackButton;

    private View mEasiioPhoneView;
    private TextView mEasiioPhoneTextView;
    private ImageView mHeadImageView;
    private View mChangeHeadImageView;
    private View mResetPasswordView;

    /**
     * Re-read from the provider in every onResume, before initView, so lookups and uploads use the
     * current user.
     */
    private long mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_settings_layout);
        buildLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before initView because updateUserInfo uses mUserId for the company-user
        // lookup.
        mUserId = EasiioProviderHelper.getCurrentUserId(this);
        initView();
        StatService.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        leakCleanUpRootView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera wrote its image to the file passed as EXTRA_OUTPUT, so that file, not the
        // result intent, is sent to crop. This happens only on RESULT_OK.
        if (requestCode == REQUEST_CODE_OF_TAKE_PHOTO) {
            try {
                if (resultCode == RESULT_OK) {
                    startPhotoZoom(Uri.fromFile(FileUtils.getBizCardPhotoFile()));
                }
            } catch (Exception e) {
                MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
            }
        } else if (requestCode == REQUEST_CODE_OF_CHOOSE_PHOTO) {
            // resultCode is not checked here. A null data intent makes getImagePath return null,
            // and the fallback also needs data, so no crop starts.
            String path = getImagePath(data);
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file != null && file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    startPhotoZoom(uri);
                }
            } else {
                // When no file path could be produced, the picker's own content URI is handed to
                // the crop activity directly.
                if (data != null) {
                    startPhotoZoom(data.getData());
                }
            }
        } else if (requestCode == REQUEST_CODE_OF_ZOOM_PHOTO) {
            try {
                // The cropped bitmap is in the extras. The camera temp file is deleted afterwards,
                // whether or not data came back.
                if (data != null) {
                    setPhotoImageToView(data);
                }
                FileUtils.deleteBizCardPhotoFile();
            } catch (Exception e) {
                MarketLog.e(TAG, "onActivityResult REQUEST_CODE_OF_CHOOSE_PHOTO failed : " + e.toString());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void buildLayout() {
        mBackButton = (ImageButton) findViewById(R.id.button_back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mEasiioPhoneView = findViewById(R.id.button_easiio_id);
        mEasiioPhoneTextView = (TextView) findViewById(R.id.textview_easiio_id);

        mHeadImageView = (ImageView) findViewById(R.id.icon_head_image);
        mChangeHeadImageView = findViewById(R.id.button_change_head_image);
        mResetPasswordView = findViewById(R.id.button_reset_password);

        // Avatar replacement always begins with the chooser dialog, which starts the
        // onActivityResult chain.
        mChangeHeadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectPhotoDialog();
            }
        });
        mResetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountSettings2Activity.this, NewResetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        updateUserInfo();
    }

    /**
     * The buttons are looked up on the created dialog, so the inflated view must contain these
     * three ids.
     */
    private void showSelectPhotoDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_select_photo, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setTitle(R.string.select_photo);
        builder.setContentView(v);
        final EasiioAlertDialog dialog = builder.create();
        Button takePhotoButton = (Button) dialog.findViewById(R.id.button_take_photo);
        Button choosePhotoButton = (Button) dialog.findViewById(R.id.button_choose_photo);
        Button cancelPhotoButton = (Button) dialog.findViewById(R.id.button_cancel_photo);
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera needs writable storage for its output file. Without it, a toast is
                // shown and the chooser stays open.
                if (!FileUtils.isStorageAccessible()) {
                    Toast.makeText(AccountSettings2Activity.this, R.string.cannot_take_photo_by_storage, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Directs the full-size capture into the biz-card photo file that the
                    // REQUEST_CODE_OF_TAKE_PHOTO branch later reads.
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtils.getBizCardPhotoFile()));
                    startActivityForResult(intentFromCapture, REQUEST_CODE_OF_TAKE_PHOTO);
                    dialog.dismiss();
                }
            }
        });
        choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentFromGallery = new Intent();
                intentFromGallery.setType("image/*");
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intentFromGallery, REQUEST_CODE_OF_CHOOSE_PHOTO);
                dialog.dismiss();
            }
        });
        cancelPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
    }

    /**
     * A null URI is ignored. The extras ask for a 1:1 crop scaled to 160x160, with return-data
     * true so the bitmap arrives under the "data" extra read by setPhotoImageToView.
     */
    private void startPhotoZoom(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", HEAD_IMG_WIDTH);
            intent.putExtra("outputY", HEAD_IMG_HEIGHT);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_OF_ZOOM_PHOTO);
        }
    }

    /**
     * Resolves a picked image to a file path in two stages. First it queries the MediaStore DATA
     * column, where any exception, such as a null cursor or a missing column, leaves path null. If
     * that fails, it decodes the bitmap and saves it to the biz-card photo path, returning that
     * path only when saving succeeds. For example, a content URI with no DATA column ends up
     * copied to the biz-card file, and that file's path is returned.
     */
    private String getImagePath(Intent data) {
        if (data == null) {
            return null;
        }
        Uri originalUri = data.getData();
        String path = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // managedQuery lets the activity manage this cursor's lifecycle, so it is not closed
            // here.
            Cursor cursor = managedQuery(originalUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        } catch (Exception e) {

        }
        try {
            // If we returned the full path to the iamge, then it's good, so we
            // just return the image path
            if (!TextUtils.isEmpty(path)) {
                return path;
            } else {
                // Otherwise instead we'll read the bitmap & save it to file,
                // and return the new file
                ContentResolver resolver = getContentResolver();
                Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                String filePath = FileUtils.getBizCardPhotoFilePath();
                boolean isSave = FileUtils.saveBizcardImageToSDCardByPath(AccountSettings2Activity.this, photo, filePath);
                if (isSave) {
                    return filePath;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The "data" key matches the return-data extra requested in startPhotoZoom.
     */
    private void setPhotoImageToView(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            final Bitmap bitmap = (Bitmap) extras.getParcelable("data");
            if (bitmap != null) {
                showModifyPhotoDialog(bitmap);  
            }
        }
    }

    /**
     * Shows a rounded preview of the cropped bitmap. Confirming saves it and uploads it;
     * cancelling just closes the dialog and leaves the stored avatar untouched.
     */
    private void showModifyPhotoDialog(final Bitmap bitmap) {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_modify_photo, null);
        EasiioAlertDialog.Builder builder = new EasiioAlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_dialog_title_for_menu);
        builder.setTitle(R.string.select_photo);
        builder.setContentView(v);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bitmap != null) {
                    try {
                        // The new avatar is shown immediately, before the upload. If the upload
                        // fails, updateUserInfo reloads the stored image over it.
                        mHeadImageView.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH));

                        String filePath = FileUtils.getHeadImagePhotoFilePath();
                        // Saved to the head-image path, not the biz-card temp file that is deleted
                        // after cropping. Only a successful save leads to an upload.
                        boolean isSave = FileUtils.saveBizcardImageToSDCardByPath(AccountSettings2Activity.this, bitmap, filePath);
                        if (isSave) {
                            File file = new File(filePath);
                            new UploadUserHeadImageTask(AccountSettings2Activity.this, String.valueOf(mUserId), "0", file, new UploadUserHeadImageTask.OnCompleteUploadHeadImageListener(){
                                @Override
                                public void onCompleteUploadHeadImage(boolean isSuccess) {
                                    showToast(isSuccess ? R.string.upload_success : R.string.upload_failed, 0);
                                    if (isSuccess) {
                                    	// On success, user info and company-user data are
                                    	// re-synced from the server.
                                    	UserInfoAPI.syncUserInfo(AccountSettings2Activity.this);
                                    	CompanyAPI.syncCompanyUser2(AccountSettings2Activity.this, null);
                                    } else {
                                        // On failure, the avatar is reloaded from stored data,
                                        // replacing the preview set above.
                                        updateUserInfo();
                                    }
                                }
                            }).execute();
                        } else {
                            showToast(R.string.upload_failed, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final EasiioAlertDialog dialog = builder.create();
        ImageView photoView = (ImageView)dialog.findViewById(R.id.photo_image_view);
        if (bitmap != null) {
            try {
                // Uses the same corner radius as the final avatar. A failure only logs, and the
                // dialog is still shown.
                Bitmap bitmaps = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
                photoView.setImageBitmap(bitmaps);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dialog.show();
        DialogUtils.setDialogWidth(this, dialog);
    }

    /**
     * Runs on the thread that created the activity, so LoadImageRunnable threads can hand their
     * bitmap back here for the view update. 1001 is the message code passed to LoadImageRunnable
     * in updateUserInfo.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Head image loaded by LoadImageRunnable
            case 1001:
                try {
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if(bitmap != null) {
                        bitmap = BitmapUtils.getRoundedCornerBitmap(bitmap, EasiioConstants.AVATAR_ROUND_LENGTH);
                        mHeadImageView.setImageBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Takes the avatar URL from the stored UserInfo and falls back to the company-user record for
     * mUserId when it is empty. The phone row is hidden first and shown again only when a phone
     * number exists and the register flag is not 1.
     */
    private void updateUserInfo() {
        mEasiioPhoneView.setVisibility(View.GONE);
        try {
            UserInfo userInfo = UserInfoDAO.getUserInfo(this);
            if (userInfo != null) {
                String headImage = userInfo.user_head_image;
                if (TextUtils.isEmpty(headImage)) {
                    CompanyUser currentUser = CompanyDAO.getCompanyUserByEasiioId(this, mUserId, String.valueOf(mUserId));
                    if (currentUser != null) {
                        headImage = currentUser.head_image;
                    }
                }
                if (!TextUtils.isEmpty(headImage)) {
                    new Thread(new LoadImageRunnable(mHandler, 1001, headImage)).start();
                }
                boolean isRegisterUser = (EasiioProviderHelper.getRegisterFlag(this) == 1);
                if (!TextUtils.isEmpty(userInfo.easiio_phone) && !isRegisterUser) {
                    // If isChinesePhone accepts the digits after +86, they are shown without the
                    // prefix. Otherwise +86 is replaced by 0, so "+862112345678" would show as
                    // "02112345678" when rejected.
                    if (userInfo.easiio_phone.startsWith("+86")) {
                        String number = userInfo.easiio_phone.substring(3);
                        if (UserInfoUtils.isChinesePhone(number)) {
                            // Only this in-memory UserInfo object changes; nothing here writes it
                            // back.
                            userInfo.easiio_phone = userInfo.easiio_phone.substring(3);
                        } else {
                            userInfo.easiio_phone = userInfo.easiio_phone.replace("+86", "0");
                        }
                    }
                    mEasiioPhoneTextView.setText(getResources().getString(R.string.easiio_phone, userInfo.easiio_phone));
                    mEasiioPhoneView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the phone row stays hidden from the first step.
            MarketLog.e(TAG, "updateUserInfo failed, e = " + e.toString());
        }
    }
}
