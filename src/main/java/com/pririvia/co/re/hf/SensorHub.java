package com.pririvia.co.re.hf;

/**
 * A running sensor capture. stop() ends it and tells its listener; flush() ends it without
 * telling, for a capture that is thrown away.
 */
public interface SensorHub {
    void stop();

    void flush();
}
