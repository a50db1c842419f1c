/*
 * Carries one button press or release to onGamesirButtonEvent; ExampleGame prints keyCode in hex
 * and treats any action other than ACTION_DOWN as up.
 */
package com.xj.gamesir.sdk;

/**
 * 按键事件：动作(KeyEvent.ACTION_DOWN/ACTION_UP)、按键值(GameSirButtonCode)、手柄序号和时间
 */
public class ButtonEvent {
	private int action;
	private int keyCode;
	/**
	 * ButtonJobTest expects this to be the 1-based number from GamesirIndex, with 4 shared once
	 * every number is taken.
	 */
	private int gamepadIndex;
	private long eventTime;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int keyCode) {
		this.keyCode = keyCode;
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
