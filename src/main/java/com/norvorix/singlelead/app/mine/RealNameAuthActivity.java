/*
 * Shows the real-name verification form and either lets the user submit it or, once verified,
 * shows the saved details read-only. initData reads the cached user model under "user_model". An
 * empty idType means not yet verified; otherwise realNameDone fills in and locks every field.
 * onClick handles the ID type sheet, the date picker and the submit button, which checks the input
 * and passes name, idType and number to the presenter. On success verifySuccess writes the values
 * back into the same cached model and closes the screen, so the next visit opens in the verified
 * state.
 */
package com.norvorix.singlelead.app.mine;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.app.mall.WebViewActivity;
import com.norvorix.singlelead.common.MvpBaseActivity;
import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;
import com.norvorix.singlelead.util.DateUtil;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Arrays;
import java.util.Calendar;

public class RealNameAuthActivity extends MvpBaseActivity<RealNameContract.Presenter> implements RealNameContract.View {

    private QMUITopBar topBar;
    private AppCompatEditText edName, edIdNumber;
    private TextView textIdType, textIdDate;
    private TimePickerView timePickerView;
    public String[] idTypeArray;
    /**
     * Parallel to idTypeArray from resources: index 0, 1 or 2 in one array matches the same index
     * in the other. The sheet and realNameDone both rely on this.
     */
    public String[] idTypeValues = {"idcard", "h/m", "tw"};
    private TextView textRealDone;
    private TextView textTips;
    private UserModel model;
    private QMUIRoundButton btnAuth;
    private QMUILinearLayout layoutIdType;
    private QMUILinearLayout layoutIdDate;
    private QMUIBottomSheet idTypeSheet;
    // 证件类型：身份证“idcard”、港澳通行证“h/m”、台湾通行证“tw”
    private String idType = "idcard";
    private TextView textDesc;

    @Override
    protected RealNameContract.Presenter getPresenter() {
        return new RealNamePresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_realname_auth;
    }

