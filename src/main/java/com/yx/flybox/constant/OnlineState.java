package com.yx.flybox.constant;

/**
 * 在线状态
 */
public class OnlineState {

	/**
	 * 离线
	 */
	public static final int offline = 0;

	/**
	 * 在线
	 */
	public static final int online = 1;
}
