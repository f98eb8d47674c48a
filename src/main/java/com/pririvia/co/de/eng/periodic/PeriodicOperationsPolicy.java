package com.pririvia.co.de.eng.periodic;

import android.app.Service;
import android.os.Parcelable;

/**
 * A periodic work cycle that PolicyExecutorService runs.
 */
public interface PeriodicOperationsPolicy extends Parcelable {
    void setService(Service service);

    void resetState();

    /**
     * Runs one cycle, which ends by stopping the service.
     */
    void runCycle();
}
