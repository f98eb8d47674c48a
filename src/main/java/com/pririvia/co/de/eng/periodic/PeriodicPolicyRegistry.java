package com.pririvia.co.de.eng.periodic;

/**
 * TODO(trips)
 */
public class PeriodicPolicyRegistry {
    public static void dispatchEvent(int event) {
    }
}
