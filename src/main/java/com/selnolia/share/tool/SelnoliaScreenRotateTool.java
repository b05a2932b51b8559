/*
 * Reads and sets the screen rotation angle through an ISelnoliaShareService supplied at
 * construction, printing any exception and returning a fallback instead.
 */
package com.selnolia.share.tool;

import android.content.Context;

import com.selnolia.share.aidl.ISelnoliaShareService;

/*
 * 设置和获取屏幕旋转度数
 */
public class SelnoliaScreenRotateTool {
    private Context mContext = null;
    private ISelnoliaShareService mISelnoliaShareService = null;
    public SelnoliaScreenRotateTool(Context context, ISelnoliaShareService iSelnoliaShareService) {
        mContext = context;
        mISelnoliaShareService = iSelnoliaShareService;
    }

	/*
	 * 获取屏幕当前角度
	 */
    public int getScreenRotation() {
        try {
            return mISelnoliaShareService.getScreenRotation();
        } catch(Exception e) {
            e.printStackTrace();
            // On failure the angle reported is 0.
            return 0;
        }
	}

	/*
	 * 设置屏幕角度
	 */
	public boolean setScreenRotation(int rotAngle){
		try{
			mISelnoliaShareService.setScreenRotation(rotAngle);
            // The service's own result is not examined; true only means no exception was thrown.
            return true;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
}
