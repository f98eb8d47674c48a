package com.pririvia.co.common.rese.drvpass;

/**
 * Watches the screen while the driver drives. TODO(sensing)
 */
public class ScreenMonitor {
}
