package cn.torsara.we.activity;

import android.content.Intent;

/**
 * Passed to ActivityTool.startActivityForResult to receive the result.
 */
public interface ActivityResultCallback {
    /**
     * activity 回调
     * @param resultCode 返回码
     * @param data 返回数据
     */
    void onResult(int resultCode, Intent data);
}
