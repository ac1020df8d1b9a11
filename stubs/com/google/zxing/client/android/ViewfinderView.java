/*
 * Stand-in for the scan frame view of zxing's Android client, which no reachable registry serves.
 * It draws nothing over the preview.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(QrcodeManager cameraManager) {
    }
}
