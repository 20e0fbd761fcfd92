/*
 * Filters multichannel ECG one time sample at a time. Each sample passes through an FIR notch
 * stage, an optional 29-tap FIR low-pass and a recursive high-pass whose output lines up with the
 * input from 250 samples earlier, all kept in ring buffers. doFilter drives the main path: it
 * counts usable leads, sizes the fill buffers and calls the eight-argument filter, which reads
 * each sample plus a trailing pulse-mark channel and hands it to filter_pace_delay. That method
 * holds samples in a 50-column window so a pacing mark can be judged with 24 samples of lookahead,
 * flags accepted runs in the pace_buf ring, and, when a flag comes round again, replaces the
 * output with the last pre-pulse values plus fixed offsets. Most filter state is static, so
 * instances share it and every constructor call (through OnInit) resets it; samples must arrive in
 * time order.
 */
package com.norvorix.singlelead.util.filter;

import com.norvorix.singlelead.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;

public class EcgFilter {

	/**
	 * Width of every per-channel filter buffer; the lp, hp and notch stages index columns
	 * 0..chs_cnt-1, so chs_cnt must not exceed 12. pace_buf and marrFilterDelayBuf add one more
	 * slot, index CHN, for the pulse mark.
	 */
	private static final int CHN = 12;

	// LP40_250 滤波 ----------START---------------------- LP40_250
	private static final int LP40_250_BUFF_LENGTH = 29;
	/**
	 * Symmetric kernel whose taps sum to 1024 (307 on each side of the centre 410), so the >> 10
	 * in lp40_250 keeps a constant input unchanged: 29 samples of 100 sum to 102400, shifted down
	 * to 100.
	 */
	private static final int[] coffs_lp40_250 = { -1, -1, 2, 4, 0, -10, -9, 13, 31, 0, -62, -56, 90, 306, 410, 306, 90, -56, -62, 0, 31, 13, -9, -10, 0, 4, 2, -1, -1 };
	/**
	 * Ring position shared by all channels and all instances; lp40_250 writes the new sample here
	 * and advances it once per call, so each call must carry one time sample for every channel.
	 */
	private static int lp40_250_index = 0;
	private static int[][] lp40_250_buff;

	// LP40_250 滤波 ----------END----------------------LP40_250

	// HP067_250 滤波 ----------START---------------------- HP067_250
	private static final int HP067_250_BUFF_LENGTH = 500;
	/**
	 * Equals 250 squared, the m^2 divisor of the recurrence in hp067_250 with m = 250.
	 */
	private static final int HP067_250_COL = 62500;
	/**
	 * Position in the 500-slot history; because 500 is 2m, the slot about to be overwritten still
	 * holds the sample from 2m calls ago.
	 */
	private static int hp067_250_index = 0;
	private static int[][] hp067_250_buff;
	/**
	 * Per-channel s(n-1) and s(n-2) of the recurrence, kept as long because s is a running double
	 * sum of input differences.
	 */
	private static long[] hp067_250_buff_y1;
	private static long[] hp067_250_buff_y2;

	/**
	 * Construction time; calEcgFilterData compares the elapsed time with HP_TIME_ENABLE before it
	 * gathers any baseline blocks.
	 */
	private long hpDisableStart = System.currentTimeMillis();
	private int HP_TIME_ENABLE = 1000 * 3 * 2;
	private boolean baseTimeEnable = false;
	
	/**
	 * Per-lead offset from calbaseline, subtracted by calEcgFilterData once baselineEnable is set.
	 * isNewCal stays true, so collection restarts after every computed baseline.
	 */
	private int[] baseline = new int[CHN];
	private boolean baselineEnable = false;
	private boolean isNewCal = true;
	// HP067_250 滤波 ----------END----------------------HP067_250

	private static final int MAX_PACER_BUF_LENGTH = 50;
	/**
	 * Fixed amounts added to an output sample when a pace flag is reported: channel 0 gets 74,
	 * channel 1 gets 98, every other channel 41.
	 */
	private static final int V_PACER_PLUS_VALUE     = 41;
	private static final int I_PACER_PLUS_VALUE     = 74;
	private static final int II_PACER_PLUS_VALUE    = 98;

	// NOTCH50_250 滤波START------------------------------------
	private static final int COFFS_NOTCH50_250_BUFF_LENGTH = 345;
	/**
	 * 345-tap kernel for notch50_250; its tap centre is (345 - 1) / 2 = 172, which is how many
	 * samples the subtracted input is delayed.
	 */
	private static final int[] coffs_notch50_250 = { -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 1, 2, 1, -2, -2, 1, 2, 1,
			-2, -2, 1, 3, 1, -2, -2, 1, 3, 1, -3, -3, 1, 4, 1, -3, -3, 1, 4, 1, -4, -4, 2, 5, 2, -5, -5, 2, 6, 2, -5, -5, 2, 7, 2, -6, -6, 2, 8, 3, -7, -7, 3, 9, 3,
			-8, -8, 3, 10, 3, -9, -9, 3, 11, 4, -9, -10, 4, 12, 4, -10, -11, 4, 13, 4, -11, -11, 4, 15, 5, -12, -12, 5, 16, 5, -13, -13, 5, 17, 5, -14, -14, 6,
			18, 6, -15, -15, 6, 19, 6, -16, -16, 6, 20, 6, -17, -17, 6, 21, 7, -17, -17, 7, 22, 7, -18, -18, 7, 23, 7, -19, -19, 7, 23, 7, -19, -19, 7, 24, 7, -19,
			-20, 7, 24, 8, -20, -20, 8, 25, 8, -20, -20, 8, 25, 8, -20, -20, 8, 24, 8, -20, -20, 8, 25, 8, -20, -20, 8, 25, 8, -20, -20, 8, 24, 7, -20, -19, 7, 24,
			7, -19, -19, 7, 23, 7, -19, -19, 7, 23, 7, -18, -18, 7, 22, 7, -17, -17, 7, 21, 6, -17, -17, 6, 20, 6, -16, -16, 6, 19, 6, -15, -15, 6, 18, 6, -14, -14,
			5, 17, 5, -13, -13, 5, 16, 5, -12, -12, 5, 15, 4, -11, -11, 4, 13, 4, -11, -10, 4, 12, 4, -10, -9, 4, 11, 3, -9, -9, 3, 10, 3, -8, -8, 3, 9, 3, -7, -7,
			3, 8, 2, -6, -6, 2, 7, 2, -5, -5, 2, 6, 2, -5, -5, 2, 5, 2, -4, -4, 1, 4, 1, -3, -3, 1, 4, 1, -3, -3, 1, 3, 1, -2, -2, 1, 3, 1, -2, -2, 1, 2, 1, -2, -2,
			1, 2, 1, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1, -1, 0, 1, 0, -1 };
	private static int coffs_notch50_250_index = 0;
	private static int[][] coffs_notch50_250_buff;
	// NOTCH50_250 滤波END---------------------------------------
	// NOTCH50_250 滤波START------------------------------------
	private static final int COFFS_NOTCH50_250_NEW_BUFF_LENGTH = 45;
	private static final int[] coffs_notch50_250_new = { -4, 2, 7, 2, -6, -7, 3, 10, 3, -9, -9, 4, 13, 4, -11, -11, 4, 15, 5, -12,
			-12, 5, 15, 5, -12, -12, 5, 15, 4, -11, -11, 4, 13, 4, -9, -9, 3, 10, 3, -7, -6, 2, 7, 2, -4 };
	private static int coffs_notch50_250_new_index = 0;
	private static int[][] coffs_notch50_250_new_buff;
	private static final boolean ENABLE_NEW_FILTER = false;
	// NOTCH50_250 滤波END---------------------------------------

