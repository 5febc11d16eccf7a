/*
 * Video utility variant that reports no capture devices, returning a new empty list on every call.
 */
package com.melmerio.utils.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils3 extends VideoUtilsWrapper {
    @Override
    public List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context ctxt) {
        return new ArrayList<VideoCaptureDeviceInfo>();
    }
}
