package com.yx.flybox.constant;

/**
 * WebSocket指令
 */
public class WebSocketActions {

	/**
	 * 登录
	 */
	public static final int login = 10;

	/**
	 * 注销
	 */
	public static final int logout = 20;

	/**
	 * 客户信息变更
	 */
	public static final int clientInfo = 1;
	
	/**
	 * 用户信息变更
	 */
	public static final int infoChange = 5;

	/**
	 * 好友状态变更
	 */
	public static final int friendState = 30;

	/**
	 * 企业群组消息
	 */
	public static final int groupMsg = 150;

	/**
	 * 好友消息
	 */
	public static final int friendMsg = 100;

	/**
	 * 指定会话消息
	 */
	public static final int getMessages = 160;

	/**
	 * 指定时间会话消息
	 */
	public static final int getMessagesByTime = 170;

	/**
	 * 获取好友群组列表
	 */
	public static final int requestFriendGroups = 200;

	/**
	 * 获取好友列表
	 */
	public static final int requestFriends = 210;
	
	/**
	 * 获取群组列表
	 */
	public static final int requestGroups = 220;

	/**
	 * 获取群员列表
	 */
	public static final int requestGroupMembers = 230;
	/**
	 * 获取好友信息
	 */
	public static final int requestFriendInfo = 240;
	/**
	 * 获取群信息
	 */
	public static final int requestGroupInfo = 250;
	/**
	 * 获取好友群信息
	 */
	public static final int requestFriendGroupInfo = 260;

	/**
	 * 获取指定会话信息
	 */
	public static final int getSessionInfo = 300;
	
	/*
	** 开始聊天
	*/
	
	public static final int startChat =310 ;
	
	/*
	** 结束聊天
	*/
	public static final int endChat =320 ;
	
	/*
	** 获取留言条数
	*/
	public static final int getLeaveCount =330 ;
	
	/*
	** 读取最近临时会话
	*/
	public static final int getRecentlySessions =340 ;

	/**
	 * 加入群组
	 */
	public static final int joinGroup = 400;
	/**
	 * 退出群组
	 */
	public static final int quitGroup = 410;
	/**
	 * 邀请群成员
	 */
	public static final int inviteGroupMember = 420;

	/**
	 * 发送好友消息
	 */
	public static final int sendFriendMsg = 100;

	/**
	 * 发送群组消息
	 */
	public static final int sendGroupMsg = 150;
}