	private static final int PACE_BUFF_LENGTH = 436;
	private static final int PACE_HP_BUFF_LENGTH = 422;
	/**
	 * Rows are time slots. filter_pace stores pulse deviations in columns 0..CHN-1;
	 * filter_pace_delay stores filtered outputs there and a run flag in column nChannalCount.
	 */
	private static int[][] pace_buf;
	private static int pace_buf_index = 0;
	/**
	 * Slot written by the previous filter_pace_delay call; read at the start of an accepted run to
	 * capture the output just before the pulse.
	 */
	private static int pace_buf_PreIndex = 0;
	// 记忆关联数：DATA_OFFSET
	private static int DATA_OFFSET = MAX_PACER_BUF_LENGTH / 2; // 延时窗口的中心位置

	/**
	 * An accepted pacing run holds 3 to 5 consecutive marked samples; runs of 1 or 2, or of 6 and
	 * more, are relabelled as fake.
	 */
	private static final int MIN_PACER_PLUS_CNT = 3;
	private static final int MAX_PACER_PLUS_CNT = 5;
	// 判断为不存在起搏的波形长度
	private static final int HALF_QUEUE_DATA_LENGTH = 50 / 2;
	/**
	 * A run that starts after unmarked samples is accepted only if at least 25 zero marks precede
	 * the centre; columns 0..24 give at most 25, so all of them must be zero.
	 */
	private static final int VALID_AV_INTERVAL = 50 / 2;

	/**
	 * Last input seen while the pulse channel was zero; filter_pace feeds these held values to the
	 * filter during a pulse.
	 */
	private static int[] wave_base; // 基线数据
	/**
	 * Static count of consecutive pace samples, shared by filter_pace_ctrl and filter_pace_delay;
	 * zero means no run is in progress, and only then do the first-detection log and the pre-pulse
	 * capture happen.
	 */
	private static int mPacerPlusCnt = 0;
	private boolean enableHPFilter = true;

	/**
	 * Delay window: rows 0..CHN-1 hold raw channel samples, row CHN holds pulse marks, and after
	 * each shift the columns run from oldest (0) to newest (49).
	 */
	private int[][] marrFilterDelayBuf;
	/**
	 * Set while a rejected run is being relabelled; it keeps later marks of the same run fake
	 * until an unmarked centre sample clears it.
	 */
	private boolean mbFakePace;
	/**
	 * Count of unmarked samples before the current centre; recounted from the window at each run
	 * start and incremented otherwise.
	 */
	private int mPreValidDataNum;
	private int mNewPacerFlagNum;
	private int mPrePacerFlagNum;

	/**************** 公共变量 **********************************/

	private short[] baseTempData;
	
	/**
	 * Once calbaseline sets this, saveData writes nothing more.
	 */
	private boolean save = false;
	File outFile;
	File baselineTxt;
	FileOutputStream ecgOutputStream;
	FileOutputStream baselineStream;

	
	/**
	 * Resets all filter and pacing state to zero and turns the HP flag back on. Most of this state
	 * is static, so the call (which the constructor makes) also resets any other live EcgFilter.
	 * DELAY_CNT becomes 436, and the fill buffers are dropped so that doFilter sizes them again on
	 * its next call.
	 */
	public void OnInit() {
		setEnableHPFilter(true);
		isEnableFillData = false;
		mFillDataCnt = 0;
		mFillDataIndex = 0;
		mCopyDataIndex = 0;
		SRC_ECG_DATA_CNT_PER_LEAD = 0;
		DELAY_CNT = getFilterDelay();
		mSrcEcgDataBuff = null;
		mEcgDataIndexBuff = null;

		mPacerPlusCnt = 0;
		lp40_250_index = 0;
		lp40_250_buff = new int[LP40_250_BUFF_LENGTH][CHN];
		for (int i = 0; i < lp40_250_buff.length; i++) {
			for (int j = 0; j < lp40_250_buff[i].length; j++) {
				lp40_250_buff[i][j] = 0;
			}
		}
		hp067_250_index = 0;
		hp067_250_buff = new int[HP067_250_BUFF_LENGTH][CHN];
		for (int i = 0; i < hp067_250_buff.length; i++) {
			for (int j = 0; j < hp067_250_buff[i].length; j++) {
				hp067_250_buff[i][j] = 0;
			}
		}
		hp067_250_buff_y1 = new long[CHN];
		for (int i = 0; i < hp067_250_buff_y1.length; i++) {
			hp067_250_buff_y1[i] = 0;
		}
		hp067_250_buff_y2 = new long[CHN];
		for (int i = 0; i < hp067_250_buff_y2.length; i++) {
			hp067_250_buff_y2[i] = 0;
		}
		coffs_notch50_250_index = 0;
		coffs_notch50_250_buff = new int[COFFS_NOTCH50_250_BUFF_LENGTH][CHN];
		for (int i = 0; i < coffs_notch50_250_buff.length; i++) {
			for (int j = 0; j < coffs_notch50_250_buff[i].length; j++) {
				coffs_notch50_250_buff[i][j] = 0;
			}
		}
		coffs_notch50_250_new_index = 0;
		coffs_notch50_250_new_buff = new int[COFFS_NOTCH50_250_NEW_BUFF_LENGTH][CHN];
		for (int i = 0; i < coffs_notch50_250_new_buff.length; i++) {
			for (int j = 0; j < coffs_notch50_250_new_buff[i].length; j++) {
				coffs_notch50_250_new_buff[i][j] = 0;
			}
		}
		// One column beyond the channels holds the pace flag written by filter_pace_delay.
		pace_buf = new int[PACE_BUFF_LENGTH][CHN + 1];
		wave_base = new int[CHN];
		for (int i = 0; i < pace_buf.length; i++) {
			for (int j = 0; j < pace_buf[i].length; j++) {
				pace_buf[i][j] = 0;
			}
		}
		for (int i = 0; i < wave_base.length; i++) {
			wave_base[i] = 0;
		}
		ecg_in_UnPacer = new int[CHN + 1];

		mbFakePace = false;
		mPreValidDataNum = 0;
		mPrePacerFlagNum = 0;
		mNewPacerFlagNum = 0;

		pace_buf_index = 0;
		pace_buf_PreIndex = 0;

		marrFilterDelayBuf = new int[CHN + 1][MAX_PACER_BUF_LENGTH];
		for (int i = 0; i < (CHN + 1); i++) {
			for (int j = 0; j < MAX_PACER_BUF_LENGTH; j++) {
				marrFilterDelayBuf[i][j] = 0;
			}
		}

		System.out.println("滤波版本号：v1.0");
	}

	public EcgFilter() {
		OnInit();
	}

	// ///////////////////////////////////////流式数据处理 start//////////////////////////////////////////////////////////
	private static boolean isEnableFillData;
	/**
	 * isEnableFillData turns true once mFillDataCnt reaches DELAY_CNT; mFillDataIndex is the write
	 * column shared by every lead's slice of mSrcEcgDataBuff.
	 */
	private static int mFillDataCnt;
	private static int mFillDataIndex;
	private int mCopyDataIndex;
	// 每个导联缓存数据的个数
	private static int SRC_ECG_DATA_CNT_PER_LEAD = 0;
	// 滤波延时点数
	private static int DELAY_CNT;
	/**
	 * Lead-major ring: lead i owns SRC_ECG_DATA_CNT_PER_LEAD slots starting at
	 * mEcgDataIndexBuff[i], and bp067_40_250 writes one slot per lead per sample.
	 */
	private short[] mSrcEcgDataBuff = null;
	// mEcgDataIndexBuff中存储的是每个导联要存放数据的起始index
	private int[] mEcgDataIndexBuff = null;

