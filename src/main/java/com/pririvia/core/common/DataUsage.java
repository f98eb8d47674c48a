package com.pririvia.core.common;

/**
 * Data usage figures that the store keeps as JSON.
 */
public class DataUsage {
}
