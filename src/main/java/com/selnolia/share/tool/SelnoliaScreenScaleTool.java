/*
 * Reads and sets the screen scale value through an ISelnoliaShareService supplied at construction,
 * printing any exception and returning a fallback instead.
 */
package com.selnolia.share.tool;

import android.content.Context;

import com.selnolia.share.aidl.ISelnoliaShareService;

/*
 * @描述    获取和设置屏幕缩放比例
 */
public class SelnoliaScreenScaleTool {
    private Context mContext = null;
    private ISelnoliaShareService mISelnoliaShareService = null;
    public SelnoliaScreenScaleTool(Context context, ISelnoliaShareService iSelnoliaShareService) {
        mContext = context;
        mISelnoliaShareService = iSelnoliaShareService;
    }

	/*
	 * 获取屏幕缩放比例
	 */
    public int getScreenScale() {
        try {
            return mISelnoliaShareService.getScreenScale();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // A failed read reports 50 rather than 0.
        return 50;
    }

	/*
	 * 设置屏幕缩放比例
	 */
    public boolean setScreenScale(int scale) {
        try {
            mISelnoliaShareService.setScreenScale(scale);
            // True only means the service call returned without throwing; its effect is not
            // checked.
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
