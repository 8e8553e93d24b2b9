package com.norrilin.mobilesdk;

import android.hardware.Camera;

/**
 * 
 * Shared SDK state: task states, the cropping flag and the camera.
 * 
 */
public class AppContext {

	// Tag for logging
	private static final String Tag = AppContext.class.getName();

	/**
	 * Created lazily by getInstance; there is one instance for the whole process.
	 */
	private static AppContext instance = null;

	private boolean _cropping = false;

	/**
	 * Each task state starts as NEVER_STARTED, set in the constructor, so getters never return
	 * null until a setter passes null.
	 */
	private TaskState validationState = null;
	private TaskState activationState = null;
	private TaskState croppingState = null;
	private TaskState cardProcessingState = null;
	private Camera _camera;

	/**
	 * Private so that getInstance is the only way to obtain the shared state.
	 */
	private AppContext() {
		this.validationState = TaskState.NEVER_STARTED;
		this.activationState = TaskState.NEVER_STARTED;
		this.croppingState = TaskState.NEVER_STARTED;
		this.cardProcessingState = TaskState.NEVER_STARTED;
	}

	/**
	 * 
	 * Retrieves the singleton instance of this class
	 * 
	 * @return Singleton instance of {@link AppContext}
	 */
	public static AppContext getInstance() {
		// Unsynchronized check: two threads calling this at once can each build an instance, and
		// one of the two is then lost.
		if (instance == null) {
			instance = new AppContext();
		}

		return instance;
	}

	/**
	 * Unlike the task states, the cropping flag is read and written without synchronization.
	 */
	public boolean isCropping() {
		return _cropping;
	}

	public void setCropping(boolean cropping) {
		_cropping = cropping;
	}

	/**
	 * @return the validationState
	 */
	public synchronized TaskState getValidationState() {
		return validationState;
	}

	/**
	 * @param validationState
	 *            the validationState to set
	 */
	public synchronized void setValidationState(TaskState validationState) {
		this.validationState = validationState;
	}

	/**
	 * @return the activationState
	 */
	public synchronized TaskState getActivationState() {
		return activationState;
	}

	/**
	 * @param activationState
	 *            the activationState to set
	 */
	public synchronized void setActivationState(TaskState activationState) {
		this.activationState = activationState;
	}

	/**
	 * @return the croppingState
	 */
	public synchronized TaskState getCroppingState() {
		return croppingState;
	}

	/**
	 * @param croppingState
	 *            the croppingState to set
	 */
	public synchronized void setCroppingState(TaskState croppingState) {
		this.croppingState = croppingState;
	}

	/**
	 * @return the cardProcessingState
	 */
	public synchronized TaskState getCardProcessingState() {
		return cardProcessingState;
	}

	/**
	 * @param cardProcessingState
	 *            the cardProcessingState to set
	 */
	public synchronized void setCardProcessingState(TaskState cardProcessingState) {
		this.cardProcessingState = cardProcessingState;
	}

	/**
	 * Opens the back-facing camera on first use and keeps it until releaseCamera. If opening
	 * throws, the exception is swallowed and null is returned, so callers must check for null.
	 */
	public Camera getCamera() {
		if (_camera == null) {
			try {				
				_camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
	        } catch (Exception e){
	        }
		}

		return _camera;
	}

	/**
	 * Each step has its own try so a failure in stopPreview or in clearing the callback never
	 * prevents release. The finally block always clears the field, so the next getCamera opens a
	 * fresh camera.
	 */
	public void releaseCamera() {
		if (_camera != null) {
			try {
				_camera.stopPreview();
			}catch (Exception e){}

			try {
				_camera.setPreviewCallback(null);
			}catch (Exception e){}

			try {
				_camera.release();
			} catch (Exception e) {
			}finally {
				_camera = null;
			}
		}
	}
}
