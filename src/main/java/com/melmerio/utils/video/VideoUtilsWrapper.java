/*
 * Declares how a platform variant lists video capture devices; the device info type carries no
 * data.
 */
package com.melmerio.utils.video;

import android.content.Context;

import java.util.List;

public abstract class VideoUtilsWrapper {
	public static class VideoCaptureDeviceInfo {
	}

	public abstract List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context ctxt);
}
