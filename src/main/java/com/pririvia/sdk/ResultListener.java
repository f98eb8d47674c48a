package com.pririvia.sdk;

/**
 * Registration result notifications for caller
 */
public interface ResultListener {
    /**
     * NoError comes only with success true. Every other reason comes with false.
     */
    public static enum RegistrationResult {
        NoError,
        DriverGuidVerificationFailed,
        DriverGuidRegistrationFailed,
        DriverGuidAlreadyRegisteredWithDifferentGuid,
        KeyfileVerificationFailed,
        KeyfileOpenFailed
    }

    /**
     * Notifies if registration was successful
     *
     * @param success if registration was successful
     * @param reason  the reason of failure
     */
    void onResult(boolean success, RegistrationResult reason);
}
