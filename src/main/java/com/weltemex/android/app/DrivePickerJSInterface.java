/*
 * Bridge object exposed to the picker page's JavaScript. Each method casts the stored context to
 * DrivePickerWebActivity and forwards the call, so it works only when constructed with that
 * activity.
 */
package com.weltemex.android.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class DrivePickerJSInterface {
    public Context hostActivity;

    public DrivePickerJSInterface(Context c) {
        hostActivity = c;
    }

    @JavascriptInterface
    public void onFileSelected(String fileList){
        ((DrivePickerWebActivity)hostActivity).onFileSelected(fileList);
    }
    @JavascriptInterface
    public void onPickerShown(){
        ((DrivePickerWebActivity)hostActivity).onPickerShown();
    }
    @JavascriptInterface
    public void close(){
        ((DrivePickerWebActivity)hostActivity).finish();
    }
}
