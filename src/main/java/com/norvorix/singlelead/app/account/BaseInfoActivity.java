/*
 * Lets the user view and edit a profile (name, sex, birthday, height, weight, a choice from the
 * heart list and a head picture) and submit it through the presenter. initData shows the cached
 * user model at once, then asks the presenter for fresh data. baseInfoSuccess shows that data,
 * caches it again and may lock sex and birthday. Saving runs in two stages: a pending cropped
 * image is uploaded first, then uploadImageSuccess clears cropPath and calls checkData again with
 * the returned picture name, which checks the fields and sends the update. When the intent carries
 * a "home" extra, back is blocked and a successful save opens MainActivity.
 */
package com.norvorix.singlelead.app.account;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.FileProvider;

import com.norvorix.singlelead.BaseApp;
import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.MainActivity;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.DateUtil;
import com.norvorix.singlelead.util.FileUtils;
import com.norvorix.singlelead.util.ToastUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * @description: 基本信息页面
 */
public class BaseInfoActivity extends MvpBaseActivity<BaseInfoContract.Presenter> implements BaseInfoContract.View {

    /**
     * Request codes for the camera and album intents; onActivityResult tells the two results apart
     * by these values.
     */
    public static final int REQUEST_CODE_PHOTOS_UPLOAD = 4, REQUEST_CODE_ALBUM_UPLOAD = 5;

    private TextView textSex, textBirthday, textHeight, textWeight, textPacemaker;

    private OptionsPickerView<String> pickerSex,pickerHeight,pickerWeight,pickerPacemaker;

    private TimePickerView pickerBirthday;

    private QMUILinearLayout layoutSex, layoutBirthday, layoutHeight, layoutWeight, layoutPacemaker;

    private AppCompatEditText edName;

    private ImageView userImage;

    private QMUITopBar topBar;

    /**
     * Local path of the last successful crop. A non-empty value means an image still has to be
     * uploaded before the text fields are saved.
     */
    private String cropPath = "";

    /**
     * Cached model loaded in initData; uploadInfoSuccess writes the saved values into it and
     * caches it again.
     */
    private UserModel userModel;

    private QMUIBottomSheet bottomSheet;

    /**
     * Where the camera is told to write the photo, kept so that the camera result can be handed to
     * the cropper.
     */
    private Uri photoUri;

    private boolean isUpdate = false;

