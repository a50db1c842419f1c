/*
 * Names pads 1 to 4, and value() gives the number GamesirIndex hands out; ButtonJobTest compares
 * GAMEPAD_4.value() with an event's gamepadIndex.
 */
package com.xj.gamesir.sdk.model;

/**
 * 手柄序号，与 GamesirIndex 分配的序号 1..4 一致
 */
public enum GamePadIndex {

    GAMEPAD_1 {
        @Override
        public int value() {
            return 1;
        }
    },
    GAMEPAD_2 {
        @Override
        public int value() {
            return 2;
        }
    },
    GAMEPAD_3 {
        @Override
        public int value() {
            return 3;
        }
    },
    GAMEPAD_4 {
        @Override
        public int value() {
            return 4;
        }
    };

    public abstract int value();
}
