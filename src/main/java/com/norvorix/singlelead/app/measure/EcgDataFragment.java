/*
 * Page that shows the time at which its data was set up and passes batches of ECG waveform data to
 * an EcgSurfaceView for drawing.
 */
package com.norvorix.singlelead.app.measure;

import android.widget.TextView;

import com.norvorix.singlelead.R;
import com.norvorix.singlelead.common.BaseFragment;
import com.norvorix.singlelead.util.DateUtil;
import com.norvorix.singlelead.view.EcgSurfaceView;
import com.norvorix.singlelead.view.EcgWaveData;

import java.util.ArrayList;
import java.util.Calendar;

public class EcgDataFragment extends BaseFragment {

    private TextView textTime;
    private EcgSurfaceView ecgView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ecg_data;
    }

    @Override
    protected void initView() {
        textTime = findView(R.id.textTime);
        ecgView = findView(R.id.ecg_view);
    }

    @Override
    protected void initData() {
        Calendar calendar = Calendar.getInstance();
        textTime.setText(DateUtil.getTime(calendar.getTime()));
    }

    @Override
    protected void initListener() {

    }

    /**
     * Null or empty batches are dropped, so the view receives only non-empty lists.
     */
    public void notifyData(ArrayList<EcgWaveData> ecgWaveDataList){
        if (null != ecgWaveDataList && ecgWaveDataList.size() > 0) {
            ecgView.notifyData(ecgWaveDataList);
        }
    }

    public void clearData(){
        // Returns without doing anything if called before initView has found the view.
        if (ecgView == null){
            return;
        }
        ecgView.clearWave();
        ecgView.clearData();
    }

}