    private LinearLayout layoutHeadImage;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_info;
    }

    @Override
    protected BaseInfoContract.Presenter getPresenter() {
        return new BaseInfoPresenter(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.base_info));

        textSex = findView(R.id.textSex);
        textBirthday = findView(R.id.textBirthday);
        textHeight = findView(R.id.textHeight);
        textWeight = findView(R.id.textWeight);
        textPacemaker = findView(R.id.textPacemaker);

        layoutSex = findView(R.id.layoutSex);
        layoutHeadImage = findView(R.id.layoutHeadImage);
        layoutBirthday = findView(R.id.layoutBirthday);
        layoutHeight = findView(R.id.layoutHeight);
        layoutWeight = findView(R.id.layoutWeight);
        layoutPacemaker = findView(R.id.layoutPacemaker);

        edName = findView(R.id.edName);

        userImage = findView(R.id.userImage);
    }

    @Override
    protected void initData() {
        // Shows the cached data first, so the form is filled before the network answer arrives.
        userModel = (UserModel) ACache.get(this).getAsObject("user_model");
        setBaseInfo(userModel);
        // The presenter answers through baseInfoSuccess, which refreshes the form again and
        // overwrites the cache.
        mPresenter.baseInfo(this);//查询用户的基础信息
    }

    /**
     * Copies only non-empty fields into the form, so an empty value never clears text that is
     * already shown. In the "home" flow the name is left for the user to type.
     */
    private void setBaseInfo(UserModel data){
        if(!TextUtils.isEmpty(data.name)&&!getIntent().hasExtra("home")){
            edName.setText(data.name);
            edName.setSelection(data.name.length());
        }

        if(!TextUtils.isEmpty(data.sex)){
            textSex.setText(data.sex);
        }

        if(!TextUtils.isEmpty(data.birthday)){
            textBirthday.setText(data.birthday);
        }

        if(!TextUtils.isEmpty(data.height)){
            textHeight.setText(data.height);
        }

        if(!TextUtils.isEmpty(data.weight)){
            textWeight.setText(data.weight);
        }

        if(!TextUtils.isEmpty(data.heart)){
            textPacemaker.setText(data.heart);
        }

        if(!TextUtils.isEmpty(data.headPic)){
            // Server values that don't start with http are treated as relative names and get a
            // fixed image host in front. The user icon shows while loading and on error.
            Glide.with(this).load(data.headPic.startsWith("http") ? data.headPic : "https://images.example/" + data.headPic).
                    circleCrop().placeholder(R.mipmap.icon_user).error(R.mipmap.icon_user).into(userImage);
        }
    }

    @Override
    public void onBackPressed() {
        // In the "home" flow back is ignored, so the user can't leave before saving.
        if(!getIntent().hasExtra("home")){
            super.onBackPressed();
        }
    }

    @Override
    protected void initListener() {
        layoutSex.setOnClickListener(this);
        layoutBirthday.setOnClickListener(this);
        layoutHeight.setOnClickListener(this);
        layoutWeight.setOnClickListener(this);
        layoutPacemaker.setOnClickListener(this);
        layoutHeadImage.setOnClickListener(this);

        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            if(!getIntent().hasExtra("home")){
                finish();
            }else{
                Toast.makeText(this, R.string.please_complete_the_data, Toast.LENGTH_SHORT).show();
            }
        });

        // Save starts with no picture name; checkData decides whether a pending crop must be
        // uploaded first.
        topBar.addRightTextButton(getResources().getString(R.string.save), R.id.save).setOnClickListener(v -> {
            checkData("");
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutSex) {
            // Each picker is built on first tap and kept, so a later tap reopens the same picker
            // with its last choice.
            if (pickerSex == null) {
                String[] stringArray = getResources().getStringArray(R.array.array_gender);
                List<String> sexList = new ArrayList<>(Arrays.asList(stringArray));
                pickerSex = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    // options1 is the index of the chosen row in the same list given to setPicker,
                    // so it maps straight back to the label.
                    textSex.setText(sexList.get(options1));
                }).build();
                pickerSex.setPicker(sexList);
            }
            pickerSex.show();
        }

        if (v.getId() == R.id.layoutBirthday) {
            if (pickerBirthday == null) {
                pickerBirthday = new TimePickerBuilder(this, (date, v1) -> {
                    textBirthday.setText(DateUtil.getTime(date));
                }).build();
            }
            pickerBirthday.show();
        }

        if (v.getId() == R.id.layoutHeight) {
            if (pickerHeight == null) {
                List<String> heightList = new ArrayList<>(); // 身高数据，单位为 cm
                // Options run from 50cm to 250cm, 201 entries. Index 110 preselects 50+110 =
                // 160cm. The cm suffix is stripped, so only the number is shown and saved.
                for (int i = 50; i < 251; i++) {
                    heightList.add(i + "cm");
                }
                pickerHeight = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    textHeight.setText(heightList.get(options1).replace("cm", ""));
                }).build();
                pickerHeight.setPicker(heightList);
                pickerHeight.setSelectOptions(110);
            }
            pickerHeight.show();
        }

        if (v.getId() == R.id.layoutWeight) {
            if (pickerWeight == null) {
                List<String> weightList = new ArrayList<>(); // 体重数据，单位为 kg
                // Options run from 5kg to 130kg. Index 45 preselects 5+45 = 50kg, and the kg
                // suffix is stripped the same way.
                for (int i = 5; i < 131; i++) {
                    weightList.add(i + "kg");
                }
                pickerWeight = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    textWeight.setText(weightList.get(options1).replace("kg", ""));
                }).build();
                pickerWeight.setPicker(weightList);
                pickerWeight.setSelectOptions(45);
            }
            pickerWeight.show();
        }

        if (v.getId() == R.id.layoutPacemaker) {
            if (pickerPacemaker == null) {
                String[] stringArray = getResources().getStringArray(R.array.array_heart);
                List<String> heartList = new ArrayList<>(Arrays.asList(stringArray));
                pickerPacemaker = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    textPacemaker.setText(heartList.get(options1));
                }).build();
                pickerPacemaker.setPicker(heartList);
            }
            pickerPacemaker.show();
        }

        if (v.getId() == R.id.layoutHeadImage) {
            showSelectDialog();
        }
    }

    @Override
    public void baseInfoSuccess(UserModel data) {
        setBaseInfo(data);
        ACache.get(this).put("user_model", data);
        if(!TextUtils.isEmpty(data.idNumber)){//有身份证号的就代表绑定过身份证了，性别和年龄也就不可以修改了
            // Both clickable and enabled are turned off and the arrows hidden, so the sex and
            // birthday pickers can no longer be opened.
            layoutSex.setClickable(false);
            layoutBirthday.setClickable(false);
            layoutSex.setEnabled(false);
            layoutBirthday.setEnabled(false);
            findView(R.id.rightSex).setVisibility(View.GONE);
            findView(R.id.rightBirthday).setVisibility(View.GONE);
        }
    }

    @Override
    public void uploadImageSuccess(String content) {
        isUpdate = true;
        // Clearing cropPath makes the next checkData take the field-checking branch instead of
        // uploading again, which ends the two-stage save.
        cropPath = "";
        checkData(content);
    }

    @Override
    public void uploadInfoSuccess(HashMap<String, String> keyMap) {
        // Only keys that were sent are merged, so the cached model matches what was saved without
        // another fetch.
        if(keyMap.containsKey("name")){
            userModel.name = keyMap.get("name");
        }
        if(keyMap.containsKey("sex")){
            userModel.sex = keyMap.get("sex");
        }
        if(keyMap.containsKey("birthday")){
            userModel.birthday = keyMap.get("birthday");
        }
        if(keyMap.containsKey("height")){
            userModel.height = keyMap.get("height");
        }
        if(keyMap.containsKey("weight")){
            userModel.weight = keyMap.get("weight");
        }
        if(keyMap.containsKey("heart")){
            userModel.heart = keyMap.get("heart");
        }
        if(keyMap.containsKey("headPic")){
            userModel.headPic = keyMap.get("headPic");
        }
        userModel.isCreate = 1;
        // After caching, navigation waits one second. In the "home" flow it also stores user_login
        // as "1" and opens MainActivity before this screen finishes.
        ACache.get(this).put("user_model", userModel);
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            if(getIntent().hasExtra("home")){
                ACache.get(this).put("user_login", "1");
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        },1000);
    }

    /**
     * Either uploads the pending crop or, once none is pending, requires all six text fields to be
     * non-empty and sends them. headImage is added only when non-empty, so a save without a new
     * picture leaves headPic out. Example: a save tap with a crop goes to uploadImage, and the
     * upload result comes back here with cropPath empty and the returned name.
     */
    private void checkData(String headImage) {
        if(TextUtils.isEmpty(cropPath)){
            String name = edName.getText().toString().trim();
            String sex = textSex.getText().toString();
            String birthday = textBirthday.getText().toString();
            String height = textHeight.getText().toString();
            String weight = textWeight.getText().toString();
            String heart = textPacemaker.getText().toString();
            if(TextUtils.isEmpty(name)||TextUtils.isEmpty(sex)||TextUtils.isEmpty(birthday)||TextUtils.isEmpty(height)||TextUtils.isEmpty(weight)||TextUtils.isEmpty(heart)){
                ToastUtil.showWarn(this,getString(R.string.basic_information_is_mandatory));
            }else{
                HashMap<String,String> hashMap = new HashMap<>();
                hashMap.put("name",name);
                hashMap.put("sex",sex);
                hashMap.put("birthday",birthday);
                hashMap.put("height",height);
                hashMap.put("weight",weight);
                hashMap.put("heart",heart);
                if(!TextUtils.isEmpty(headImage)){
                    hashMap.put("headPic", headImage);
                }
                mPresenter.updateInfo(this,hashMap);
            }
        }else{
            // Only the upload runs now; the fields are checked after uploadImageSuccess calls back
            // in.
            mPresenter.uploadImage(new File(cropPath));
        }
    }

    private void showSelectDialog() {
        // The sheet is built once. Position 0 is the album item and position 1 the camera item, in
        // addItem order.
        if (bottomSheet == null) {
            QMUIBottomSheet.BottomListSheetBuilder builder = new QMUIBottomSheet.BottomListSheetBuilder(this)
                    .addItem(getResources().getString(R.string.select_from_album))
                    .addItem(getResources().getString(R.string.take_photo))
                    .setTitle(getString(R.string.upload_image))
                    .setGravityCenter(true)
                    .setCancelText(getResources().getString(R.string.cancel))
                    .setAddCancelBtn(true);
            bottomSheet = builder.setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                dialog.dismiss();
                if (position == 0) {
                    //相册选择
                    openAlbum(REQUEST_CODE_ALBUM_UPLOAD);
                }
                if (position == 1) {
                    //相机选择
                    openCamera(REQUEST_CODE_PHOTOS_UPLOAD);
                }
            }).build();
        }
        bottomSheet.show();
    }

    public void openAlbum(int code) {
        // If the permission is refused, nothing happens and no message is shown.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                Intent camera = new Intent(Intent.ACTION_PICK);
                camera.setType("image/*");
                startActivityForResult(camera, code);
            }
        });
    }

    public void openCamera(int code) {
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = getDestinationUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(this, "com.norvorix.singlelead.fileProvider", new File(photoUri.getPath()));
                } else {
                    photoUri = getDestinationUri();
                }
                // EXTRA_OUTPUT makes the camera write the full photo to this URI.
                camera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(camera, code);
            }
        });
    }

    //拍照图片的保存路径
    private Uri getDestinationUri() {
        // The current time in milliseconds gives each capture a distinct file name.
        String fileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        return Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album result: the picked content URI is resolved to a file path and sent to UCrop for a
        // square JPEG at quality 100, at most 500x500.
        if (requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == RESULT_OK) {//相册
            String path = FileUtils.getPath(BaseInfoActivity.this, data.getData());
            File cropFile = FileUtils.initCropImage(BaseInfoActivity.this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(100);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // FileUtils.initCropImage supplies the file the cropped image is written to.
            UCrop.of(Uri.fromFile(new File(path)), Uri.fromFile(cropFile))
                    .withOptions(options)
                    .withAspectRatio(1,1)
                    .withMaxResultSize(500,500)
                    .start(this);
        }

        // The camera result carries no data URI, so the photo is read from photoUri, which was set
        // before the camera was launched.
        if (requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == RESULT_OK) {//相机
            Uri cropFile = Uri.fromFile(FileUtils.initCropImage(BaseInfoActivity.this));
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(100);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(photoUri, cropFile)
                    .withOptions(options)
                    .withAspectRatio(1,1)
                    .withMaxResultSize(500,500)
                    .start(BaseInfoActivity.this);
        }

        // Crop result: the crop is only shown and remembered here, and the upload waits until the
        // user taps save.
        if(requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null){//裁剪成功
            // The output URI is turned back into a path so that checkData can upload it as a File.
            cropPath = FileUtils.getPath(this, UCrop.getOutput(data));
            Glide.with(this).load(new File(cropPath)).circleCrop().into(userImage);
            if (BaseApp.isDebug) {
                Log.i("lsy","cropPath is " + cropPath);
            }
        }
    }
}
