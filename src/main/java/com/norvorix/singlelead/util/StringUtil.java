/*
 * Low-level byte helpers for the device protocol. calculateXor and frameData read a frame laid out
 * as header, command, length, data and checksum. unpackSamples turns that data into per-lead
 * signed samples. The other methods convert between numbers, bytes and hex text in one fixed byte
 * order each, so the caller must pick the one that matches the field it reads or writes.
 */
package com.norvorix.singlelead.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节与文本的转换，以及设备帧的解析。
 * 设备帧：AA AA | 命令 | 长度 | 数据[长度] | 校验，多字节整数为小端序。
 */
public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 帧校验：命令、长度和数据各字节的异或（不含帧头和最后的校验字节）
     */
    public static byte calculateXor(byte[] frame) {
        // Index 2 is the command byte, and the loop stops before the last byte, the checksum. For
        // AA AA 01 02 10 20 cs this gives 01^02=03, then ^10=13, then ^20=33.
        byte xor = frame[2];
        for (int i = 3; i < frame.length - 1; i++) {
            xor = (byte) (xor ^ frame[i]);
        }
        return xor;
    }

    /**
     * 取出帧的数据部分 frame[4..4+长度)
     */
    public static byte[] frameData(byte[] frame) {
        // The mask makes lengths 0x80–0xFF read as 128–255 instead of negative. A frame shorter
        // than 4+length makes arraycopy throw.
        int len = frame[3] & 0xff;
        byte[] data = new byte[len];
        System.arraycopy(frame, 4, data, 0, len);
        return data;
    }

    /**
     * 心电数据解包：每个采样点为 16 位有符号小端整数，各导联按采样交错排列
     * （导联0, 导联1, ..., 导联0, ...）。返回每个导联的采样列表，多余的字节忽略。
     */
    public static List<ArrayList<Short>> unpackSamples(byte[] data, int leads) {
        List<ArrayList<Short>> result = new ArrayList<>();
        for (int i = 0; i < leads; i++) {
            result.add(new ArrayList<>());
        }
        // Counts complete sample groups only. For 10 bytes and 2 leads this gives 5 shorts and a
        // count of 2, so the fifth short is dropped. A leads value of 0 throws
        // ArithmeticException.
        int count = data.length / 2 / leads;
        for (int i = 0; i < count; i++) {
            for (int lead = 0; lead < leads; lead++) {
                int offset = (i * leads + lead) * 2;
                // The low byte is masked and the high byte keeps its sign through the shift. For
                // example, 18 FC gives 0xFC18, which is -1000.
                result.get(lead).add((short) ((data[offset] & 0xff) | (data[offset + 1] << 8)));
            }
        }
        return result;
    }

    /**
     * short 转 2 字节，低字节在前
     */
    public static byte[] short2Bytes_LH(short value) {
        // The casts keep the low 8 bits, so 0x1234 becomes {0x34, 0x12}.
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /**
     * short 转 2 字节，高字节在前
     */
    public static byte[] shortToByteArray(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * 4 字节小端序无符号整数
     */
    public static long getUInt32(byte[] bytes) {
        // Each byte is masked into a long, so the result stays within 0..4294967295. Only the
        // first four bytes are read, and fewer than four throws.
        return (bytes[0] & 0xffL) | (bytes[1] & 0xffL) << 8 | (bytes[2] & 0xffL) << 16 | (bytes[3] & 0xffL) << 24;
    }

    /**
     * 取字节的某一位（0 或 1）
     */
    public static byte getBitValue(byte b, int bit) {
        // Bit 0 is the least significant bit.
        return (byte) ((b >> bit) & 1);
    }

    /**
     * long 转 8 字节，低字节在前，前 4 字节可由 getUInt32 读回
     */
    public static byte[] longToByteArray(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            // Each shift moves byte i down to the bottom. For example, 0x0102 gives {02, 01, 0, 0,
            // 0, 0, 0, 0}.
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * int 转 4 字节，高字节在前
     */
    public static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * 字节倒序（返回新数组）
     */
    public static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            result[i] = bytes[bytes.length - 1 - i];
        }
        return result;
    }

    /**
     * 十六进制文本转字节，每 2 个字符一个字节，如 "0a1B" 得到 {0x0a, 0x1b}
     */
    public static byte[] stringToBytes(String hex) {
        // An odd trailing character is ignored, and non-hex characters throw
        // NumberFormatException. For example, "ff" parses to 255 and casts to (byte) -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 字节转十六进制文本，小写、无分隔符，如 {0x41, 0x2c} 得到 "412c"
     */
    public static String byte2HexString(byte[] bytes) {
        return toHexString(bytes, "");
    }

    /**
     * 字节转十六进制文本，小写，字节之间用 separator 分隔
     */
    public static String toHexString(byte[] bytes, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            // The right shift sign-extends negative bytes, so the mask keeps only the high nibble.
            // For example, 0xAB gives -85>>4 = -6, and -6&0x0f = 0xa.
            builder.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * 6 字节转 MAC 地址文本，大写，如 "AA:BB:CC:DD:EE:FF"
     */
    public static String byteToMac(byte[] bytes) {
        return toHexString(bytes, ":").toUpperCase();
    }
}
