/*
 * Callback contract through which the flashlight controller reports a lit or unlit flash and error
 * messages.
 */
package com.talterio.helpers.camera;

public interface CameraListener {
	public void onFlashStateChanged(boolean state);

	public void onError(String message);
}
