/*
 * Enumerates gamepad buttons, with each constant overriding value() to return its bit flag; NONE
 * is 0 and ALL is the OR of every button bit. The flags for UP through THUMBR equal those in
 * GameSirButtonCode, while BUTTON_C and BUTTON_Z add two higher bits. valueOf(int) finds a
 * constant by its declaration position, not by value().
 */
package com.xj.gamesir.sdk.model;

public enum GamesirButton {

    NONE {
        @Override
        public int value() {
            return 0;
        }
    },
    BUTTON_UP {
        @Override
        public int value() {
            return 0x1;
        }
    }, // 上
    BUTTON_DOWN {
        @Override
        public int value() {
            return 0x2;
        }
    }, // 下
    BUTTON_LEFT {
        @Override
        public int value() {
            return 0x4;
        }
    }, // 左
    BUTTON_RIGHT {
        @Override
        public int value() {
            return 0x8;
        }
    }, // 右
    BUTTON_SELECT {
        @Override
        public int value() {
            return 0x10;
        }
    },
    BUTTON_START {
        @Override
        public int value() {
            return 0x20;
        }
    }, // 开始
    BUTTON_A { // A
        @Override
        public int value() {
            return 0x40;
        }
    }, BUTTON_B { // B
        @Override
        public int value() {
            return 0x80;
        }
    }, BUTTON_X { // X
        @Override
        public int value() {
            return 0x100;
        }
    }, BUTTON_Y { // Y
        @Override
        public int value() {
            return 0x200;
        }
    }, // Y
    BUTTON_L1 {  //LB
        @Override
        public int value() {
            return 0x400;
        }
    }, BUTTON_R1 {  //RB
        @Override
        public int value() {
            return 0x800;
        }
    }, // R1
    BUTTON_L2 {
        @Override
        public int value() {
            return 0x1000;
        }
    }, // L2
    BUTTON_R2 {
        @Override
        public int value() {
            return 0x2000;
        }
    }, // R2
    //左右摇杆
    BUTTON_THUMBL {
        @Override
        public int value() {
            return 0x4000;
        }
    }, // THUMBL
    BUTTON_THUMBR {
        @Override
        public int value() {
            return 0x8000;
        }
    }, // THUMBR
    BUTTON_C {
        @Override
        public int value() {
            return 0x10000;
        }
    }, // C
    BUTTON_Z {
        @Override
        public int value() {
            return 0x20000;
        }
    }, // Z
    /**
     * 0x3ffff sets bits 0 through 17, exactly the 18 bits used by BUTTON_UP (0x1) through BUTTON_Z
     * (0x20000).
     */
    ALL {
        @Override
        public int value() {
            return 0x3ffff;
        }
    }; // ALL

    /**
     * Returns the button's bit flag; each constant supplies its own body.
     */
    public abstract int value();

    /**
     * Overloads the generated valueOf(String) and indexes values(), so the argument is an ordinal:
     * valueOf(2) returns BUTTON_DOWN, whose value() is 0x2, while valueOf(0x40) throws because
     * there are only 20 constants (ordinals 0 to 19).
     */
    public static GamesirButton valueOf(int index) {
        if (index >= 0 && index < GamesirButton.values().length) {
            return GamesirButton.values()[index];
        }
        throw new IndexOutOfBoundsException("Invalid ordinal");
    }
}
