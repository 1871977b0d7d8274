/*
 * Lights a camera flash as a torch by opening the camera, choosing a flash mode and running a
 * preview on an offscreen texture, then reports state changes and failures to an optional
 * CameraListener. turnOn opens the camera and sets torch mode, or "on" mode when torch is absent.
 * startPreview lights the flash only after turnOn has found a mode, and turnOff stops the preview
 * and releases both the camera and the texture. toggle chains these calls and keys off the
 * previewing flag, which these methods share with the camera and texture fields and set and clear
 * between them.
 */
package com.talterio.helpers.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class FlashlightController {
	/**
	 * Listener notified about flash state and errors
	 */
	private CameraListener listener;

	/**
	 * Tag of the logger
	 */
	private String tag = "ZAQ";

	/**
	 * Identify camera variables
	 */
	private Camera.Parameters parameters;
	/**
	 * Index passed to Camera.open; it stays 0, so the first camera is used.
	 */
	private int cameraId = 0;
	private int cameraCount = 1;

	/**
	 * boolean variables
	 */
	private boolean previewing = false;
	/**
	 * Set by turnOn when a torch or "on" flash mode is supported; while it is false, startPreview
	 * lights nothing and turnOff skips stopping the preview.
	 */
	private boolean flashAvailable = false;

	/**
	 * Class variables
	 */
	private Camera camera = null;
	/**
	 * Gives the preview a target without a visible view; startPreview creates it and turnOff
	 * releases it.
	 */
	private SurfaceTexture previewTexture;

	public FlashlightController() {
		tag = getClass().getName();

		Camera.getNumberOfCameras();
	}

	public void setListener(CameraListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false only when the camera cannot be opened; a failed parameter read or write is
	 * just reported to the listener and still returns true, leaving flashAvailable to decide
	 * whether startPreview lights.
	 */
	public boolean turnOn() {
		if (camera == null) {
			try {
				camera = Camera.open(cameraId);
			} catch (Exception e) {
				if (listener != null) {
					listener.onError("Cannot connect with camera!");
				}
				return false;
			}
		}

		if (camera != null) {
			try {
				parameters = camera.getParameters();
			} catch (Exception e) {
				if (listener != null) {
					listener.onError("Camera is void!");
				}
			}

			if (parameters != null) {
				// Finding all available flash modes
				List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null) {
					// Torch mode is tried before "on" mode, and the first supported one is written
					// back to the camera below.
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						flashAvailable = true;
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

						Log.d(tag, "FLASH_MODE_TORCH");
					} else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
						flashAvailable = true;
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

						Log.d(tag, "FLASH_MODE_ON");
					} else {
						flashAvailable = false;
					}
				} else {
					flashAvailable = false;
				}

				if (flashAvailable) {
					try {
						camera.setParameters(parameters);
					} catch (Exception e) {
						if (listener != null) {
							listener.onError("Camera not found!");
						}
					}
				}
			}
		} else {
			if (listener != null) {
				listener.onError("Camera is void!");
			}
			return false;
		}

		return true;
	}

	public void startPreview() {
		// Does nothing if already lit or if turnOn found no flash mode, so turnOn must run first.
		if (!previewing && flashAvailable) {
			if (camera != null) {
				try {
					previewTexture = new SurfaceTexture(0);
					camera.setPreviewTexture(previewTexture);
					camera.startPreview();
					previewing = true;

					if (listener != null) {
						listener.onFlashStateChanged(true);
					}

				} catch (Exception ex) {
					Log.e(tag,
							"Exception occurred while starting Preview! "
									+ "Please report at support@mail.example!");

					previewing = false;
					if (listener != null) {
						listener.onError("Camera Preview is causing problem");
					}

					// After a failed start the camera is released, so the next turnOn opens it
					// afresh.
					if (camera != null) {
						try {
							camera.release();
							camera = null;
						} catch (Exception e2) {

						}
					}
				}

			} else {
				if (listener != null) {
					listener.onError("Camera is void!");
				}
			}
		}

	}

	/**
	 * Turns the flash off while it is lit, otherwise turns it on. The new state reaches the
	 * listener through startPreview or turnOff.
	 */
	public void toggle() {
		if (previewing) {
			turnOff();
		} else if (turnOn()) {
			startPreview();
			// Nothing is lit without a flash mode, so the camera is not kept.
			if (!previewing) {
				turnOff();
			}
		}
	}

	public void turnOff() {
		// Stops a running preview; a camera opened by turnOn is released either way.
		if (previewing && camera != null && flashAvailable) {
			try {
				camera.stopPreview();
				if (listener != null) {
					listener.onFlashStateChanged(false);
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onError("Camera error while turning off!");
				}
			}
		}
		if (camera != null) {
			try {
				camera.release();
				camera = null;
			} catch (Exception e2) {

			}
			previewing = false;
		}
		// Released even when no camera is held, since a failed startPreview drops the camera but
		// keeps its texture.
		if (previewTexture != null) {
			previewTexture.release();
			previewTexture = null;
		}
	}
}