	/**
	 * @param ecgDataBuff  : 导联数据
	 * @param leadCodes    ： 导联的列表
	 * @param dataSequence : 导联数组中数据的排放方式
	 * @param enableHP     : 为true时启用低通并使用较短的起搏缓存
	 * @return 只含有效导联的滤波数据
	 */
	public short[] doFilter(short[] ecgDataBuff, byte[] leadCodes, boolean dataSequence,boolean enableHP) {
		// Null arrays, an empty lead list, a length not divisible by the lead count, or no usable
		// lead all return null before any filter state changes.
		if (null == ecgDataBuff || null == leadCodes) {
			return null;
		}
		int i;
		short chCnt = (short) leadCodes.length;
		if (0 == chCnt) {
			return null;
		}

		// For example, 26 values with 13 lead codes give 2 per lead; 25 values would print the
		// remainder 12 and return null.
		if (0 != (ecgDataBuff.length % chCnt)) {
			System.out.println("doFilter :: ecgDataBuf.length%LEAD_COUNT = "
					+ (ecgDataBuff.length % chCnt) + "  !!!!!!!!");
			return null;
		}
		// 每导联数据的个数
		int nLeadEcgDataCnt = ecgDataBuff.length / chCnt;
		if (nLeadEcgDataCnt <= 0) {
			return null;
		}
		// 统计有效导联数
		short valid_lead_Count = 0;
		// Only the count is kept; the filter later reads valid_lead_Count channels plus one
		// trailing mark channel from ecgDataBuff by position, not by code.
		for (i = 0; i < leadCodes.length; i++) {
			if (EcgDataContext.MAX_ECG_LEAD > leadCodes[i] && EcgDataContext.LEAD_Pacer != leadCodes[i]
					&& 17 > leadCodes[i]) {

				valid_lead_Count++;
			}
		}
		if (valid_lead_Count == 0) {
			return null;
		}

		int nSampleCount = nLeadEcgDataCnt * valid_lead_Count;
		int[] nArraySrc = new int[nSampleCount]; // 滤波后的数据

		/* 需要重新定义一个数据大小来存放延时的数据及脉冲标志 */
		if (0 >= SRC_ECG_DATA_CNT_PER_LEAD) {
			// Sized once, from the first call's sample count: with DELAY_CNT 436 and 50 samples
			// per lead this is 536. Later calls keep that size whatever their sample count, until
			// OnInit clears it.
			SRC_ECG_DATA_CNT_PER_LEAD = (DELAY_CNT + nLeadEcgDataCnt * 2);
		}

		// Start offsets of the lead slices; with 536 slots per lead, lead 2 starts at 1072. Built
		// only on the first call, so its lead count is fixed from then on.
		if (null == mEcgDataIndexBuff) {
			mEcgDataIndexBuff = new int[valid_lead_Count];
			for (short j = 0; j < valid_lead_Count; j++) {
				mEcgDataIndexBuff[j] = (SRC_ECG_DATA_CNT_PER_LEAD * j);
			}
		}

		if (null == mSrcEcgDataBuff) {
			mSrcEcgDataBuff = new short[SRC_ECG_DATA_CNT_PER_LEAD
					* valid_lead_Count];

			for (i = 0; i < SRC_ECG_DATA_CNT_PER_LEAD; i++) {
				mSrcEcgDataBuff[i] = 0;
			}
		}

		// Receives the plain filtered samples, interleaved valid_lead_Count per sample; only
		// valid_lead_Count * nLeadEcgDataCnt entries are written.
		int[] FinalData = new int[(valid_lead_Count + 1) * nLeadEcgDataCnt];

		int[] pulse_flag_vals = new int[nLeadEcgDataCnt]; // 脉冲标志

		// Pace ring length: 422 when enableHP is true, 436 otherwise.
		int nDelay = PACE_BUFF_LENGTH;
		if (enableHP) {
			nDelay = PACE_HP_BUFF_LENGTH;
		}

		if (nDelay != CURR_DELAY_CNT_BAK) {
			CURR_DELAY_CNT_BAK = nDelay;
		}
		
		// nArraySrc receives the pace-adjusted output and FinalData the plain filtered output,
		// both interleaved one group of valid_lead_Count values per sample; pulse_flag_vals gets
		// the delayed pace flags.
		filter(nArraySrc, FinalData, ecgDataBuff, pulse_flag_vals, nLeadEcgDataCnt, valid_lead_Count, dataSequence,enableHP);

		short[] trueData = new short[nLeadEcgDataCnt];

		// 最后生成只有有效导联的数据
		short[] showDate = new short[nLeadEcgDataCnt * (valid_lead_Count)];
		// Converts the interleaved result to lead-major blocks: value j of lead i sits at j *
		// valid_lead_Count + i and moves to i * nLeadEcgDataCnt + j. With 2 leads and 3 samples,
		// a0 b0 a1 b1 a2 b2 becomes a0 a1 a2 b0 b1 b2. A block stays zero when leadCodes[i] at
		// that position fails the pacer or range test.
		for (i = 0; i < valid_lead_Count; i++) {
			if (50 > i) {
				short code = leadCodes[i];
				if (EcgDataContext.LEAD_Pacer != code && EcgDataContext.MAX_ECG_LEAD > code) {
					int nStart = nLeadEcgDataCnt * i;
					for (int j = 0; j < nLeadEcgDataCnt; j++) {						
						trueData[j] = (short) (nArraySrc[j * valid_lead_Count + i]);
					}
					System.arraycopy(trueData, 0, showDate, nStart,
							nLeadEcgDataCnt);
				}
			}
		}
		
		return showDate;
	}
	/**
	 * Last pace ring length chosen by doFilter.
	 */
	int CURR_DELAY_CNT_BAK;

	/**
	 * Copy of the input taken before baseline subtraction, so baseline blocks are gathered from
	 * unadjusted samples.
	 */
	private short[] orgEcgData;

	/**
	 * Number of 50-sample blocks collected per lead before a baseline is computed: 15 blocks, 750
	 * samples.
	 */
	private int ECG_BUF_SIZE=15;
	
	
	/**
	 * Blocks collected since the last baseline; tempAllData has CHN rows of 750 samples.
	 */
	private int startIndex;
	private short[][] tempAllData;
	private int[] oneLeadTempData;
	
	/**
	 * Expects each lead as a block of exactly 50 samples, lead after lead, since it indexes i * 50
	 * + j; length must be at least leadCount * 50 and leadCount at most CHN. orgEcgData is sized
	 * from the first call's length.
	 */
	private void calEcgFilterData(short[] ecgData,int length,int leadCount) {
		if(orgEcgData == null)
			orgEcgData = new short[length];
		System.arraycopy(ecgData, 0, orgEcgData, 0, length);
		int nLeadDataCnt = length / leadCount;
		// Subtracts in place, changing the caller's array; the raw copy above is what feeds the
		// baseline.
		if (baselineEnable) {
			for (int i = 0; i < leadCount; i++) {
				for (int j = 0; j < 50; j++) {
						ecgData[i * 50 + j] -= baseline[i];
				}
			}
		}
		// Baseline estimation starts once 6000 ms (HP_TIME_ENABLE) have passed since construction.
		if(System.currentTimeMillis() - hpDisableStart > HP_TIME_ENABLE){
			baseTimeEnable = true;
		}
		// Fifteen calls fill blocks 0..14 and the sixteenth computes the baseline and resets
		// startIndex, so once the wait has passed a new baseline replaces the old one every 16
		// calls.
		if (baseTimeEnable && isNewCal) {
			if (oneLeadTempData == null) {
				oneLeadTempData = new int[ECG_BUF_SIZE * 50];
			}
			if (tempAllData == null) {
				tempAllData = new short[CHN][ECG_BUF_SIZE * 50];
			}
			if (startIndex < ECG_BUF_SIZE) {
				for (int i = 0; i < leadCount; i++) {
					for (int j = 0; j < 50; j++) {
						int k = startIndex * 50 + j;
						tempAllData[i][k] = orgEcgData[i * 50 + j];
					}
				}
				startIndex++;
			} else if (startIndex == ECG_BUF_SIZE) {
				calbaseline(leadCount);
			} else {
				startIndex = 0;
			}
		}
	}
	
