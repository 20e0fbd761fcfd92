package com.norvorix.singlelead.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The byte rules the device frames, the recording files and the transfer resume rely on. */
public class StringUtilTest {

    @Test
    public void ecgFrameDecodesAsDataHandleThreadReadsIt() {
        short[] samples = {0, 1, -1, 300, -300, Short.MAX_VALUE, Short.MIN_VALUE};
        // AA AA 01 len payload xor, samples as int16 little-endian
        byte[] frame = new byte[4 + samples.length * 2 + 1];
        frame[0] = (byte) 0xaa;
        frame[1] = (byte) 0xaa;
        frame[2] = 0x01;
        frame[3] = (byte) (samples.length * 2);
        byte xor = (byte) (frame[2] ^ frame[3]);
        for (int i = 0; i < samples.length; i++) {
            frame[4 + 2 * i] = (byte) samples[i];
            frame[5 + 2 * i] = (byte) (samples[i] >> 8);
            xor ^= (byte) (frame[4 + 2 * i] ^ frame[5 + 2 * i]);
        }
        frame[frame.length - 1] = xor;

        assertEquals(frame[frame.length - 1], StringUtil.calculateXor(frame));
        ArrayList<Short> ecg = (ArrayList<Short>) StringUtil.dataPackedConvert2(StringUtil.changeNumber(frame), 1).get(0);
        List<Short> expected = new ArrayList<>();
        for (short s : samples) expected.add(s);
        assertEquals(expected, ecg);
        // a short recording saves each sample with short2Bytes_LH: the same bytes as on the wire
        for (int i = 0; i < ecg.size(); i++) {
            assertArrayEquals(Arrays.copyOfRange(frame, 4 + 2 * i, 6 + 2 * i), StringUtil.short2Bytes_LH(ecg.get(i)));
        }
    }

    @Test
    public void numbersWrittenAreReadBack() {
        // FileTerminateThread stores the transfer progress; FileTransferActivity resumes from its first 4 bytes
        for (long progress : new long[]{0, 70_000, 3_000_000_000L}) {
            assertEquals(progress, StringUtil.getUInt32(Arrays.copyOf(StringUtil.longToByteArray(progress), 4)));
        }
        // MeasureFragment writes the duration as reverse(intToByteArray): little-endian like the rest of the header
        assertEquals(90, StringUtil.getUInt32(StringUtil.reverse(StringUtil.intToByteArray(90))));
        // the user id written with stringToBytes is read back as the same (lower-case) hex
        String userId = "0123456789abcdef0123456789abcdef";
        assertEquals(userId, StringUtil.byte2HexString(StringUtil.stringToBytes(userId.toUpperCase())));
        assertEquals("AA:BB:0C:DD:EE:0F", StringUtil.byteToMac(StringUtil.stringToBytes("aabb0cddee0f")));
    }
}
