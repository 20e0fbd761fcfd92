package com.norvorix.singlelead.util.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The software filter as DataHandleThread runs it on the live stream: each packet's samples are fed
 * as leads 0, 1 and 2 to one long-lived filter, and lead 1 of the result is shown.
 */
public class EcgFilterTest {

    private static final int RATE = 250;

    /** Amplitude of the component at freq Hz in x[from..to). */
    private static double amplitude(List<Short> x, int from, int to, double freq) {
        double re = 0, im = 0;
        for (int i = from; i < to; i++) {
            double a = 2 * Math.PI * freq * i / RATE;
            re += x.get(i) * Math.cos(a);
            im += x.get(i) * Math.sin(a);
        }
        return 2 * Math.hypot(re, im) / (to - from);
    }

    @Test
    public void damps50HzHumAndKeepsSlowWave() {
        com.norvorix.singlelead.util.filter.Test test = new com.norvorix.singlelead.util.filter.Test();
        List<Short> out = new ArrayList<>();
        // 12 s of a 2 Hz wave (about 1 mV) with a 50 Hz hum of half its size, in packets of 25
        for (int start = 0; start < RATE * 12; start += 25) {
            ArrayList<Short> ecg = new ArrayList<>();
            for (int i = start; i < start + 25; i++) {
                double t = (double) i / RATE;
                ecg.add((short) Math.round(200 * Math.sin(2 * Math.PI * 2 * t) + 100 * Math.sin(2 * Math.PI * 50 * t)));
            }
            Map<Integer, ArrayList<Short>> map = new HashMap<>();
            map.put(0, ecg);
            map.put(1, ecg);
            map.put(2, ecg);
            List<Short> lead = test.filter(map, new byte[]{0, 1, 2}).get(1);
            assertEquals(25, lead.size());
            out.addAll(lead);
        }
        // after the filter has settled (its delay is under 2 s)
        double hum = amplitude(out, RATE * 6, RATE * 12, 50);
        double wave = amplitude(out, RATE * 6, RATE * 12, 2);
        assertTrue("50 Hz left: " + hum, hum < 5);
        assertEquals(200, wave, 20);
    }

    @Test
    public void eachLeadKeepsItsOwnSamplesInTheCallersOrder() {
        ArrayList<Short> wave = new ArrayList<>(), flat = new ArrayList<>(Collections.nCopies(RATE * 4, (short) 0));
        for (int i = 0; i < RATE * 4; i++) wave.add((short) Math.round(200 * Math.sin(2 * Math.PI * 2 * i / RATE)));
        Map<Integer, ArrayList<Short>> map = new HashMap<>();
        map.put(0, flat);
        map.put(1, wave);
        Map<Integer, ArrayList<Short>> out = new com.norvorix.singlelead.util.filter.Test().filter(map, new byte[]{1, 0});
        assertEquals(flat, out.get(0));
        assertTrue(Collections.max(out.get(1)) > 100);
    }

    @Test
    public void marksAPacerPulseOnASingleLead() {
        // lead I and the pacer flag, interleaved: a 4-sample pulse after 100 quiet samples
        short[] in = new short[2 * 1000];
        for (int i = 100; i < 104; i++) in[2 * i + 1] = EcgDataContext.PACER_PLUS_MARK;
        short[] out = new EcgFilter().doFilter(in, new byte[]{EcgDataContext.LEAD_I, EcgDataContext.LEAD_Pacer}, true, true);
        int marks = 0;
        for (short v : out) if (v == 74) marks++;
        assertEquals(4, marks);
    }

    @Test
    public void twelveLeadFilterReadsTheGivenSamples() {
        EcgFilter filter = new EcgFilter();
        filter.doFilter(new short[2], new byte[]{EcgDataContext.LEAD_I, EcgDataContext.LEAD_Pacer}, true, true);
        // 12 lead blocks then the pacer flag block; only lead I carries a signal
        int n = 600;
        int[] in = new int[13 * n], out = new int[12 * n];
        Arrays.fill(in, 0, n, 1000);
        filter.filter(out, in, n);
        assertTrue(out[12 * (n - 1)] != 0);
        for (int i = 0; i < out.length; i++) if (i % 12 != 0) assertEquals(0, out[i]);
    }
}
