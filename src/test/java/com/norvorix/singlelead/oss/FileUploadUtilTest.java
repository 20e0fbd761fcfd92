package com.norvorix.singlelead.oss;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The per-device record of uploaded files: newest first, base names only, one entry per name. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadUtilTest {

    @Test
    public void writeReorderReadRemove() {
        Context context = RuntimeEnvironment.getApplication();
        String mac = "AA:BB:CC:DD:EE:01";
        FileUploadUtil.writeFileInfo(context, mac, "00000001.ECG");
        FileUploadUtil.writeFileInfo(context, mac, "00000002.ECG");
        FileUploadUtil.writeFileInfo(context, mac, "00000003.ECG");
        // uploading the first again moves it to the front instead of adding it twice
        FileUploadUtil.writeFileInfo(context, mac, "00000001.ecg");
        assertEquals(Arrays.asList("00000001", "00000003", "00000002"), FileUploadUtil.getFileInfo(context, mac));
        // another device keeps its own record
        assertEquals(0, FileUploadUtil.getFileInfo(context, "AA:BB:CC:DD:EE:02").size());

        FileUploadUtil.removeFileInfo(context, mac, "00000003.ECG");
        assertEquals(Arrays.asList("00000001", "00000002"), FileUploadUtil.getFileInfo(context, mac));
    }
}
