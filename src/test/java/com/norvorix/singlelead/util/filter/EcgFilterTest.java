package com.norvorix.singlelead.util.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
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
}
