/*
 * Reports a registered button combination going down or up. compositeName is the name given to
 * registerCompositeButtons, and ButtonJobTest shows gamepadIndex is the pad on which the whole
 * combination was held.
 */
package com.xj.gamesir.sdk;

/**
 * 组合键事件：注册时的组合键名称、动作(按下/抬起)、手柄序号和时间
 */
public class CompositeButtonEvent {
	private String compositeName;
	private int action;
	private int gamepadIndex;
	private long eventTime;

	public String getCompositeName() {
		return compositeName;
	}

	public void setCompositeName(String compositeName) {
		this.compositeName = compositeName;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getGamepadIndex() {
		return gamepadIndex;
	}

	public void setGamepadIndex(int gamepadIndex) {
		this.gamepadIndex = gamepadIndex;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}
}
