package com.yx.flybox.constant;

/**
 * 会话目标类型
 */
public class TargetTypes {

	/**
	 * 单聊
	 */
	public static final int self = 0;

	/**
	 * 好友聊天
	 */
	public static final int friend = 1;

	/**
	 * 群组聊天
	 */
	public static final int friendGroup = 2;

	/**
	 * 企业群组聊天
	 */
	public static final int group = 4;
}
