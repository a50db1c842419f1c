/*
 * Defines one int bit flag per gamepad button, each a distinct power of two, so several pressed
 * buttons can be ORed into one mask. CodeReceiverHelper maps report positions to these codes and
 * builds per-gamepad pressed masks from them.
 */
package com.xj.gamesir.sdk.model;

/**
 * 手柄按键类型
 */
public class GameSirButtonCode {

    //上
    public static final int BUTTON_UP = 0x1;
    //下
    public static final int BUTTON_DOWN = 0x2;
    //左
    public static final int BUTTON_LEFT = 0x4;
    //右
    public static final int BUTTON_RIGHT = 0x8;
    //选择
    public static final int BUTTON_SELECT = 0x10;
    //开始
    public static final int BUTTON_START = 0x20;
    //A
    public static final int BUTTON_A = 0x40;
    //B
    public static final int BUTTON_B = 0x80;
    //X
    public static final int BUTTON_X = 0x100;
    //Y
    public static final int BUTTON_Y = 0x200;

    /**
     * Shoulder, trigger, stick-click and HOME flags continue the bit sequence; HOME at 0x10000 has
     * the same value as GamesirButton.BUTTON_C.
     */
    public static final int BUTTON_L1 = 0x400;
    public static final int BUTTON_R1 = 0x800;
    public static final int BUTTON_L2 = 0x1000;
    public static final int BUTTON_R2 = 0x2000;
    public static final int BUTTON_THUMBL = 0x4000;
    public static final int BUTTON_THUMBR = 0x8000;
    public static final int BUTTON_HOME = 0x10000;
}