	// 选择排序（升序）
	static void Sort16S(short[] nBuf, int n) {
		int i, j, c;
		short temp;
		for (i = 0; i < n - 1;) {
			c = i++;
			for (j = i; j < n; j++) {
				if (nBuf[j] < nBuf[c])
					c = j;
			}
			temp = nBuf[c];
			nBuf[c] = nBuf[i - 1];
			nBuf[i - 1] = temp;
		}
	}
	
	/**
	 * Appends each sample of buffdata, as the bytes from StringUtil.shortToByteArray, to the data
	 * file and one text line with i and cnt to the baseline file, opening each append stream on
	 * first use and keeping it. Writes only while save is false; any exception is printed and
	 * swallowed.
	 */
	private void saveData(short[] buffdata, int cnt, int i) {
		try {
			if (save == false) {
				if(outFile == null)
				outFile = new File("/home/filter.dat");
				if (!outFile.exists()) {
					outFile.createNewFile();
				}
				if (baselineTxt == null)
				baselineTxt = new File("/home/baseline.txt");
				if (!baselineTxt.exists()) {
					baselineTxt.createNewFile();
				}
				if (ecgOutputStream == null)
				ecgOutputStream = new FileOutputStream(outFile, true);
				if(baselineStream == null)
				baselineStream = new FileOutputStream(baselineTxt, true);
				for (int k = 0; k < buffdata.length; k++) {
					ecgOutputStream.write(StringUtil.shortToByteArray(buffdata[k]));
				}
				ecgOutputStream.flush();
				String base = "i : " + i + "  " + cnt + "  \n";
				baselineStream.write(base.getBytes());
				baselineStream.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each lead, sorts its 750 collected samples and averages the middle quarter: offset 750 /
	 * 8 = 93 around the centre 375 gives indices 282 to 467, 186 values, so the largest and
	 * smallest values are left out. Leads at or beyond LEADCOUNT keep their previous baseline.
	 */
	private void calbaseline(int LEADCOUNT) {
		for (int i = 0; i < LEADCOUNT; i++) {
			for (int j = 0; j < oneLeadTempData.length; j++) {
				oneLeadTempData[j] = 0;
			}
			for (int j = 0; j < tempAllData[i].length; j++) {
				oneLeadTempData[j] = tempAllData[i][j];
			}
			voSort32Bit(oneLeadTempData,oneLeadTempData.length);
			int cnt = 0;
			int sum = 0;
			int offset = oneLeadTempData.length/8;
			int medIndex = oneLeadTempData.length / 2;
			int end  = medIndex + offset;
			medIndex = medIndex - offset;
			for (int i2 = medIndex; i2 < end; i2++) {
				cnt++;
				sum += oneLeadTempData[i2];
			}
			// Divides toward zero for either sign; a sum of -1000 over 186 values gives -5.
			sum = sum >= 0 ? sum / cnt : -(-sum / cnt);
			baseline[i] = sum;
		}
		// From here calEcgFilterData subtracts the new baseline, and save = true stops saveData
		// writing.
		save  = true;
		baselineEnable = true;
		
		startIndex = 0;
	}
	
	/**
	 * Shell sort, ascending, with gaps of ucLen/2, ucLen/4 and so on down to 1; the final gap-1
	 * pass is an insertion sort, which leaves the buffer fully ordered. For 750 the gaps are 375,
	 * 187, 93, 46, 23, 11, 5, 2, 1.
	 */
	private void voSort32Bit(int[] pucBuf, int ucLen) {
		int i, j;
		int div, temp;
		div = ucLen / 2;
		while (div >= 1) {
			for (i = div; i < ucLen; i++) {
				temp = pucBuf[i];
				j = i - div;
				while (j >= 0 && temp < pucBuf[j]) {
					pucBuf[j + div] = pucBuf[j];
					j -= div;
				}
				pucBuf[j + div] = temp;
			}
			div = div / 2;
		}
	}
	
	// LP40_250 滤波 ----------START---------------------- LP40_250
	static void lp40_250(int[] ecg_in, int[] ecg_out, int chs_cnt) {
		int i; // 通道
		int j; // 窗口
		long LP40_sum;
		int lastDataIndex;

		if (chs_cnt > 0) {
			// Resets an index left out of range; the increment at the end normally wraps it.
			if (LP40_250_BUFF_LENGTH <= lp40_250_index) {
				lp40_250_index = 0;
			}
			for (i = 0; i < chs_cnt; i++) // 12 通道时 的循环
			{
				lastDataIndex = lp40_250_index;

				lp40_250_buff[lastDataIndex][i] = ecg_in[i];

				LP40_sum = 0;
				for (j = 0; j < LP40_250_BUFF_LENGTH; j++) {
					LP40_sum += (coffs_lp40_250[j] * lp40_250_buff[lastDataIndex][i]);
					if (--lastDataIndex < 0) {
						lastDataIndex = LP40_250_BUFF_LENGTH - 1;
					}
				}
				// The arithmetic shift floors negative sums: -1500 >> 10 gives -2, not -1.
				ecg_out[i] = (int) (LP40_sum >> 10);
			}

			// Advanced once after all channels, so every channel of this sample uses the same
			// slot.
			if (++lp40_250_index == LP40_250_BUFF_LENGTH) {
				lp40_250_index = 0;
			}
		}
	}

	// LP40_250 滤波 ----------END----------------------LP40_250

	// HP067_250 滤波 ----------START---------------------- HP067_250

	static void hp067_250(int[] ecg, int[] ecg_out, int chs_cnt) {
		int j; // 通道
		long HP067_sum;

		int offset_delay;
		int dd;
		long hp067_temp;

		if (chs_cnt > 0) {
			if (HP067_250_BUFF_LENGTH <= hp067_250_index) {
				hp067_250_index = 0;
			}
			// Example: at index 100, offset_delay is 100 - 250 + 500 = 350, the slot written 250
			// calls ago.
			offset_delay = (hp067_250_index - 250);
			if (offset_delay < 0) {
				offset_delay += HP067_250_BUFF_LENGTH;
			}
			for (j = 0; j < chs_cnt; j++) {

				// y(n) = x(n-m) - s(n)/m^2
				// s(n) = 2s(n-1) - s(n-2) + x(n) - 2x(n-m) + x(n-2m)
				// m=250

				hp067_temp = hp067_250_buff_y1[j] << 1;
				hp067_temp -= hp067_250_buff_y2[j];
				hp067_temp += (ecg[j]);
				hp067_temp -= (hp067_250_buff[offset_delay][j] << 1);
				// Read this slot before the write below overwrites it. With a 500-slot ring (2m) it still
				// holds x(n-2m), and offset_delay holds x(n-m).
				hp067_temp += hp067_250_buff[hp067_250_index][j];

				hp067_250_buff_y2[j] = hp067_250_buff_y1[j];
				hp067_250_buff_y1[j] = hp067_temp;

				hp067_250_buff[hp067_250_index][j] = ecg[j];

				dd = hp067_250_buff[offset_delay][j];

				HP067_sum = hp067_temp;		

					// Long division truncates toward zero before the narrowing cast.
					ecg_out[j] = dd - (int) (HP067_sum / HP067_250_COL);
			}

			if (++hp067_250_index == HP067_250_BUFF_LENGTH) {
				hp067_250_index = 0;
			}
		}
	}

	// HP067_250 滤波 ----------END---------------------- HP067_250

	// NOTCH50_250 滤波START------------------------------------
	static void notch50_250(int[] ecg, int[] ecg_out, int chs_cnt) {
		int i; // 通道
		int j; // 窗口
		long NOTCH50_sum;

		int offset_delay;

		if (chs_cnt > 0) {
			if (COFFS_NOTCH50_250_BUFF_LENGTH <= coffs_notch50_250_index) {
				coffs_notch50_250_index = 0;
			}
			offset_delay = (coffs_notch50_250_index - ((COFFS_NOTCH50_250_BUFF_LENGTH - 1) / 2));
			if (offset_delay < 0) {
				offset_delay += COFFS_NOTCH50_250_BUFF_LENGTH;
			}
			for (i = 0; i < chs_cnt; i++) {
				int lastDataIndex = coffs_notch50_250_index;
				// 放置输入
				coffs_notch50_250_buff[lastDataIndex][i] = ecg[i];
				// 滤波
				NOTCH50_sum = 0;
				for (j = 0; j < COFFS_NOTCH50_250_BUFF_LENGTH; j++) {
					NOTCH50_sum += (coffs_notch50_250[j] * coffs_notch50_250_buff[lastDataIndex][i]);
					if (--lastDataIndex < 0) {
						lastDataIndex = COFFS_NOTCH50_250_BUFF_LENGTH - 1;
					}
				}
				ecg_out[i] = coffs_notch50_250_buff[offset_delay][i] - (int) (NOTCH50_sum >> 11);
			}
			if (++coffs_notch50_250_index == COFFS_NOTCH50_250_BUFF_LENGTH) {
				coffs_notch50_250_index = 0;
			}
		}
	}

	// NOTCH50_250 滤波END---------------------------------------

	static void notch50_250_new(int[] ecg, int[] ecg_out) {
		int i, j;
		long NOTCH50_sum;
		int offset_delay;

		if (COFFS_NOTCH50_250_NEW_BUFF_LENGTH <= coffs_notch50_250_new_index) {
			coffs_notch50_250_new_index = 0;
		}
		offset_delay = (coffs_notch50_250_new_index - ((COFFS_NOTCH50_250_NEW_BUFF_LENGTH - 1) / 2));
		if (offset_delay < 0) {
			offset_delay += COFFS_NOTCH50_250_NEW_BUFF_LENGTH;
		}

		for (i = 0; i < CHN; i++) {
			int last_data_index = coffs_notch50_250_new_index;
			// 放置输入
			coffs_notch50_250_new_buff[last_data_index][i] = ecg[i];
			// 滤波
			NOTCH50_sum = 0;
			for (j = 0; j < COFFS_NOTCH50_250_NEW_BUFF_LENGTH; j++) {
				NOTCH50_sum += (coffs_notch50_250_new[j] * coffs_notch50_250_new_buff[last_data_index][i]);
				if (--last_data_index < 0) {
					last_data_index = COFFS_NOTCH50_250_NEW_BUFF_LENGTH - 1;
				}
			}
			ecg_out[i] = coffs_notch50_250_new_buff[offset_delay][i] - (int) (NOTCH50_sum / 256);
		}

		if (++coffs_notch50_250_new_index == COFFS_NOTCH50_250_NEW_BUFF_LENGTH) {
			coffs_notch50_250_new_index = 0;
		}
	}

	/**
	 * Chains the notch and the high-pass with no low-pass, then logs the raw input ecg, not the
	 * filtered output, into the per-lead fill ring. It needs mEcgDataIndexBuff and mSrcEcgDataBuff
	 * allocated and SRC_ECG_DATA_CNT_PER_LEAD above zero, as doFilter leaves them; otherwise the
	 * length check or the modulo throws.
	 */
	void bp067_40_250(int[] ecg, int[] ecg_out, int lead_cnt) {
		if (lead_cnt > 0) {
			int[] ecg_notch50 = new int[lead_cnt];
			int[] ecg_lp40 = new int[lead_cnt]; // 缓存低通后结果

			// 陷波50Hz
			if (ENABLE_NEW_FILTER) {
				notch50_250_new(ecg, ecg_notch50);
			} else {
				notch50_250(ecg, ecg_notch50, lead_cnt);
			}
			// 高通0.67Hz
			hp067_250(ecg_notch50, ecg_out, lead_cnt);

			int i;
			int minLength = 0;
			// Writes only as many leads as both the slice table and this sample provide.
			if (mEcgDataIndexBuff.length > ecg.length) {
				minLength = ecg.length;
			} else {
				minLength = mEcgDataIndexBuff.length;
			}
			mFillDataIndex = mFillDataIndex % SRC_ECG_DATA_CNT_PER_LEAD;
			// The first DELAY_CNT (436) calls after OnInit write zeros and the later ones raw
			// samples; the counter stops once the flag is set.
			if (isEnableFillData) {
				for (i = 0; i < minLength; i++) {
					mSrcEcgDataBuff[mEcgDataIndexBuff[i] + mFillDataIndex] = (short) (ecg[i]);
				}
			} else {
				for (i = 0; i < minLength; i++) {
					mSrcEcgDataBuff[mEcgDataIndexBuff[i] + mFillDataIndex] = 0;
				}
			}

			mFillDataIndex = (mFillDataIndex + 1) % SRC_ECG_DATA_CNT_PER_LEAD;
			if (!isEnableFillData) {
				mFillDataCnt++;
			}
			if (DELAY_CNT <= mFillDataCnt) {
				isEnableFillData = true;
			}
		}
	}

	/**
	 * Same as the three-argument form, except that enable inserts lp40_250 between the notch and
	 * the high-pass.
	 */
	void bp067_40_250(int[] ecg, int[] ecg_out, int lead_cnt, boolean enable) {
		if (lead_cnt > 0) {
			int[] ecg_notch50 = new int[lead_cnt];
			int[] ecg_lp40 = new int[lead_cnt]; // 缓存低通后结果

			// 陷波50Hz
			if (ENABLE_NEW_FILTER) {
				notch50_250_new(ecg, ecg_notch50);
			} else {
				notch50_250(ecg, ecg_notch50, lead_cnt);
			}
			// 低通40Hz
			if (enable) {
				lp40_250(ecg_notch50, ecg_lp40, lead_cnt);

				// 高通0.67Hz
				hp067_250(ecg_lp40, ecg_out, lead_cnt);
			} else {
				hp067_250(ecg_notch50, ecg_out, lead_cnt);
			}

			int i;
			int minLength = 0;
			if (mEcgDataIndexBuff.length > ecg.length) {
				minLength = ecg.length;
			} else {
				minLength = mEcgDataIndexBuff.length;
			}
			mFillDataIndex = mFillDataIndex % SRC_ECG_DATA_CNT_PER_LEAD;
			if (isEnableFillData) {
				for (i = 0; i < minLength; i++) {
					mSrcEcgDataBuff[mEcgDataIndexBuff[i] + mFillDataIndex] = (short) (ecg[i]);
				}
			} else {
				for (i = 0; i < minLength; i++) {
					mSrcEcgDataBuff[mEcgDataIndexBuff[i] + mFillDataIndex] = 0;
				}
			}

			mFillDataIndex = (mFillDataIndex + 1) % SRC_ECG_DATA_CNT_PER_LEAD;
			if (!isEnableFillData) {
				mFillDataCnt++;
			}
			if (DELAY_CNT <= mFillDataCnt) {
				isEnableFillData = true;
			}
		}
	}

	// bp067_40_250 END---------------------------------------

	// //////////////////////////////////////流式数据处理
	// end/////////////////////////////////////////////////////////

	int[] filter_pace(int ecg_in[], int ecg_out[]) {
		int i;

		int[] ecg_out1 = new int[CHN]; // 缓存带起搏的低通更改后

		int nTempVal;
		{
			if (isEnableHPFilter()) {
				if (PACE_HP_BUFF_LENGTH <= pace_buf_index) {
					pace_buf_index = 0;
				}
			} else if (PACE_BUFF_LENGTH <= pace_buf_index) {
				pace_buf_index = 0;
			}

			if (0 != ecg_in[CHN]) // 脉冲判定
			{
				for (i = 0; i < CHN; i++) {
					pace_buf[pace_buf_index][i] = ecg_in[i] - wave_base[i];
				}
			} else { // 基线补偿
				for (i = 0; i < CHN; i++) {
					pace_buf[pace_buf_index][i] = 0;
					wave_base[i] = ecg_in[i];
				}

			}
			// wave_base 有12个
			bp067_40_250(wave_base, ecg_out1, CHN);

			System.arraycopy(ecg_out1, 0, ecg_out, 0, CHN);

			{
				if (isEnableHPFilter()) {
					if (++pace_buf_index == PACE_HP_BUFF_LENGTH) {
						pace_buf_index = 0;
					}
				} else if (++pace_buf_index == PACE_BUFF_LENGTH) {
					pace_buf_index = 0;
				}
				//
				for (i = nTempVal = 0; i < CHN; i++) {
					// 0 非零 任一导联值为1
					if (0 != pace_buf[pace_buf_index][i]) {
						nTempVal = 1;
						break;
					}
				}
				// A pulse whose deviation is exactly zero on every channel leaves an all-zero slot
				// and so adds no offset when that slot comes round.
				if (1 == nTempVal) {
					for (i = 0; i < CHN; i++) {
						if (0 == i) {
							ecg_out1[i] += I_PACER_PLUS_VALUE;
						} else if (1 == i) {
							ecg_out1[i] += II_PACER_PLUS_VALUE;
						} else {
							ecg_out1[i] += V_PACER_PLUS_VALUE;
						}
					}
				}

			}
		}

		return ecg_out1;
	} // end filter_pace

	/**
	 * Handles a centre mark that follows a marked sample. Outside a fake run it measures the whole
	 * run through the centre, counting marks back from column 24 and forward from 25. Example: if
	 * the centre is the second mark of a run of 4, the counts are 1 + 3 = 4, within 3..5, so it
	 * returns true; otherwise the centre becomes FAKE_PACER_PLUS_MARK.
	 */
	boolean getValidPacerFlagFromPrePacer() {
		if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][DATA_OFFSET]) { // 含有起搏
			if (false == mbFakePace) { // 前一个判断了起搏 现在继续判断起搏
				mPrePacerFlagNum = 0; // 反着算
				for (int i = DATA_OFFSET - 1; i >= 0; i--) {
					if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][i]) {
						mPrePacerFlagNum++;
					} else {
						break;
					}
				}
				mNewPacerFlagNum = 0;
				for (int i = DATA_OFFSET; i < marrFilterDelayBuf[CHN].length; i++) {
					if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][i]) {
						mNewPacerFlagNum++;
					} else {
						break;
					}
				}

