/*
 * Builds synthetic lead data, packs it into one frame-interleaved sample buffer for
 * EcgFilter.doFilter, and unpacks the returned array into a map keyed by lead id. testFilter
 * passes filter eight leads (I, II and V1–V6), each holding the ramp 0–249, and drops the result.
 * When the input has no Pacer lead, filter adds a zero-valued Pacer channel, so the id list handed
 * to the filter always includes LEAD_Pacer.
 */
package com.norvorix.singlelead.util.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Test {

    EcgFilter mEcgFilter = new EcgFilter();

    public void testFilter() {
        Map<Integer, ArrayList<Short>> maps = new HashMap<>();

        byte[] leads = new byte[8];
        int index = 0;
        for (int i = EcgDataContext.LEAD_I; i <= EcgDataContext.LEAD_II; i++, index++) {
            leads[index] = (byte) i;
        }

        for (int i = EcgDataContext.LEAD_V1; i <= EcgDataContext.LEAD_V6; i++, index++) {
            leads[index] = (byte) i;
        }


        ArrayList<Short> datas;
        for (int i = 0; i < leads.length; i++) {

            datas = new ArrayList<>();
            for (int j = 0; j < 250; j++) {
                datas.add((short) j);
            }
            maps.put((int) leads[i], datas);
        }
        filter(maps, leads);
    }

    // 获取过滤之后的导联数据
    public Map<Integer, ArrayList<Short>> filter(Map<Integer, ArrayList<Short>> mecg, byte[] leadids) {
        Map<Integer, ArrayList<Short>> result = new HashMap<>();
        int maxsize = 0;
        for (Map.Entry<Integer, ArrayList<Short>> entry : mecg.entrySet()) {
            // Only the first entry with a non-zero size sets maxsize, and HashMap order decides
            // which entry that is, so every lead must hold the same number of samples.
            if (maxsize <= 0)
                maxsize = entry.getValue().size();
        }
        int nLeadCount = mecg.size();
        boolean bFindPacer = false;
        // Reserves one extra slot in leadIds for a Pacer channel when the input lacks one.
        if (!mecg.containsKey(EcgDataContext.LEAD_Pacer)){
            nLeadCount++;
        }

        byte[] leadIds = new byte[nLeadCount];
        System.arraycopy(leadids, 0, leadIds, 0, leadids.length);
        for (int i = 0; i < nLeadCount; i++){
            if (EcgDataContext.LEAD_Pacer == leadIds[i]){
                bFindPacer = true;
                break;
            }
        }
        if (!bFindPacer) {
            // The reserved last slot is still zero after the copy, so it is set to LEAD_Pacer (18)
            // here.
            leadIds[leadIds.length - 1] = EcgDataContext.LEAD_Pacer;
        }

        // Example: eight leads without Pacer give nLeadCount 9, so 250 samples need 9 × 250 = 2250
        // shorts.
        short[] ecg_buff = new short[maxsize * nLeadCount];
        List<ArrayList<Short>> list = new ArrayList<>();
        for (byte leadid : leadids) {
            list.add(mecg.get((int) leadid));
        }
        int offset = 0;
        for (int i = 0; i < maxsize; i++) {
            // Within a frame the channels follow the order of leadids, as leadIds tells the filter.
            Iterator<ArrayList<Short>> iterator = list.iterator();
            while (iterator.hasNext()) {
                ArrayList<Short> value = iterator.next();
                ecg_buff[offset++] = value.get(i);
            }
            if (!bFindPacer) {
                // A zero sample for the added Pacer channel closes each frame.
                ecg_buff[offset++] = 0;
            }
        }

        short[] body = mEcgFilter.doFilter(ecg_buff, leadIds, true, true);

        for (int i = 0; i < leadids.length; i++) {
            ArrayList<Short> ecgs = new ArrayList<>();
            byte leadid = leadids[i];
            // The returned array is read as lead-major blocks of maxsize samples, not as frames.
            // Only leadids is walked, so the Pacer block is never copied out.
            int offset_lead = i * maxsize;
            for (int j = 0; j < maxsize; j++) {
                ecgs.add(body[offset_lead + j]);
            }
            result.put((int) leadid, ecgs);
        }
        return result;
    }
}
