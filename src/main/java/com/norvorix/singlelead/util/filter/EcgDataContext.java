package com.norvorix.singlelead.util.filter;

/**
 * Lead ids, also used as map keys and as byte values in lead id arrays. Ids 0..20 are ECG leads,
 * 40..49 are motion channels, and 21..39 are unused.
 */
public class EcgDataContext {

    public static final short ECG_PACER_PLUS_PP = 0x3E;
    public static final short PACER_PLUS_PP = 0x67;
    public static final short PACER_PLUS_MARK = 0x3E;
    public static final short FAKE_PACER_PLUS_MARK = 0x1F;
    /**
     * The highest id defined here, LEAD_LEAD_MS = 49, is below this bound, so every id is less
     * than 50.
     */
    public static final int MAX_ECG_LEAD = 50;
    private static final int VOLTAGE_PP_1MV = 207;
    private static final float DATA_ECG_PACER_PLUS_PP = 0.3f;
    private static final float DATA_PACER_PLUS_PP = 0.5f;
    public static final int LEAD_I = 0;          // I 导联
    public static final int LEAD_II = 1;          // II 导联
    public static final int LEAD_III = 2;          // III 导联
    public static final int LEAD_aVR = 3;          // aVR 导联
    public static final int LEAD_aVL = 4;          // aVL 导联
    public static final int LEAD_aVF = 5;          // aVF 导联
    public static final int LEAD_V1 = 6;          // V1 导联
    public static final int LEAD_V2 = 7;          // V2 导联
    public static final int LEAD_V3 = 8;          // V3 导联
    public static final int LEAD_V4 = 9;          // V4 导联
    public static final int LEAD_V5 = 10;          // V5 导联
    public static final int LEAD_V6 = 11;          // V6 导联
    public static final int LEAD_V7 = 12;          // V7 导联
    public static final int LEAD_V8 = 13;          // V8 导联
    public static final int LEAD_V9 = 14;          // V9 导联
    public static final int LEAD_V3R = 15;          // V3R 导联
    public static final int LEAD_V4R = 16;          // V4R 导联
    public static final int LEAD_V5R = 17;          // V5R 导联
    public static final int LEAD_Pacer = 18;          // Pacer 起搏脉冲导联
    public static final int LEAD_CR = 19;          // CR 导联
    public static final int LEAD_AR = 20;          // AR 导联

    /**
     * Motion channels are numbered from 40, which leaves room for more ECG ids below them.
     */
    public static final int LEAD_GYRO_AX = 40;          // 陀螺仪-Accel-x 导联
    public static final int LEAD_GYRO_AY = 41;          // 陀螺仪-Accel-y 导联
    public static final int LEAD_GYRO_AZ = 42;          // 陀螺仪-Accel-z 导联
    public static final int LEAD_GYRO_WX = 43;          // 陀螺仪-Gyro-x 导联
    public static final int LEAD_GYRO_WY = 44;          // 陀螺仪-Gyro-y 导联
    public static final int LEAD_GYRO_WZ = 45;          // 陀螺仪-Gyro-z 导联
    public static final int LEAD_GYRO_ROLL  = 46;
    public static final int LEAD_GYRO_PITCH = 47;
    public static final int LEAD_GYRO_YAW   = 48;

    public final static int MAX_LEAD_PAD = 10;
    public static final int LEAD_LEAD_MS = 49;
}