				if ((MIN_PACER_PLUS_CNT <= (mPrePacerFlagNum + mNewPacerFlagNum))
						&& (MAX_PACER_PLUS_CNT >= (mPrePacerFlagNum + mNewPacerFlagNum))) {
					if (0 == mPacerPlusCnt) {
						System.out.println("  == 检测到【起搏】" + "  PDN = "
								+ mPreValidDataNum + "  P_NUM = "
								+ (mPrePacerFlagNum + mNewPacerFlagNum)
								+ "     ------");
					}
					mbFakePace = false;
					return true;
				}

				// 起搏信号过多/过少-----> 伪起搏
				if (!mbFakePace) {
					System.out.println("  == 设置【伪起搏】" + "  PDN = "
							+ mPreValidDataNum + "  P_NUM = "
							+ (mPrePacerFlagNum + mNewPacerFlagNum)
							+ "     ------");
				}
				mbFakePace = true;
				mPreValidDataNum++;
				// The next call finds this rewritten value in column 24 after the shift; while
				// mbFakePace stays set, both paths mark any further centre marks as fake.
				marrFilterDelayBuf[CHN][DATA_OFFSET] = EcgDataContext.FAKE_PACER_PLUS_MARK;
			} else { // 前一个为伪起搏，该数据也为伪起搏
				mPreValidDataNum++;
				marrFilterDelayBuf[CHN][DATA_OFFSET] = EcgDataContext.FAKE_PACER_PLUS_MARK;
			}
		} else { // 这次不是起搏
			mbFakePace = false;
			mPreValidDataNum++;
		}
		return false;
	}

	/**
	 * Handles a centre mark that follows an unmarked sample, the possible start of a run. It
	 * counts zero marks back from column 24 (at most 25) and marks forward from the centre.
	 * Example: 25 zeros followed by 4 marks is accepted; 7 marks, or any mark in the previous 25
	 * samples, makes the run fake.
	 */
	boolean getValidPacerFlagFromPreUnPacer() {
		if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][DATA_OFFSET]) { // 含有起搏
			if (false == mbFakePace) { // 前一个判断了不起搏 现在判断起搏
				int idxStartTemp = DATA_OFFSET - 1;
				mPreValidDataNum = 0;
				for (int i = idxStartTemp; i >= 0; i--) {
					if (0 == marrFilterDelayBuf[CHN][i]) {
						mPreValidDataNum++;
					} else {
						break;
					}
				}
				mNewPacerFlagNum = 0;
				for (int i = DATA_OFFSET; i < marrFilterDelayBuf[CHN].length; i++) {
					if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][i]) {
						mNewPacerFlagNum++;
					} else {
						break;
					}
				}

				// 两个起搏信号之间的距离最小25个点
				if ((VALID_AV_INTERVAL <= mPreValidDataNum)
						&& (MIN_PACER_PLUS_CNT <= mNewPacerFlagNum)
						&& (MAX_PACER_PLUS_CNT >= mNewPacerFlagNum)) {
					if (0 == mPacerPlusCnt) {
						System.out.println("  +- 检测到【起搏】" + "  PDN = "
								+ mPreValidDataNum + "  NPN = "
								+ mNewPacerFlagNum);
					}
					mbFakePace = false;
					return true;
				}

				// 起搏信号过多/过少、起搏间隔不合理-----> 伪起搏
				if (!mbFakePace) {
					System.out.println("  ++ 设置【伪起搏】" + "  PDN = "
							+ mPreValidDataNum + "  NPN = " + mNewPacerFlagNum);
				}
				mbFakePace = true;
				mPreValidDataNum++;
				marrFilterDelayBuf[CHN][DATA_OFFSET] = EcgDataContext.FAKE_PACER_PLUS_MARK;
			} else { // 前一个为假起搏，该数据为假起搏
				mPreValidDataNum++;
				marrFilterDelayBuf[CHN][DATA_OFFSET] = EcgDataContext.FAKE_PACER_PLUS_MARK;
			}
		} else { // 这次不是起搏
			mbFakePace = false;
			mPreValidDataNum++;
		}

		return false;
	}

	/**
	 * Shifts rows 0 through nLen left by one column, dropping column 0 and leaving column 49 a
	 * copy of 48 until the caller overwrites it. Called with CHN, so all 13 rows, the mark row
	 * included, move together.
	 */
	void preShiftFilterDelayBuf(int nLen) {
		if (nLen <= 0) {
			return;
		}

		for (int i = 0; i < nLen + 1; i++) {
			for (int j = 1; j < MAX_PACER_BUF_LENGTH; j++) {
				marrFilterDelayBuf[i][j - 1] = marrFilterDelayBuf[i][j];
			}
		}
		return;
	}

	private int[] ecg_in_UnPacer = new int[CHN + 1];

	/**
	 * Chooses the rule by the mark just before the centre: a preceding PACER_PLUS_MARK means the
	 * centre continues a run, and anything else, a fake mark included, means it may start one.
	 */
	boolean getValidPacerFlag() {
		boolean ret_val = false;
		if (EcgDataContext.PACER_PLUS_MARK == marrFilterDelayBuf[CHN][DATA_OFFSET - 1]) // 前一个数据有起搏
		{
			ret_val = getValidPacerFlagFromPrePacer();
		} else // 前一个数据无起搏
		{
			ret_val = getValidPacerFlagFromPreUnPacer();
		}
		return ret_val;
	}

	/**
	 * Per-sample pacing path: pushes the newest sample and mark into the delay window, judges the
	 * centre column, filters the centre values and stores both the output and a run flag in
	 * pace_buf. pulsePoint[0] reports the flag from the slot coming round; when it is set, the
	 * returned values become the pre-pulse output captured at the latest run start plus fixed
	 * offsets, while ecg_out keeps the plain values. Returns null on null input, a null pace_buf
	 * or a channel count below 1.
	 */
	int[] filter_pace_delay(int ecg_in[], int ecg_out[], int nChannalCount,
			boolean enableHP, boolean[] pulsePoint) {
		if (null == ecg_in) {
			System.out
					.println("filter_pace_delay :: if(null == ecg_in)  !!!!!!!!!!!!1");
			return null;
		}

		if (null == pace_buf) {
			System.out
					.println("  filter_pace_delay :: if(null == pace_buf)  !!!!!!!!!!!!1");
			return null;
		}

		if (nChannalCount <= 0) {
			System.out.println("  filter_pace_delay :: nLeadCount = "
					+ nChannalCount + "  !!!!!!!!!!!!1");
			return null;
		}

		int i = 0;
		int[] ecg_out1 = new int[nChannalCount];
		int[] realEcgIn = new int[nChannalCount + 1];

		// 移位filter数据
		preShiftFilterDelayBuf(CHN);
		// 读出延时缓存中最早的波形值
		for (i = 0; i < nChannalCount; i++) {
			ecg_out1[i] = marrFilterDelayBuf[i][0];
		}
		// 更新原始波形缓存
		for (i = 0; i < nChannalCount; i++) {
			// The mark is read from index nChannalCount of ecg_in but always stored in row CHN,
			// the row getValidPacerFlag reads.
			marrFilterDelayBuf[i][MAX_PACER_BUF_LENGTH - 1] = ecg_in[i];
		}
		// 更新脉冲标记
		marrFilterDelayBuf[CHN][MAX_PACER_BUF_LENGTH - 1] = ecg_in[nChannalCount];

		// 获得有效地起搏判断
		boolean validPacerFlag = false;
		validPacerFlag = getValidPacerFlag();

		// 取出延时窗口中心的数据
		for (i = 0; i < nChannalCount + 1; i++) {
			// Rows 0..nChannalCount are read at the centre column; the filter stages use the first
			// nChannalCount of them.
			realEcgIn[i] = marrFilterDelayBuf[i][DATA_OFFSET];
		}

		{
			if (enableHP) {
				if (PACE_HP_BUFF_LENGTH <= pace_buf_index) {
					pace_buf_index = 0;
				}
			} else if (PACE_BUFF_LENGTH <= pace_buf_index) {
				pace_buf_index = 0;
			}

			// 无有效起搏，清除起搏标记
			if (false == validPacerFlag) {
				mPacerPlusCnt = 0;
				pace_buf[pace_buf_index][nChannalCount] = 0;
			} else { // 有效起搏
				// 进入起搏判定前,保持不变
				if (0 == mPacerPlusCnt) {
					// 从波形判定起搏开始前的波形数据
					if (pace_buf.length <= pace_buf_PreIndex) {
						pace_buf_PreIndex = 0;
					}

					// Taken only at the first accepted sample of a run: pace_buf_PreIndex points
					// at the previous call's filtered output, so these are the values from just
					// before the pacing began.
					for (i = 0; i < nChannalCount; i++) {
						ecg_in_UnPacer[i] = pace_buf[pace_buf_PreIndex][i];
					}
				}

				// Both branches write the flag column of the current slot, so a flag left from the
				// previous lap is always overwritten.
				pace_buf[pace_buf_index][nChannalCount] = 0x1;
				mPacerPlusCnt++;
			}

			// 滤波
			bp067_40_250(realEcgIn, ecg_out1, nChannalCount,enableHP);

			for (i = 0; i < nChannalCount; i++) {
				pace_buf[pace_buf_index][i] = ecg_out1[i];
			}

				// Kept so the next run start can read this sample's output.
				pace_buf_PreIndex = pace_buf_index;
			System.arraycopy(ecg_out1, 0, ecg_out, 0, nChannalCount);

			{
				//
				if (enableHP) {
					// After the increment the index points at the oldest slot, written L - 1 calls
					// ago (421 with enableHP, 435 without); that slot's flag, not the one just
					// set, drives pulsePoint.
					if (++pace_buf_index == PACE_HP_BUFF_LENGTH) {
						pace_buf_index = 0;
					}
				} else if (++pace_buf_index == PACE_BUFF_LENGTH) {
					pace_buf_index = 0;
				}
				//
				if (0x1 == pace_buf[pace_buf_index][nChannalCount]) {
					pulsePoint[0] = true;
				} else {
					pulsePoint[0] = false;
				}

				// 脉冲偏移值 在起搏判定之前的值
				if (pulsePoint[0]) {
					// Each channel becomes its captured pre-pulse value plus its offset; a
					// captured channel 1 value of 200 gives 298.
					for (i = 0; i < nChannalCount; i++) {
						if (0 == i) {
							ecg_out1[i] = ecg_in_UnPacer[i]
									+ I_PACER_PLUS_VALUE;
						} else if (1 == i) {
							ecg_out1[i] = ecg_in_UnPacer[i]
									+ II_PACER_PLUS_VALUE;
						} else {
							ecg_out1[i] = ecg_in_UnPacer[i]
									+ V_PACER_PLUS_VALUE;
						}
					}
				}
			}
		}

		return ecg_out1;
	}

	/**
	 * Same sample-and-hold scheme as the two-argument filter_pace, except that the caller's
	 * enableHP picks the ring length and switches on the low-pass stage.
	 */
	int[] filter_pace(int ecg_in[], int ecg_out[], boolean enableHP) {
		int i;
		int[] ecg_out1 = new int[CHN]; // 缓存带起搏的低通更改后

		{
			if (enableHP) {
				if (PACE_HP_BUFF_LENGTH <= pace_buf_index) {
					pace_buf_index = 0;
				}
			} else if (PACE_BUFF_LENGTH <= pace_buf_index) {
				pace_buf_index = 0;
			}

			if (0 != ecg_in[CHN]) // 脉冲判定
			{
				for (i = 0; i < CHN; i++) {
					pace_buf[pace_buf_index][i] = ecg_in[i] - wave_base[i];
				}
			} else { // 基线补偿
				for (i = 0; i < CHN; i++) {
					pace_buf[pace_buf_index][i] = 0;
					wave_base[i] = ecg_in[i];
				}
			}
			// wave_base 有12个
			bp067_40_250(wave_base, ecg_out1, CHN,enableHP);

			System.arraycopy(ecg_out1, 0, ecg_out, 0, CHN);

			{
				if (enableHP) {
					if (++pace_buf_index == PACE_HP_BUFF_LENGTH) {
						pace_buf_index = 0;
					}
				} else if (++pace_buf_index == PACE_BUFF_LENGTH) {
					pace_buf_index = 0;
				}
				//
				int nTempVal = 0;
				for (i = 0; i < CHN; i++) {
					// 0 非零 任一导联值为1
					if (0 != pace_buf[pace_buf_index][i]) {
						nTempVal = 1;
						break;
					}
				}
				if (1 == nTempVal) {
					for (i = 0; i < CHN; i++) {
						if (0 == i) {
							ecg_out1[i] += I_PACER_PLUS_VALUE;
						} else if (1 == i) {
							ecg_out1[i] += II_PACER_PLUS_VALUE;
						} else {
							ecg_out1[i] += V_PACER_PLUS_VALUE;
						}
					}
				}
			}
		}

		return ecg_out1;
	}

	/**
	 * Counts consecutive marked samples in the static mPacerPlusCnt, incrementing while it is at
	 * most 6 so it stops at 7, and resets it on an unmarked sample. The low-pass runs unless the
	 * count is 1 to 4 or the HP flag is off: counts 1-4 skip it, 5-7 restore it.
	 */
	int[] filter_pace_ctrl(int ecg_in[]) {
		int[] ecg_out = new int[CHN];
		// 检测并更新脉冲状态
		if (0 != ecg_in[CHN]) {
			if (EcgFilter.MAX_PACER_PLUS_CNT + 1 >= EcgFilter.mPacerPlusCnt) {
				EcgFilter.mPacerPlusCnt++;
			}
		} else {
			EcgFilter.mPacerPlusCnt = 0;
		}

		// 脉冲期间(0<cnt<5)或高通关闭时关闭低通
		boolean bLowPass = !(((0 < EcgFilter.mPacerPlusCnt) && (MAX_PACER_PLUS_CNT > EcgFilter.mPacerPlusCnt)) || (!isEnableHPFilter()));
		bp067_40_250(ecg_in, ecg_out, CHN,bLowPass);
		return ecg_out;
	}

	/**
	 * Reads CHN + 1 lead-major rows of muCount samples each, row CHN being the mark, runs each
	 * sample through filter_pace_ctrl, and writes CHN outputs per sample interleaved into arrOut,
	 * which therefore needs CHN * muCount entries.
	 */
	public void filter(int[] arrOut, int[] nArrayIn,int muCount) {
		int idx = 0;
		int nFltResultLen = 0;
		int[] ecg_in = new int[CHN + 1];
		for (int i = 0; i < muCount; i++) {
			for (int j = 0, k = 0; j < CHN + 1; j++, k++) {
				ecg_in[k] = nArrayIn[j * muCount + i];
			}
			int[] fltResult = filter_pace_ctrl(ecg_in);
			if (null != fltResult) {
				nFltResultLen = fltResult.length;
				System.arraycopy(fltResult, 0, arrOut, idx, nFltResultLen);
			}			
			idx+=CHN;
		}
		
	}
	
	/**
	 * Sends lead-major input through filter_pace: nArrayFiltered gets the values before pace
	 * offsets, arrOut the returned values with offsets, and pulse[i] the raw mark of the current
	 * sample rather than a delayed one.
	 */
	public void filter(int[] arrOut, int[] nArrayFiltered, short[] buf, int[] pulse, int muCount) {
		int idx = 0;
		int nFltResultLen = 0;
		int[] ecg_in = new int[CHN + 1];
		int[] fltResult = new int[CHN];
		
		for (int i = 0; i < muCount; i++) {
			for (int j = 0, k = 0; j < CHN + 1; j++, k++) {
				ecg_in[k] = buf[j * muCount + i];
			}
			int[] mSourceFilterData = filter_pace(ecg_in, fltResult);

			System.arraycopy(fltResult, 0, nArrayFiltered, idx, CHN);

			if (0 != ecg_in[CHN]) {
				pulse[i] = 1;
			} else {
				pulse[i] = 0;
			}

			// 更新滤波 数据
			if (null != mSourceFilterData) {
				nFltResultLen = mSourceFilterData.length;
				System.arraycopy(mSourceFilterData, 0, arrOut, idx, nFltResultLen);
			}
			
			
			idx+=CHN;
		}
	}
	
	/**
	 * Drives filter_pace_delay over len samples of chnCount channels plus a mark. With bSerial
	 * each sample's chnCount + 1 values sit together; otherwise value i of row j sits at j * len +
	 * i. For chnCount 2 and len 3, sample 1 reads buf[3..5] serially, or buf[1], buf[4] and buf[7]
	 * otherwise. Outputs go out chnCount per sample, pulse[i] takes the delayed flag, and a
	 * chnCount below 1 writes nothing.
	 */
	public void filter(int[] arrOut,int[] nArrayFiltered,short[] buf,int[] pulse,int len,int chnCount,boolean bSerial,boolean enableHP){
		int idx = 0;
		int nFltResultLen = 0;
		
		boolean[] pulsePoint = {false};
		if(chnCount>0){
			int[] ecg_in = new int[chnCount + 1];
			int[] fltResult = new int[chnCount];
			for (int i = 0; i < len; i++) {
				// 获取数据源
				if (bSerial) {
					for (int j = 0, k = 0; j < (chnCount + 1); j++, k++) {
						ecg_in[k] = buf[i * (chnCount + 1) + j];
					}

				} else {
					for (int j = 0, k = 0; j < (chnCount + 1); j++, k++) {
						ecg_in[k] = buf[j * len + i];
					}

				}
				int[] mSourceFilterData = filter_pace_delay(ecg_in, fltResult,
						chnCount, enableHP,pulsePoint);

				System.arraycopy(fltResult, 0, nArrayFiltered, idx, chnCount);
				if (pulsePoint[0]) {
					pulse[i] = 1;
				} else {
					pulse[i] = 0;
				}
				
				if (null != mSourceFilterData) {
					nFltResultLen = mSourceFilterData.length;
					System.arraycopy(mSourceFilterData, 0, arrOut, idx,	nFltResultLen);
				}
				idx += chnCount;
			}
		}
		
	}
	
	/**
	 * Read by the two-argument filter_pace and by filter_pace_ctrl; doFilter's path uses its own
	 * enableHP argument instead.
	 */
	public boolean isEnableHPFilter() {
		return enableHPFilter;
	}

	public void setEnableHPFilter(boolean enableHPFilter) {
		this.enableHPFilter = enableHPFilter;
	}

	/**
	 * Returns the longer pace ring length, 436, which OnInit stores as DELAY_CNT for the fill-ring
	 * size and the number of leading zeros.
	 */
	private int getFilterDelay() {
		return PACE_BUFF_LENGTH;
	}
}
