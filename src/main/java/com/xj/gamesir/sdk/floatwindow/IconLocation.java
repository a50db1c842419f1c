/*
 * Gives each of the eight indicator positions its FloatWindowConfig integer through a per-constant
 * value(). The integer therefore comes from FloatWindowConfig and does not depend on declaration
 * order or ordinal(). The list has no plain centre position.
 */
package com.xj.gamesir.sdk.floatwindow;

/**
 * 连接指示器的位置，value() 为 FloatWindowConfig.ICON_LOCATION_* 的值
 */
public enum IconLocation {

    TOP_LEFT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_TOP_LEFT;
        }
    },
    TOP_CENTER {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_TOP_CENTER;
        }
    },
    TOP_RIGHT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_TOP_RIGHT;
        }
    },
    CENTER_LEFT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_CENTER_LEFT;
        }
    },
    CENTER_RIGHT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_CENTER_RIGHT;
        }
    },
    BOTTOM_LEFT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_BOTTOM_LEFT;
        }
    },
    BOTTOM_CENTER {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_BOTTOM_CENTER;
        }
    },
    BOTTOM_RIGHT {
        @Override
        public int value() {
            return FloatWindowConfig.ICON_LOCATION_BOTTOM_RIGHT;
        }
    };

    /**
     * Abstract, so every constant must override it, and a new constant will not compile without
     * its own value.
     */
    public abstract int value();
}
