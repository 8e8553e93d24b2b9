package com.norrilin.mobilesdk.detect;

/**
 * The host's layout shown as the final message of the camera screens.
 */
public class FinalDescriptor {
	/**
	 * This is null until set, and it is an Integer so that no layout can be told apart from every
	 * id.
	 */
	private Integer idLayout;

	public void setLayoutId(Integer idLayout) {
		this.idLayout = idLayout;
	}

	public Integer getIdLayout() {
		return idLayout;
	}
}
