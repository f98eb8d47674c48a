package com.pririvia.core.common;

/**
 * The app's last sign of life that the store keeps as JSON.
 */
public class Heartbeat {
}
