/*
 * Forwards display-resolution queries and changes to an ISelnoliaShareService supplied at
 * construction, and declares string codes "0" through "27" for display modes, with TV_SYS_NUM
 * giving their count. Every method makes one service call inside a try block. Any exception,
 * including a NullPointerException from a null service, is printed and replaced by a fixed
 * fallback value. Callers therefore never see an exception, but must treat null, 0, "0" and false
 * as possibly meaning failure.
 */
package com.selnolia.share.tool;

import android.content.Context;

import com.selnolia.share.aidl.ISelnoliaShareService;

/*
 * 获取和设置分辨率
 */
public class SelnoliaResolutionTool {

	//NTSC
	public static final String TV_SYS_NTSC = "1";

	//PAL
	public static final String TV_SYS_PAL = "2";

	//HDMI自动检测
	public static final String TV_SYS_HDMI_AUTO_DETECT = "0";

	//480p
	public static final String TV_SYS_480P = "3";

	//576p
	public static final String TV_SYS_576P = "4";

	//720P_50HZ
	public static final String TV_SYS_720P_50HZ = "5";

	//720P_60HZ
	public static final String TV_SYS_720P_60HZ = "6";

	//1080I 50HZ
	public static final String TV_SYS_1080I_50HZ = "7";

	//1080I 60HZ
	public static final String TV_SYS_1080I_60HZ = "8";

	//1080P 50HZ
	public static final String TV_SYS_1080P_50HZ = "9";

	//1080P 60HZ
	public static final String TV_SYS_1080P_60HZ = "10";

	//2160P 24HZ
	public static final String TV_SYS_2160P_24HZ = "11";

	//2160P 25HZ
	public static final String TV_SYS_2160P_25HZ = "12";

	//2160P 30HZ
	public static final String TV_SYS_2160P_30HZ = "13";

	//4096x2160P 24HZ
	public static final String TV_SYS_4096_2160P_24HZ = "14";

	//1080P 24HZ
	public static final String TV_SYS_1080P_24HZ = "15";

	//720P 59.94HZ
	public static final String TV_SYS_720P_59HZ = "16";

	//1080i 59.94HZ
	public static final String TV_SYS_1080I_59HZ = "17";

	//1080p 23.976HZ
	public static final String TV_SYS_1080P_23HZ = "18";

	/**
	 * Code "19" sits between the 1080p 23.976 Hz and 2160p 23.976 Hz codes, following the
	 * sequential numbering.
	 */
	public static final String TV_SYS_1080P_59HZ = "19";

	//2160p 23.976Hz
	public static final String TV_SYS_2160P_23HZ = "20";

	//2160p 29.97Hz
	public static final String TV_SYS_2160P_29HZ = "21";

	/**
	 * Code "22"; the 2160p codes are not numbered in frame-rate order, so look values up by
	 * constant rather than by arithmetic.
	 */
	public static final String TV_SYS_2160P_60HZ = "22";

	//2160p 50Hz
	public static final String TV_SYS_2160P_50HZ = "23";

	//4k2k 50Hz
	public static final String TV_SYS_4096_2160P_50HZ = "24";

	//4k2k 60Hz
	public static final String TV_SYS_4096_2160P_60HZ = "25";

	//4096x2160P 25HZ
	public static final String TV_SYS_4096_2160P_25HZ = "26";

	//4096x2160P 30HZ
	public static final String TV_SYS_4096_2160P_30HZ = "27";

	//上面支持大约28种分辨率，若增加新的分辨率，此值变大
	public static final String TV_SYS_NUM = "28";

    private Context mContext = null;
    /**
     * Not checked for null; a null service makes every call throw inside the try block and return
     * its fallback.
     */
    private ISelnoliaShareService mISelnoliaShareService = null;
    public SelnoliaResolutionTool(Context context, ISelnoliaShareService iSelnoliaShareService) {
        mContext = context;
        mISelnoliaShareService = iSelnoliaShareService;
    }

	/*
	 * 获取分辨率列表
	 * 如：1080P、1080i等
	 */
    public String[] getResolutionList(){
        try {
		    return mISelnoliaShareService.getResolutionList();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Callers must null-check the list, since null is returned whenever the service call
		// fails.
		return null;
    }

	/*
	 * 获取当前分辨率索引
	 */
    public int getResolution() {
        try {
            return mISelnoliaShareService.getResolution();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A failed call yields 0, which cannot be told apart from a real current index of 0.
        return 0;
    }

	/*
	 * 设置分辨率
	 * 注意：index是根据getResolutionList()返回的值
	 */
    public boolean setResolution(int index) {
        try {
			return mISelnoliaShareService.setResolution(index);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
    }

	/*
	 * 获取分辨率标志
	 */
    public String getResolutionFlag() {
        try {
            return mISelnoliaShareService.getResolutionFlag();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // The fallback "0" equals TV_SYS_HDMI_AUTO_DETECT, so a failure reads as that code.
        return "0";
    }

	/*
	 * 设置分辨率由分辨率标志
	 */
    public boolean setResolutionByFlag(String flag) {
		try {
			return mISelnoliaShareService.setResolutionByFlag(flag);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
    }
}