    @Override
    protected void initView() {
        idTypeArray = getResources().getStringArray(R.array.array_id_type);
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.realname_auth));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        edName = findView(R.id.edName);
        edIdNumber = findView(R.id.edIdNumber);
        textIdType = findView(R.id.textIdType);
        textIdDate = findView(R.id.textIdDate);
        layoutIdType = findView(R.id.layoutIdType);
        layoutIdDate = findView(R.id.layoutIdDate);
        btnAuth = findView(R.id.btnAuth);
        textRealDone = findView(R.id.textRealDone);
        textTips = findView(R.id.textTips);
        textDesc = findView(R.id.textDesc);
    }

    @Override
    protected void initData() {
        model = (UserModel) ACache.get(this).getAsObject("user_model");
        // idType acts as the verification flag, and verifySuccess is where this screen fills it
        // in. While it is empty, the tips and the submit button stay visible.
        if (TextUtils.isEmpty(model.idType)) {
            //未实名
            textRealDone.setVisibility(View.GONE);
            textTips.setVisibility(View.VISIBLE);
            btnAuth.setVisibility(View.VISIBLE);
        } else {
            //已实名
            realNameDone(model);
        }
        String desc = textDesc.getText().toString();
        String policyText = getString(R.string.privacy_policy2);
        // 起始位置
        final int startPosition = desc.indexOf(policyText);
        // 结束位置
        final int endPosition = startPosition + policyText.length();
        // The clickable span covers exactly the policy phrase inside the description. For a phrase
        // found at index 10 with length 4, it spans 10 to 14 and the rest stays plain text.
        SpannableStringBuilder builder = new SpannableStringBuilder(desc);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws the link in blue without the default underline.
                ds.setColor(getResources().getColor(R.color.blue));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                //   隐私协议
                Intent intent = new Intent(RealNameAuthActivity.this, WebViewActivity.class);
                //测试环境下的网站
                intent.putExtra("url", "https://testenv.vendor.example/user-protocol/#/fileView?url=https://cdn.vendor.example/files/pdf/ai_patch_privacy_policy_cn.pdf");
                intent.putExtra("title", getResources().getString(R.string.privacy_policy));
                startActivity(intent);
            }
        }, startPosition, endPosition, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textDesc.setText(builder);
        // Without this movement method the TextView ignores taps on the ClickableSpan, so the
        // policy page would never open.
        textDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void realNameDone(UserModel model) {
        textRealDone.setVisibility(View.VISIBLE);
        textTips.setVisibility(View.GONE);
        btnAuth.setVisibility(View.GONE);
        edName.setText(model.realName);
        // Maps the stored code back to its label by position. indexOf gives -1 for a code not in
        // idTypeValues, and Math.max turns that into 0. So "tw" shows idTypeArray[2], and an
        // unknown code shows the first label.
        textIdType.setText(idTypeArray[Math.max(0, Arrays.asList(idTypeValues).indexOf(model.idType))]);
        edIdNumber.setText(model.idNumber);
        // The date is not among the model fields this screen stores, so the locked view leaves it
        // blank.
        textIdDate.setText("");
        edName.setEnabled(false);
        textIdType.setEnabled(false);
        edIdNumber.setEnabled(false);
        textIdDate.setEnabled(false);
        // The wrapping layouts are disabled as well as the text views, so taps no longer reach
        // onClick to reopen the sheet or picker.
        layoutIdDate.setEnabled(false);
        layoutIdType.setEnabled(false);
    }


    @Override
    protected void initListener() {
        // All three views share this activity's onClick, which tells them apart by view id.
        btnAuth.setOnClickListener(this);
        layoutIdType.setOnClickListener(this);
        layoutIdDate.setOnClickListener(this);
    }

    @Override
    public void verifySuccess(String realName, String idType, String idNumber) {
        // Updating and re-saving the cached object is what makes initData take the verified branch
        // next time.
        model.idType = idType;
        model.realName = realName;
        model.idNumber = idNumber;
        ACache.get(this).put("user_model", model);
        // The tip is shown for 1000 ms and the screen finishes at 1200 ms, so the success tip is
        // seen before the screen closes.
        showTips(getString(R.string.operation_succeeded), QMUITipDialog.Builder.ICON_TYPE_SUCCESS, 1000);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            finish();
        }, 1200);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutIdType) {
            // Built once and reused. Item positions 0 to 2 index both idTypeArray and idTypeValues.
            if (idTypeSheet == null) {
                idTypeSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                        .setGravityCenter(true)
                        .setTitle(getString(R.string.select_id_type))
                        .addItem(idTypeArray[0])
                        .addItem(idTypeArray[1])
                        .addItem(idTypeArray[2])
                        .setGravityCenter(true)
                        .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                            dialog.dismiss();
                            // The idType set here is the value the submit button sends. The label
                            // is only what the user sees and what the empty check looks at.
                            textIdType.setText(idTypeArray[position]);
                            idType = idTypeValues[position];
                        })
                        .build();
            }
            idTypeSheet.show();
        }
        if (v.getId() == R.id.layoutIdDate) {
            // Built lazily on the first tap, so the selectable range is fixed at that moment.
            if (timePickerView == null) {
                Calendar startDate = Calendar.getInstance();//起始时间
                Calendar endDate = Calendar.getInstance();//终止时间
                // The upper bound takes the year thirty ahead, the month index one below the
                // current one and the same day of month.
                endDate.set(startDate.get(Calendar.YEAR) + 30, startDate.get(Calendar.MONTH) - 1, startDate.get(Calendar.DAY_OF_MONTH));
                timePickerView = new TimePickerBuilder(this, (date, v1) -> {
                    // The chosen date is only displayed; verify is called without it.
                    String dateStr = DateUtil.getTime(date);
                    textIdDate.setText(dateStr);
                }).setRangDate(startDate, endDate).build();
            }
            timePickerView.show();
        }
        if (v.getId() == R.id.btnAuth) {
            String realName = edName.getText().toString().trim();
            if (TextUtils.isEmpty(realName)) {
                Toast.makeText(this, getString(R.string.input_you_real_name), Toast.LENGTH_SHORT).show();
                return;
            }
            // This checks the label text, not idType. idType starts as "idcard", so if the label
            // already has text, a request goes out with that default until the sheet changes it.
            if (TextUtils.isEmpty(textIdType.getText().toString())) {
                Toast.makeText(this, getString(R.string.select_id_type), Toast.LENGTH_SHORT).show();
                return;
            }
            String idNumber = edIdNumber.getText().toString().trim();
            if (TextUtils.isEmpty(idNumber)) {
                Toast.makeText(this, getString(R.string.input_identification_number), Toast.LENGTH_SHORT).show();
                return;
            }
            // The presenter calls back verifySuccess only on a "200" result. On any other outcome
            // the form stays as it is.
            mPresenter.verify(this, realName, idType, idNumber);
        }
    }
}
