package com.velnedor.hiLearningMobile.util;

/**
 * All common interface between front and rear
 */

public interface FrontCommonInterface {
	// message type value
	public static final int MSG_UPLOAD_SUCCESS_DC = -80888;
	public static final int MSG_UPLOAD_SUCCESS_BEAM = -80889;
	/**
	 * Both success codes share this one failure code.
	 */
	public static final int MSG_UPLOAD_FAILED = -70777;
}
