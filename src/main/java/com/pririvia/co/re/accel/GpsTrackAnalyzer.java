/*
 * Turns a stream of position fixes (speed, altitude, accuracy, coordinates, heading, fix time and
 * delivery time) into driving statistics and events. addSample, reached through processSample,
 * checks each fix and writes it into a 600-slot ring of parallel arrays. Along the way it updates
 * speed and accuracy histograms, distance and time totals, runs above a speed limit and optional
 * fast intervals. After each accepted fix, processSample looks at the newest pair for a sharp
 * speed rise or drop and walks back along the ring for a turn; the getters publish the results
 * until the next sample clears them. checkSaveTriggers and setCoreGpsSaveTs choose save times from
 * sharp or repeated drops, and copySamples appends the newest buffered fixes to 3,000-slot saved
 * arrays that the getSaved getters read. Most analysis methods first call resetBuffers, which
 * clears all state once per tracking session; stopTracking makes the next such call start a new
 * session.
 */
package com.pririvia.co.re.accel;

import com.pririvia.sensor.TripRecorderState.TripLogWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class GpsTrackAnalyzer {

    /**
     * Destination that logEvent forwards every event name and text to.
     */
    private TripLogWriter logSink;

    double startOffset = 0;
    /**
     * Added to stored timestamps only when they are logged or formatted; the buffered timestamps
     * themselves stay unadjusted.
     */
    double timeOffset = 0;


    /**
     * Upper bound for fix and delivery timestamps accepted by addSample: 25 × 60 × 60 × 1000 =
     * 90,000,000 ms.
     */
    long maxTimestamp = 25 * 60 * 60 * 1000;
    /**
     * Used by detectAngleChange to turn the arc cosine into degrees, after being narrowed to float
     * there.
     */
    double pi = 3.141592653589793;


    /**
     * Event outputs: detectSpeedSpike fills the rise and drop fields and detectAngleChange fills
     * the turn fields. processSample zeroes most of them before each new sample, so they describe
     * the latest sample only.
     */
    long riseDeliveryTs = 0;
    long riseFixTs = 0;
    long dropDeliveryTs = 0;
    long dropFixTs = 0;
    long turnDeliveryTs = 0;
    long turnEndDeliveryTs = 0;
    long turnFixTs = 0;
    long turnEndFixTs = 0;
    float turnSpeed = 0;
    float turnAltitude = 0;
    float turnAccuracy = 0;
    double turnLatitude = 0;
    double turnLongitude = 0;
    float turnHeading = 0;
    int turnDirection = 0;


    float riseSpeed = 0;
    float dropSpeed = 0;
    float riseSpeedChange = 0;
    float dropSpeedChange = 0;
    float riseAccuracy = 0;
    float dropAccuracy = 0;


    double prevLatitude = 0;
    double prevLongitude = 0;
    float prevHeading = 0;


    long startTs = 0;
    long endTs = 0;
    /**
     * Position and heading of the latest sample at or above thresholdSpeed, set in addSample's
     * fast branch.
     */
    double lastLatitude = 0;
    double lastLongitude = 0;
    float lastHeading = 0;

    /**
     * Fix and delivery time of the latest sample at or above thresholdSpeed, set together with
     * lastLatitude.
     */
    long firstTs = 0;
    long lastTs = 0;
    float peakSpeed = 0;
    /**
     * sumSpeedDist adds speed × gap in hours and sumDurationSec adds the gap in seconds for every
     * sample. sumMovingDist and sumMovingTime hold only the slow stretch since the last fast
     * sample, because the fast branch zeroes them.
     */
    float sumSpeedDist = 0;
    float sumDurationSec = 0;
    float sumMovingDist = 0;
    float sumMovingTime = 0;
    long moveStartTs = 0;
    long moveEndTs = 0;
    /**
     * Distance and seconds counted only for samples at or above thresholdSpeed; computeFastSpeed
     * divides them.
     */
    float fastDist = 0;
    float fastDuration = 0;


    /**
     * Working state of the current run above the run limit in updateRun. consecutiveCount restarts
     * with each run, while consecutiveTotal and speedSum keep growing for the whole session.
     */
    long consecutiveCount = 0;
    long consecutiveTotal = 0;
    float weightedSpeedSum = 0;
    float speedSum = 0;
    /**
     * Starts at 200 so the first run speed below that replaces it; updateRun restores 200 when a
     * run ends.
     */
    float minSpeedRun = 200.0f;
    float maxSpeedRun = 0;
    /**
     * Seconds spent below lowSpeedLimit, added to in addSample.
     */
    float belowDuration = 0.0f;

    /**
     * Splits samples into fast and slow in addSample and sets the size of speedBinDurations.
     */
    float thresholdSpeed = 12.427f;

    float lowSpeedLimit = 15.0f;
    /**
     * Set to 1 by updateRun on the sample that ends a run; addSample clears it on the next
     * accepted sample.
     */
    int stopFlag = 0;

    /**
     * Values of the first sample of the current run, captured when consecutiveCount reaches 1.
     */
    long firstSampleTs = 0;
    long firstDeliveryTs = 0;
    float startSpeed = 0;
    float startAccuracy = 0;
    float startAltitude = 0;
    double startLatitude = 0;
    double startLongitude = 0;
    float startHeading = 0;


    /**
     * Values of the newest sample of the current run, overwritten on each sample above the run
     * limit.
     */
    long lastRunTs = 0;
    long lastRunDelivery = 0;
    float lastRunSpeed = 0;
    float lastRunAccuracy = 0;
    float lastRunAltitude = 0;
    double lastRunLatitude = 0;
    double lastRunLongitude = 0;
    float lastRunHeading = 0;

    /**
     * Published copies of the run statistics. updateRun refreshes them only while a run goes on,
     * so after a run ends they still describe that run.
     */
    float lowestSpeed = 200;
    float highestSpeed = 0;
    long consecutiveSamples = 0;
    float weightedSpeedTotal = 0;

    /**
     * One bin per whole speed unit, 0 to 999. distBinCount is (int) 12.427 + 2 = 14 bins, enough
     * for every slow speed below thresholdSpeed.
     */
    int speedBinCount = 1000;
    int distBinCount = (int) thresholdSpeed + 2;

    /**
     * speedBinCounts counts samples per speed bin and speedBinTimes adds their fix gaps in ms.
     * speedBinDurations holds the ms of the latest slow stretch only, so trimIntervals can take
     * that stretch back out.
     */
    long[] speedBinCounts = new long[speedBinCount];
    long[] speedBinTimes = new long[speedBinCount];
    long[] speedBinDurations = new long[distBinCount];

    /**
     * One bin per whole accuracy unit; values of 199 and above all land in bin 199.
     */
    int accuracyBinCount = 200;
    long[] accuracyBins = new long[accuracyBinCount];


    /**
     * Largest lead of a requested save time over the current delivery time that setCoreGpsSaveTs
     * accepts, plus 1,000 ms of slack.
     */
    long maxDeliveryLagMs = 10 * 1000;

    /**
     * copiedCount is the next free slot of the saved arrays, and copiedSamples and
     * copiedDurationMs are running totals. They carry across saves and are cleared only by
     * resetBuffers.
     */
    int copiedCount = 0;
    long copiedSamples = 0;
    long copiedDurationMs = 0;

    /**
     * Saved arrays that copySamples appends to and the getSaved getters read by index.
     */
    int savedCapacity = 3000;
    long[] savedDeliveryTs = new long[savedCapacity];
    long[] savedFixTs = new long[savedCapacity];
    float[] savedSpeeds = new float[savedCapacity];
    float[] savedAccuracies = new float[savedCapacity];
    double[] savedLatitudes = new double[savedCapacity];
    double[] savedLongitudes = new double[savedCapacity];


    /**
     * Window of the last completed save: it ends at the sync target time, and saveCopied holds
     * copySamples' result for it.
     */
    long saveStartTs = 0;
    long saveEndTs = 0;
    long saveDuration = 0;
    long saveCopied = 0;

    int logCounter = 0;


    long segmentStartTs = 0;
    long segmentEndTs = 0;

    /**
     * Defaults for the spike and turn checks: rise and drop thresholds per second, the turn angle
     * in degrees, the turn window distance, the slowest speed that adds distance, the largest
     * accepted accuracy, and the run limit passed to updateRun.
     */
    float strongThreshold = 5;
    float multiThreshold = 5;
    float angleThreshold = 60;
    float angleTolerance = 50;
    float minSpeedForAngle = 3;
    int maxAccuracy = 50;
    float speedDeltaLimit = 80;

    /**
     * Counters of rises, drops and turns. trimIntervals lowers candidateCount for turns recorded
     * at or after its cut time.
     */
    long positiveSpikeCount = 0;
    long negativeSpikeCount = 0;
    long candidateCount = 0;
    long extraCount = 0;


    /**
     * Ring size of 600 samples and room for 200 closed fast intervals.
     */
    int bufferLength = 10 * 60;
    int intervalCapacity = 200;

    /**
     * currentIndex is the slot of the newest sample and nextWriteIndex the slot the next one
     * overwrites. After the first sample it always holds that nextWriteIndex = (currentIndex + 1)
     * mod 600.
     */
    int nextWriteIndex = 0;
    int currentIndex = 0;
    /**
     * trackingState 1 means a session is running, so resetBuffers does nothing. aboveFlag records
     * whether the newest sample was fast, stateFlag 1 makes processSample skip samples, and
     * initialized marks that the ring has been filled.
     */
    int trackingState = 0;
    int aboveFlag = 0;
    int stateFlag = 0;
    int initialized = 0;

    long totalSamples = 0;


    /**
     * saveActive gates setCoreGpsSaveTs; syncTs and syncDuration hold a pending save target and
     * its window length between calls.
     */
    int saveActive = 0;
    long syncTs = 0;
    long syncDuration = 0;
    long defaultSyncDuration = 20 * 1000;


    /**
     * Last strong and multi save times found by checkSaveTriggers. lastSavedRdTs keeps the same
     * time from being returned twice in a row.
     */
    long strongRdTs = 0;
    long multiRdTs = 0;
    long lastSavedRdTs = 0;


    /**
     * anchorFixTs is the fix time of the middle point of the last turn, and turn searches never
     * walk back past it. pointIdx0 to pointIdx2 are the ring slots of the last turn's three
     * points, or -1 before any turn.
     */
    long lastAngleTs = 0;
    long anchorFixTs = 0;
    float angleChange = 0;
    int pointIdx0 = -1;
    int pointIdx1 = -1;
    int pointIdx2 = -1;

    /**
     * The ring: slot i of each array belongs to the same sample.
     */
    float[] bufSpeed = new float[bufferLength];
    float[] bufAltitude = new float[bufferLength];
    float[] bufAccuracy = new float[bufferLength];
    double[] bufLatitude = new double[bufferLength];
    double[] bufLongitude = new double[bufferLength];
    float[] bufHeading = new float[bufferLength];
    long[] bufFixTs = new long[bufferLength];
    /**
     * Fix time of the session's first sample. Lookbacks compare against it to tell when the ring
     * still holds only that sample's copies.
     */
    long firstFixTs = 0;
    long[] bufDeliveryTs = new long[bufferLength];
    /**
     * Delivery time of the session's first sample; countSamplesBack stops its walk when it reaches
     * it.
     */
    long anchorDeliveryTs = 0;


    /**
     * Delivery times of turn middle points, kept up to 600 entries so trimIntervals can undo turns
     * after its cut time.
     */
    int pendingCount = 0;
    long[] pendingSaveTs = new long[bufferLength];


    /**
     * intervalCount is the number of closed fast intervals; intervalOpenCount above zero means the
     * interval in slot intervalCount is still open.
     */
    long intervalCount = 0;
    long intervalOpenCount = 0;
    long[] intervalStarts = new long[intervalCapacity];
    long[] intervalEnds = new long[intervalCapacity];


    /**
     * All logging and diagnostic text runs only when this equals 1.
     */
    int debugLevel = 0;

    int intervalEnabled = 0;
    /**
     * Java initialises fields in textual order, so this copies thresholdSpeed's 12.427 at
     * construction. distBinCount above depends on the same order.
     */
    float intervalSpeedLimit = thresholdSpeed;


    /**
     * Returns a double; callers cast it to long before logging or formatting.
     */
    public double applyTimeOffset(long ts) {
        return ts + this.timeOffset;
    }

    public int getStopFlag() {
        return stopFlag;
    }

    public long getRiseDeliveryTs() {
        return this.riseDeliveryTs;
    }

    void setRiseDeliveryTs(long value) {
        this.riseDeliveryTs = value;
    }

    public long getRiseFixTs() {
        return this.riseFixTs;
    }

    void setRiseFixTs(long value) {
        this.riseFixTs = value;
    }

    public float getRiseSpeed() {
        return this.riseSpeed;
    }

    void setRiseSpeed(float value) {
        this.riseSpeed = value;
    }

    public float getRiseSpeedChange() {
        return this.riseSpeedChange;
    }

    void setRiseSpeedChange(float value) {
        this.riseSpeedChange = value;
    }

    public float getRiseAccuracy() {
        return this.riseAccuracy;
    }

    void setRiseAccuracy(float value) {
        this.riseAccuracy = value;
    }

    public long getDropDeliveryTs() {
        return this.dropDeliveryTs;
    }

    void setDropDeliveryTs(long value) {
        this.dropDeliveryTs = value;
    }

    public long getDropFixTs() {
        return this.dropFixTs;
    }

    void setDropFixTs(long value) {
        this.dropFixTs = value;
    }

    public float getDropSpeed() {
        return this.dropSpeed;
    }

    void setDropSpeed(float value) {
        this.dropSpeed = value;
    }

    public float getDropSpeedChange() {
        return this.dropSpeedChange;
    }

    void setDropSpeedChange(float value) {
        this.dropSpeedChange = value;
    }

    public float getDropAccuracy() {
        return this.dropAccuracy;
    }

    void setDropAccuracy(float value) {
        this.dropAccuracy = value;
    }

    public long getTurnDeliveryTs() {
        return this.turnDeliveryTs;
    }

    void setTurnDeliveryTs(long value) {
        this.turnDeliveryTs = value;
    }

    public long getTurnEndDeliveryTs() {
        return this.turnEndDeliveryTs;
    }

    void setTurnEndDeliveryTs(long value) {
        this.turnEndDeliveryTs = value;
    }

    public long getTurnFixTs() {
        return this.turnFixTs;
    }

    void setTurnFixTs(long value) {
        this.turnFixTs = value;
    }

    public long getTurnEndFixTs() {
        return this.turnEndFixTs;
    }

    void setTurnEndFixTs(long value) {
        this.turnEndFixTs = value;
    }

    public float getTurnSpeed() {
        return this.turnSpeed;
    }

    void setTurnSpeed(float value) {
        this.turnSpeed = value;
    }

    public float getTurnAccuracy() {
        return this.turnAccuracy;
    }

    void setTurnAccuracy(float value) {
        this.turnAccuracy = value;
    }

    public double getTurnLatitude() {
        return this.turnLatitude;
    }

    void setTurnLatitude(double value) {
        this.turnLatitude = value;
    }

    public int getTurnDirection() {
        return this.turnDirection;
    }

    void setTurnDirection(int value) {
        this.turnDirection = value;
    }

    public double getTurnLongitude() {
        return this.turnLongitude;
    }

    void setTurnLongitude(double value) {
        this.turnLongitude = value;
    }

    public float getTurnHeading() {
        return this.turnHeading;
    }

    void setTurnHeading(float value) {
        this.turnHeading = value;
    }

    public float getTurnAltitude() {
        return this.turnAltitude;
    }

    void setTurnAltitude(float value) {
        this.turnAltitude = value;
    }

    public float getAngleChange() {
        return this.angleChange;
    }

    void setAngleChange(float value) {
        this.angleChange = value;
    }


    public void setStrongThreshold(float value) {
        this.strongThreshold = value;
    }

    public void setMultiThreshold(float value) {
        this.multiThreshold = value;
    }

    public void setSpeedDeltaLimit(float value) {
        this.speedDeltaLimit = value;
    }

    /**
     * Seconds of the whole track minus the trailing slow stretch since the last fast sample; for
     * example, 600 s in total with the last 120 s slow gives 480. When the whole track is slow the
     * two totals are equal and the full total is returned.
     */
    public long getMovingDuration() {
        return this.sumDurationSec > this.sumMovingTime
                ? (long) (this.sumDurationSec - this.sumMovingTime)
                : (long) this.sumDurationSec;
    }

    /**
     * Distance (speed × hours) minus the trailing slow stretch, chosen the same way as in
     * getMovingDuration.
     */
    public float getMovingDistance() {
        return this.sumSpeedDist > this.sumMovingDist
                ? this.sumSpeedDist - this.sumMovingDist
                : this.sumSpeedDist;
    }

    public float getPeakSpeed() {
        return this.peakSpeed;
    }

    /**
     * The distance is in speed × hours and the duration in whole seconds, so dividing them and
     * multiplying by 3,600 gives the average in the samples' speed units. For example, 10 over 900
     * s gives 40. Returns 0 when either value is zero and never more than 1,000.
     */
    public float computeAverageSpeed() {
        float movingDist = getMovingDistance();
        float movingDur = getMovingDuration();
        if (movingDist <= 0.0f || movingDur <= 0.0f) {
            return 0.0f;
        }
        float avg = movingDist / movingDur * 3600.0f;

        return avg > 1000.0f ? 1000.0f : avg;
    }

    /**
     * Same calculation over the fast samples only, for example 5 over 300 s gives 60.
     */
    public float computeFastSpeed() {
        if (this.fastDist <= 0.0f || this.fastDuration <= 0.0f) {
            return 0.0f;
        }
        float avg = this.fastDist / this.fastDuration * 3600.0f;

        return avg > 1000.0f ? 1000.0f : avg;
    }

    /**
     * Seconds below lowSpeedLimit minus the trailing slow stretch, if that stretch is the smaller
     * one.
     */
    public long getBelowDuration() {
        return this.belowDuration > this.sumMovingTime
                ? (long) (this.belowDuration - this.sumMovingTime)
                : (long) this.belowDuration;
    }

    public float getSpeedSum() {
        return this.speedSum;
    }

    public long getConsecutiveSamples() {
        return this.consecutiveSamples;
    }

    public float getWeightedSpeedTotal() {
        return this.weightedSpeedTotal;
    }

    public float getLowestSpeed() {
        return this.lowestSpeed;
    }

    public float getHighestSpeed() {
        return this.highestSpeed;
    }

    public long getMoveEndTs() {
        return this.moveEndTs;
    }

    public double getLastLatitude() {
        return this.lastLatitude;
    }

    public double getLastLongitude() {
        return this.lastLongitude;
    }

    public float getLastHeading() {
        return this.lastHeading;
    }

    public long getFirstSampleTs() {
        return this.firstSampleTs;
    }

    public long getFirstDeliveryTs() {
        return this.firstDeliveryTs;
    }

    public float getStartSpeed() {
        return this.startSpeed;
    }

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public float getStartHeading() {
        return this.startHeading;
    }

    public long getLastRunTs() {
        return this.lastRunTs;
    }

    public long getLastRunDelivery() {
        return this.lastRunDelivery;
    }

    public float getLastRunSpeed() {
        return this.lastRunSpeed;
    }

    public double getLastRunLatitude() {
        return this.lastRunLatitude;
    }

    public double getLastRunLongitude() {
        return this.lastRunLongitude;
    }

    public float getLastRunHeading() {
        return this.lastRunHeading;
    }

    /**
     * The bounds may come in either order; both are clamped to 0..999 and both ends are included,
     * so (5, 2) sums bins 2 to 5.
     */
    public long sumSpeedBins(int startBin, int endBin) {
        int start = startBin > endBin ? endBin : startBin;
        if (start < 0) {
            start = 0;
        }
        if (start > this.speedBinCount - 1) {
            start = this.speedBinCount - 1;
        }
        int end = startBin > endBin ? startBin : endBin;
        if (end < 0) {
            end = 0;
        }
        if (end > this.speedBinCount - 1) {
            end = this.speedBinCount - 1;
        }
        long sum = 0;
        int i = start;
        while (i <= end) {
            sum += this.speedBinCounts[i];

            i++;
        }
        return sum;
    }

    /**
     * Orders and clamps the bounds like sumSpeedBins, adds the stored milliseconds, and returns
     * whole seconds with the remainder dropped.
     */
    public long sumSpeedBinTimes(int startBin, int endBin) {
        int start = startBin > endBin ? endBin : startBin;
        if (start < 0) {
            start = 0;
        }
        if (start > this.speedBinCount - 1) {
            start = this.speedBinCount - 1;
        }
        int end = startBin > endBin ? startBin : endBin;
        if (end < 0) {
            end = 0;
        }
        if (end > this.speedBinCount - 1) {
            end = this.speedBinCount - 1;
        }
        long sum = 0;
        int i = start;
        while (i < end) {

            sum += this.speedBinTimes[i];
            i++;
        }
        return sum / 1000;
    }

    public long sumAllSpeedBins() {
        return sumSpeedBins(0, this.speedBinCount - 1);
    }

    /**
     * Same ordering and clamping over the 200 accuracy bins, 0..199, both ends included.
     */
    public long sumAccuracyBins(int startBin, int endBin) {
        int start = startBin > endBin ? endBin : startBin;
        if (start < 0) {
            start = 0;
        }
        if (start > this.accuracyBinCount - 1) {
            start = this.accuracyBinCount - 1;
        }
        int end = startBin > endBin ? startBin : endBin;
        if (end < 0) {
            end = 0;
        }
        if (end > this.accuracyBinCount - 1) {
            end = this.accuracyBinCount - 1;
        }
        long sum = 0;
        int i = start;
        while (i <= end) {
            sum += this.accuracyBins[i];

            i++;
        }
        return sum;
    }

    public long sumAllAccuracyBins() {
        return sumAccuracyBins(0, this.accuracyBinCount - 1);
    }

    /**
     * Mean bin index weighted by count and truncated. For example, three samples in bin 4 and one
     * in bin 8 give (12 + 8) / 4 = 5. With no samples the result is 0.
     */
    public long computeAccuracyMean() {
        long sumAccuracy = 0;
        long sumAccuracyMean = 0;
        for (int bin = 0; bin <= this.accuracyBinCount - 1; bin++) {
            long nTmpCount = this.accuracyBins[bin];
            sumAccuracy += nTmpCount;
            sumAccuracyMean = (bin * nTmpCount) + sumAccuracyMean;
        }
        if (sumAccuracy > 0) {
            sumAccuracyMean = (long) (((float) sumAccuracyMean) / ((float) sumAccuracy));
        }
        return sumAccuracyMean;
    }

    public void setIntervalEnabled(int value) {
        this.intervalEnabled = value;
    }

    public void setIntervalSpeedLimit(float value) {
        this.intervalSpeedLimit = value;
    }

    /**
     * Counts closed intervals only; an interval that is still open is left out until it closes or
     * trimIntervals runs.
     */
    public int getIntervalCount() {
        return (int) this.intervalCount;
    }

    public long getIntervalStart(int index) {

        // Indexes outside the closed intervals return 0 rather than throwing.
        return (index < 0 || ((long) index) >= this.intervalCount) ? 0 : this.intervalStarts[index];
    }

    public long getIntervalEnd(int index) {

        return (index < 0 || ((long) index) >= this.intervalCount) ? 0 : this.intervalEnds[index];
    }

    public void setAngleThreshold(float value) {
        this.angleThreshold = value;
    }

    public void setAngleTolerance(float value) {
        this.angleTolerance = value;
    }

    public void setMinSpeedForAngle(float value) {
        this.minSpeedForAngle = value;
    }

    public void setMaxAccuracy(int value) {
        this.maxAccuracy = value;
    }

    public void setStartOffset(double value) {
        this.startOffset = value;
    }

    public void setTimeOffset(double value) {
        this.timeOffset = value;
    }

    public void setSaveActive(int value) {
        this.saveActive = value;
    }

    public long getStrongRdTs() {
        return this.strongRdTs;
    }

    public long getMultiRdTs() {
        return this.multiRdTs;
    }

    public long getSaveStartTs() {
        return this.saveStartTs;
    }

    public long getSaveEndTs() {
        return this.saveEndTs;
    }

    public long getSaveDuration() {
        return this.saveDuration;
    }

    public long getSaveCopied() {
        return this.saveCopied;
    }


    /**
     * Only ends the session flag; all data stays readable until the next method that calls
     * resetBuffers clears everything for a new session.
     */
    public void stopTracking() {
        this.trackingState = 0;
    }


    // Clears all state once when tracking starts; does nothing while tracking is active.
    public void resetBuffers() {
        // Every sample-processing path calls this first, so during a session it returns at once.
        // Settings such as thresholds, limits, intervalEnabled, debugLevel and timeOffset are
        // never touched, but saveActive is cleared, so setSaveActive must be called after the
        // session's first sample.
        if (trackingState == 1) {
            return;
        }
        trackingState = 1;
        // Clearing stateFlag lets processSample accept samples again after trimIntervals froze it.
        stateFlag = 0;

        nextWriteIndex = 0;
        currentIndex = 0;

        // With initialized 0, the next valid sample fills the whole ring instead of being
        // appended.
        initialized = 0;
        lastAngleTs = 0;
        anchorFixTs = 0;
        angleChange = 0;
        totalSamples = 0;
        saveActive = 0;
        syncDuration = 0;
        syncTs = 0;
        strongRdTs = 0;
        multiRdTs = 0;
        lastSavedRdTs = 0;
        saveStartTs = 0;
        saveEndTs = 0;
        saveDuration = 0;
        saveCopied = 0;
        pointIdx0 = -1;
        pointIdx1 = -1;
        pointIdx2 = -1;
        segmentStartTs = 0;
        segmentEndTs = 0;
        positiveSpikeCount = 0;
        negativeSpikeCount = 0;
        candidateCount = 0;
        extraCount = 0;

        for (int i = 0; i < bufferLength; i++) {
            bufSpeed[i] = 0.0f;
            bufAltitude[i] = 0.0f;
            bufAccuracy[i] = 0.0f;
            bufLatitude[i] = 0.0;
            bufLongitude[i] = 0.0;
            bufHeading[i] = 0.0f;
            bufFixTs[i] = 0;
            bufDeliveryTs[i] = 0;
            pendingSaveTs[i] = 0;
        }

        intervalCount = 0;
        intervalOpenCount = 0;
        for (int i = 0; i < intervalCapacity; i++) {
            intervalStarts[i] = 0;
            intervalEnds[i] = 0;
        }

        firstFixTs = 0;
        anchorDeliveryTs = 0;

        pendingCount = 0;
        copiedCount = 0;
        copiedSamples = 0;
        copiedDurationMs = 0;
        logCounter = 0;
        // Clearing every saved slot makes the getSaved getters return 0 for slots past
        // copiedCount.
        for (int i = 0; i < savedCapacity; i++) {
            savedFixTs[i] = 0;
            savedDeliveryTs[i] = 0;
            savedSpeeds[i] = 0.0f;
            savedAccuracies[i] = 0.0f;
            savedLatitudes[i] = 0.0;
            savedLongitudes[i] = 0.0;
        }
        riseDeliveryTs = 0;
        dropDeliveryTs = 0;
        riseFixTs = 0;
        dropFixTs = 0;
        riseFixTs = 0;
        riseSpeedChange = 0;
        riseAccuracy = 0.0f;
        riseSpeed = 0.0f;
        dropSpeed = 0.0f;
        dropSpeedChange = 0.0f;
        dropAccuracy = 0.0f;
        turnDeliveryTs = 0;
        turnEndDeliveryTs = 0;
        turnFixTs = 0;
        turnEndFixTs = 0;

        turnSpeed = 0.0f;
        turnAccuracy = 0.0f;
        turnLatitude = 0.0;
        turnLongitude = 0.0;
        turnHeading = 0.0f;
        turnAltitude = 0.0f;
        turnDirection = 0;

        prevLatitude = 0.0;
        prevLongitude = 0.0;
        prevHeading = 0.0f;

        lastLatitude = 0.0;
        lastLongitude = 0.0;
        lastHeading = 0.0f;
        startTs = 0;
        endTs = 0;
        firstTs = 0;
        lastTs = 0;
        peakSpeed = 0.0f;
        sumSpeedDist = 0.0f;
        sumDurationSec = 0.0f;
        sumMovingDist = 0.0f;
        sumMovingTime = 0.0f;
        moveStartTs = 0;
        moveEndTs = 0;
        fastDist = 0.0f;
        fastDuration = 0.0f;
        for (int i = 0; i < speedBinCount; i++) {
            speedBinCounts[i] = 0;
            speedBinTimes[i] = 0;
        }
        for (int i = 0; i < distBinCount; i++) {
            speedBinDurations[i] = 0;
        }
        aboveFlag = 0;
        for (int i = 0; i < accuracyBinCount; i++) {

            accuracyBins[i] = 0;
        }
        consecutiveCount = 0;
        consecutiveTotal = 0;
        belowDuration = 0.0f;
        weightedSpeedSum = 0.0f;
        speedSum = 0.0f;
        minSpeedRun = 200.0f;
        maxSpeedRun = 0.0f;
        stopFlag = 0;
        firstSampleTs = 0;
        firstDeliveryTs = 0;
        startSpeed = 0.0f;
        startAccuracy = 0.0f;
        startAltitude = 0.0f;
        startLatitude = 0.0;
        startLongitude = 0.0;
        startHeading = 0.0f;
        lastRunTs = 0;
        lastRunDelivery = 0;
        lastRunSpeed = 0.0f;
        lastRunAccuracy = 0.0f;
        lastRunAltitude = 0.0f;
        lastRunLatitude = 0.0;
        lastRunLongitude = 0.0;
        lastRunHeading = 0.0f;
        lowestSpeed = 200;
        highestSpeed = 0;
        consecutiveSamples = 0;
        weightedSpeedTotal = 0.0f;
    }

    /**
     * Keeps the current run of consecutive samples faster than nLowSpeedMPHLimit; addSample passes
     * speedDeltaLimit, 80 by default. timeDiff is the fix gap in ms, and negative gaps count as
     * zero.
     */
    void updateRun(long fixTs, long deliveryTs, float speed, float altitude, float accuracy, double latitude, double longitude, float heading, float nLowSpeedMPHLimit, long timeDiff) {
        long gapMs = timeDiff;
        if (timeDiff <= 0) {
            gapMs = 0;
        }
        // Gap in hours; for example, 2,000 ms / 3,600,000 ≈ 0.000556 h.
        float nDeltaMsecToHrs = ((float) gapMs) / 3.6E6f;
        if (nDeltaMsecToHrs <= 0.0f) {
            nDeltaMsecToHrs = 0.0f;
        }
        // A sample at or below the limit ends a run. stopFlag becomes 1 only if a run was active,
        // and only the working values are reset, so the published run statistics keep describing
        // the run that just ended.
        if (!(speed > nLowSpeedMPHLimit)) {
            if (this.consecutiveCount > 0) {
                this.stopFlag = 1;
                this.consecutiveCount = 0;
                this.minSpeedRun = 200.0f;
                this.maxSpeedRun = 0.0f;
                this.consecutiveCount = 0L;
                this.weightedSpeedSum = 0.0f;
            }
        } else {
            this.consecutiveCount++;
            this.consecutiveTotal++;
            float hours = 0.0f;
            // Gaps over one hour add no weight; for example, speed 90 over 1,000 ms adds 90 ×
            // 0.000278 = 0.025.
            if (nDeltaMsecToHrs > 0.0f && nDeltaMsecToHrs <= 1.0f) {
                hours = nDeltaMsecToHrs;
            }
            this.weightedSpeedSum += speed * hours;
            // speedSum is not reset when a run ends, so it sums all runs of the session.
            this.speedSum += hours * speed;
            if (speed < this.minSpeedRun) {
                this.minSpeedRun = speed;
            }
            if (speed > this.maxSpeedRun) {
                this.maxSpeedRun = speed;
            }
            // The first sample of a new run records the start values.
            if (this.consecutiveCount == 1) {
                this.firstSampleTs = fixTs;
                this.firstDeliveryTs = deliveryTs;
                this.startSpeed = speed;
                this.startAltitude = altitude;
                this.startAccuracy = accuracy;
                this.startLatitude = latitude;
                this.startLongitude = longitude;
                this.startHeading = heading;
            }
            this.lastRunTs = fixTs;
            this.lastRunDelivery = deliveryTs;
            this.lastRunSpeed = speed;
            this.lastRunAltitude = altitude;
            this.lastRunAccuracy = accuracy;
            this.lastRunLatitude = latitude;
            this.lastRunLongitude = longitude;
            this.lastRunHeading = heading;
            // The published statistics are copied on every run sample, so they always match the
            // latest one.
            this.lowestSpeed = this.minSpeedRun;
            this.highestSpeed = this.maxSpeedRun;
            this.consecutiveSamples = this.consecutiveCount;
            this.weightedSpeedTotal = this.weightedSpeedSum;
        }
    }

    /**
     * Records time spans where the passed value (addSample passes the sample's speed as threshold)
     * is above nLowSpeedMPHLimit. Once 200 intervals have closed, later samples are ignored.
     */
    void updateInterval(long timestamp, float threshold, float nLowSpeedMPHLimit) {
        if (this.intervalCount < this.intervalCapacity) {
            if (threshold > nLowSpeedMPHLimit) {
                this.intervalOpenCount++;
                int idx = (int) this.intervalCount;
                // Only the first sample of an open stretch decides between starting a new interval
                // and reopening the previous one.
                if (this.intervalOpenCount == 1) {
                    int bMerge = 0;
                    // An interval starting within 3 s of the previous end is merged into it
                    if (idx > 0) {
                        long prevEnd = this.intervalEnds[idx - 1];
                        if (timestamp > prevEnd && timestamp - prevEnd < 3000) {
                            bMerge = 1;
                        }
                    }
                    // Reopening steps intervalCount back to the previous slot. The open count is
                    // set to 10, which, like any value above 1, keeps this start logic from
                    // running again. For example, an end at 60,000 and a new stretch at 62,000 are
                    // 2,000 ms apart, so they are merged.
                    if (bMerge == 1) {
                        if (this.intervalCount > 0) {
                            this.intervalCount--;
                            idx = (int) this.intervalCount;
                            this.intervalOpenCount = 10L;
                        }
                    } else {
                        this.intervalStarts[idx] = timestamp;
                        this.intervalEnds[idx] = timestamp;
                    }
                }
                // The end always moves to the latest above-limit timestamp, which lengthens the
                // open or reopened interval.
                this.intervalEnds[idx] = timestamp;
            } else if (this.intervalOpenCount > 0) {
                this.intervalOpenCount = 0L;
                this.intervalCount++;
            }
        }
    }

    /**
     * Returns 1 when the sample is stored and 0 when it is rejected; a rejected sample changes
     * neither the ring nor any total.
     */
    int addSample(long fixTs, long deliveryTs, float speed, float altitude, float accuracy, double latitude, double longitude, float heading) {
        long binTimeMs;
        try {
            resetBuffers();
            boolean validEntry = true;
            if (speed < 0.0f) {
                validEntry = false;
            }
            // Accuracy must lie in 0..maxAccuracy (50 by default), and both timestamps in
            // 0..90,000,000 ms.
            if (accuracy < 0.0f || accuracy > this.maxAccuracy) {
                validEntry = false;
            }
            if (latitude == 0.0 || longitude == 0.0) {
                validEntry = false;
            }
            if (fixTs < 0 || fixTs > this.maxTimestamp) {
                validEntry = false;
            }
            if (deliveryTs < 0 || deliveryTs > this.maxTimestamp) {
                validEntry = false;
            }
            boolean isDuplicate = false;
            // Compares with the newest buffered sample by adding all field differences, with the
            // coordinates narrowed to float. A sum of exactly zero, as for an exact repeat,
            // rejects the sample and marks it as a duplicate for the log.
            if (this.initialized != 0) {
                int curIdx = this.currentIndex;
                float dSpeed2 = this.bufSpeed[curIdx] - speed;
                float dAltitude = this.bufAltitude[curIdx] - altitude;
                float dAccuracy = this.bufAccuracy[curIdx] - accuracy;
                double dLatitude = this.bufLatitude[curIdx] - latitude;
                double dLongitude = this.bufLongitude[curIdx] - longitude;
                float dHeading = this.bufHeading[curIdx] - heading;
                float dSpreadSum = dHeading + (dSpeed2 + dAltitude + dAccuracy + ((float) dLatitude) + ((float) dLongitude));
                if (dSpreadSum == 0.0f) {
                    validEntry = false;
                    isDuplicate = true;
                }
            }
            if (!validEntry) {
                if (this.debugLevel == 1) {
                    describeInvalidSample(fixTs, deliveryTs, speed, altitude, accuracy, latitude, longitude, heading, isDuplicate ? 1 : 0);
                }
                return 0;
            }

            // Any accepted sample clears the stop mark left by a run that ended earlier.
            this.stopFlag = 0;
            // The first accepted sample is copied into every slot, so lookback methods find real
            // values instead of zeros. Their checks against firstFixTs recognise this starting
            // state.
            if (this.initialized == 0) {
                this.initialized = 1;
                this.currentIndex = 0;
                this.nextWriteIndex = 1;
                for (int i = 0; i < this.bufferLength; i++) {
                    this.bufSpeed[i] = speed;
                    this.bufAltitude[i] = altitude;
                    this.bufAccuracy[i] = accuracy;
                    this.bufLatitude[i] = latitude;
                    this.bufLongitude[i] = longitude;
                    this.bufHeading[i] = heading;
                    this.bufFixTs[i] = fixTs;
                    this.bufDeliveryTs[i] = deliveryTs;
                }
                this.firstFixTs = fixTs;
                this.anchorDeliveryTs = deliveryTs;
                this.lastAngleTs = deliveryTs;
                this.angleChange = 0.0f;
                this.pointIdx0 = -1;
                this.pointIdx1 = -1;
                this.pointIdx2 = -1;
                this.anchorFixTs = fixTs;
                this.segmentStartTs = fixTs;
                this.segmentEndTs = fixTs;
                this.positiveSpikeCount = 0L;
                this.negativeSpikeCount = 0L;
                this.candidateCount = 0L;
                this.extraCount = 0L;
                this.prevLongitude = longitude;
                this.prevLatitude = latitude;
                this.prevHeading = heading;
                this.startTs = fixTs;
                this.endTs = deliveryTs;
                this.lastLongitude = longitude;
                this.lastLatitude = latitude;
                this.lastHeading = heading;
                this.firstTs = fixTs;
                this.lastTs = deliveryTs;
                this.peakSpeed = 0.0f;
                this.sumSpeedDist = 0.0f;
                this.sumDurationSec = 0.0f;
                this.fastDist = 0.0f;
                this.fastDuration = 0.0f;
                this.sumMovingDist = 0.0f;
                this.sumMovingTime = 0.0f;
                this.moveStartTs = 0L;
                this.moveEndTs = 0L;
                // The first sample counts once in each histogram; with no gap yet, the distance
                // and time totals start at 0.
                long speedBin = (long) speed;
                if (speedBin < 0) {
                    speedBin = 0;
                }
                if (speedBin > this.speedBinCount - 1) {
                    speedBin = this.speedBinCount - 1;
                }
                this.speedBinCounts[(int) speedBin]++;
                this.speedBinTimes[(int) speedBin]++;
                long accuracyBin = (long) accuracy;
                if (accuracyBin < 0) {
                    accuracyBin = 0;
                }
                if (accuracyBin > this.accuracyBinCount - 1) {
                    accuracyBin = this.accuracyBinCount - 1;
                }
                this.accuracyBins[(int) accuracyBin]++;
            } else {
                // The new sample goes into the slot after the newest one. currentIndex still
                // points at the previous newest sample until the end of the method, so prevIdx
                // equals currentIndex here.
                this.bufSpeed[this.nextWriteIndex] = speed;
                this.bufAltitude[this.nextWriteIndex] = altitude;
                this.bufAccuracy[this.nextWriteIndex] = accuracy;
                this.bufLatitude[this.nextWriteIndex] = latitude;
                this.bufLongitude[this.nextWriteIndex] = longitude;
                this.bufHeading[this.nextWriteIndex] = heading;
                this.bufFixTs[this.nextWriteIndex] = fixTs;
                this.bufDeliveryTs[this.nextWriteIndex] = deliveryTs;
                this.segmentEndTs = fixTs;
                int prevIdx = this.nextWriteIndex - 1;
                if (prevIdx < 0) {
                    prevIdx += this.bufferLength;
                }
                // The fix gap drives every total; negative gaps become 0 h and 0 s.
                long fixGapMs = this.bufFixTs[this.nextWriteIndex] - this.bufFixTs[prevIdx];
                float fixGapHours = ((float) fixGapMs) / 3.6E6f;
                if (fixGapHours <= 0.0f) {
                    fixGapHours = 0.0f;
                }
                float fixGapSec = ((float) fixGapMs) / 1000.0f;
                if (fixGapSec <= 0.0f) {
                    fixGapSec = 0.0f;
                }
                updateRun(fixTs, deliveryTs, speed, altitude, accuracy, latitude, longitude, heading, this.speedDeltaLimit, fixGapMs);
                float effectiveLimit = this.intervalSpeedLimit;
                if (this.intervalEnabled > 0) {
                    updateInterval(fixTs, speed, effectiveLimit);
                }
                long speedBin = (long) speed;
                if (speedBin < 0) {
                    speedBin = 0;
                }
                // Speeds of 999 and above end up in bin 999 after the clamp below.
                if (speedBin >= 1000.0f) {
                    speedBin = 1000;
                }
                if (speedBin > this.speedBinCount - 1) {
                    speedBin = this.speedBinCount - 1;
                }
                // Gaps of 0 or less, or of an hour or more, count as 1,000 ms. For example, speed
                // 30.7 with a 2,000 ms gap adds 1 to bin 30's count and 2,000 ms to its time.
                if (fixGapMs <= 0 || fixGapMs >= 60 * 60 * 1000) {
                    binTimeMs = 1000;
                } else {
                    binTimeMs = fixGapMs;
                }
                this.speedBinCounts[(int) speedBin]++;
                this.speedBinTimes[(int) speedBin] += binTimeMs;
                // Accuracy is truncated to its bin, so 7.9 counts in bin 7.
                long accuracyBin = (long) accuracy;
                if (accuracyBin < 0) {
                    accuracyBin = 0;
                }
                if (accuracyBin > this.accuracyBinCount - 1) {
                    accuracyBin = this.accuracyBinCount - 1;
                }
                this.accuracyBins[(int) accuracyBin]++;
                if (speed >= 0.0f && speed <= 1000.0f && speed > this.peakSpeed) {
                    this.peakSpeed = speed;
                }
                // For example, speed 36 over a 2,000 ms gap adds 36 × 0.000556 ≈ 0.02 distance and
                // 2 s.
                if (speed >= 0.0f && speed <= 1000.0f) {
                    this.sumSpeedDist += speed * fixGapHours;
                    this.sumDurationSec += fixGapSec;
                }
                // A fast sample marks the latest fast position and zeroes the trailing
                // slow-stretch totals, so the getters subtract only slow time after the last fast
                // sample.
                if (speed >= this.thresholdSpeed) {
                    this.lastLatitude = latitude;
                    this.lastLongitude = longitude;
                    this.lastHeading = heading;
                    this.firstTs = fixTs;
                    this.lastTs = deliveryTs;
                    this.sumMovingDist = 0.0f;
                    this.sumMovingTime = 0.0f;
                    this.moveStartTs = fixTs;
                    this.moveEndTs = deliveryTs;
                    this.aboveFlag = 1;
                } else {
                    // A slow sample adds to the trailing slow-stretch totals that
                    // getMovingDuration and getMovingDistance subtract.
                    this.sumMovingDist += speed * fixGapHours;
                    this.sumMovingTime += fixGapSec;
                    // A new slow stretch starts: forget the previous one
                    if (this.aboveFlag == 1) {
                        for (int i = 0; i < this.distBinCount; i++) {
                            this.speedBinDurations[i] = 0;
                        }
                    }
                    // This branch only runs below thresholdSpeed, so speedBin is at most (int)
                    // thresholdSpeed and stays inside speedBinDurations.
                    this.speedBinDurations[(int) speedBin] += binTimeMs;
                    this.aboveFlag = 0;
                }
                if (speed < this.lowSpeedLimit) {
                    this.belowDuration += fixGapSec;
                }
                // Only fast samples up to 1,000 feed computeFastSpeed.
                if (speed >= this.thresholdSpeed) {
                    if (speed <= 1000.0f) {
                        this.fastDist += speed * fixGapHours;
                        this.fastDuration += fixGapSec;
                    }
                }
                // Both indices advance together, which keeps nextWriteIndex one slot ahead of
                // currentIndex modulo 600.
                this.currentIndex++;
                if (this.currentIndex >= this.bufferLength) {
                    this.currentIndex = 0;
                }
                this.nextWriteIndex++;
                if (this.nextWriteIndex >= this.bufferLength) {
                    this.nextWriteIndex = 0;
                }
            }
            // Counts accepted samples, the first one included.
            this.totalSamples++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 1;
    }

    /**
     * Compares the two newest buffered samples. Returns a positive value for a rise above
     * |riseThreshold| per second, a negative value for a drop below -|dropThreshold| per second, and 0
     * otherwise.
     */
    float detectSpeedSpike(float riseThreshold, float dropThreshold) {
        float accelG;
        try {
            resetBuffers();
            // Reads the newest slot and the one before it. Right after the first sample both hold
            // the same values, so the change is 0 and nothing is reported.
            int idx = this.currentIndex;
            float speedNow = this.bufSpeed[idx];
            int prevIdx = idx - 1;
            if (prevIdx < 0) {
                prevIdx += this.bufferLength;
            }
            float deltaSpeed = speedNow - this.bufSpeed[prevIdx];
            long deliveryTs = this.bufDeliveryTs[idx];
            long fixTs = this.bufFixTs[idx];
            long prevFixTs = this.bufFixTs[prevIdx];
            long deltaTimeMsec = 1000;
            float deltaTimeSec = 1.0f;
            float accuracyNow = this.bufAccuracy[idx];
            float maxAccuracy = Math.max(accuracyNow, this.bufAccuracy[prevIdx]);
            if (fixTs > prevFixTs) {
                deltaTimeMsec = fixTs - prevFixTs;
                deltaTimeSec = ((float) deltaTimeMsec) / 1000.0f;
            }
            float accuracyLimit = this.maxAccuracy;
            boolean allowed;
            // A pair counts only if its fix gap is 500 to 3,000 ms and both accuracies are within
            // maxAccuracy; any other pair reports 0.
            if (deltaTimeMsec >= 500 && deltaTimeMsec <= 3000 && !(maxAccuracy > accuracyLimit)) {
                allowed = true;
            } else {
                allowed = false;
                deltaTimeSec = 1.0f;
            }
            accelG = 0.0f;
            float decelValue = 0.0f;
            float deltaSpeedPerSec = 0.0f;
            if (allowed) {
                // Example: a speed change from 30 to 42 over 2,000 ms gives 6 per second. With
                // riseThreshold 5 the result is 6 × 0.045607 ≈ 0.274.
                deltaSpeedPerSec = deltaSpeed / deltaTimeSec;
                float absMax = Math.abs(riseThreshold);
                float negDecel = -1.0f * Math.abs(dropThreshold);
                // speed change per second converted to g
                if (deltaSpeedPerSec > absMax) {
                    accelG = deltaSpeedPerSec * 0.045607f;
                }
                if (deltaSpeedPerSec < negDecel) {
                    decelValue = deltaSpeedPerSec * 0.045607f;
                }
            }
            // A rise publishes the rise outputs and a drop the drop outputs, each with its speed
            // change per second.
            if (accelG > 0.0f) {
                // A rise and a drop each increment their own counter.
                this.positiveSpikeCount++;
                setRiseDeliveryTs(deliveryTs);
                setRiseFixTs(fixTs);
                setRiseSpeedChange(deltaSpeedPerSec);
                setRiseSpeed(speedNow);
                setRiseAccuracy(accuracyNow);
            } else if (decelValue < 0.0f) {
                this.negativeSpikeCount++;
                setDropDeliveryTs(deliveryTs);
                setDropFixTs(fixTs);
                setDropSpeedChange(deltaSpeedPerSec);
                setDropSpeed(speedNow);
                setDropAccuracy(accuracyNow);
                // A drop is returned as a negative value, so callers can tell the sign.
                accelG = decelValue;
            } else {
                accelG = 0.0f;
            }
        } catch (Exception e) {
            e.printStackTrace();
            accelG = 0.0f;
        }
        return accelG;
    }

    /**
     * Returns the newest delivery time when the newest speed change per second lies between minChange
     * and maxChange, and 0 otherwise. The bounds are compared with speed change per second directly,
     * with no g conversion. Example: a drop from 50 to 30 over 2,000 ms is -10, which is inside
     * -30 to -8.
     */
    long findSpeedTimestamp(float maxChange, float minChange, int requireNonNegative) {
        long deliveryTs;
        try {
            resetBuffers();
            int curIdx = this.currentIndex;
            float speedNow = this.bufSpeed[curIdx];
            int prevIdx = curIdx - 1;
            if (prevIdx < 0) {
                prevIdx += this.bufferLength;
            }
            float deltaSpeed = speedNow - this.bufSpeed[prevIdx];
            deliveryTs = this.bufDeliveryTs[curIdx];
            long fixTs = this.bufFixTs[curIdx];
            // When the newest fix still equals the first fix, the ring holds only copies of the
            // first sample and there is no pair to compare.
            if (fixTs == this.firstFixTs) {
                deliveryTs = 0L;
            } else {
                long prevFixTs = this.bufFixTs[prevIdx];
                long deltaTimeMsec = 1000;
                float deltaTimeSec = 1.0f;
                float maxAccuracy = Math.max(this.bufAccuracy[curIdx], this.bufAccuracy[prevIdx]);
                boolean allowed = true;
                if (fixTs > prevFixTs) {
                    deltaTimeMsec = fixTs - prevFixTs;
                    deltaTimeSec = ((float) deltaTimeMsec) / 1000.0f;
                }
                float accuracyLimit = this.maxAccuracy;
                // Uses the same 500–3,000 ms gap and accuracy gate as detectSpeedSpike.
                if (deltaTimeMsec < 500 || deltaTimeMsec > 3000 || maxAccuracy > accuracyLimit) {
                    allowed = false;
                    deltaTimeSec = 1.0f;
                }
                if (allowed) {
                    float change = deltaSpeed / deltaTimeSec;
                    // When the last argument is 1, the newest speed must also be above 0.
                    // checkSaveTriggers passes (-8, -30, 1).
                    if (change >= minChange && change <= maxChange && (requireNonNegative != 1 || speedNow > 0.0f)) {
                        return deliveryTs;
                    }
                }
                deliveryTs = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            deliveryTs = 0L;
        }
        return deliveryTs;
    }

    /**
     * Walks back from the newest pair and returns the newest delivery time once minMatches pairs
     * change by between minChange and maxChange per second. Returns 0 otherwise.
     */
    long findMultiSpeedTs(float maxChange, float minChange, long timeToMillis, int minMatches) {
        long curDeliveryTs;
        try {
            resetBuffers();
            // Gate: the newest pair itself must change by between -30 and maxChange per second.
            if (findSpeedTimestamp(maxChange, -30.0f, 0) > 0) {
                // idx 0 is the newest pair itself, so a newest pair that passes the accuracy and
                // speed checks is already the first match.
                int curIdx = this.currentIndex;
                curDeliveryTs = this.bufDeliveryTs[curIdx];
                long curFixTs = this.bufFixTs[curIdx];
                int idx = 0;
                int matches = 0;
                while (idx < this.bufferLength) {
                    int searchIdx = curIdx - idx;
                    if (searchIdx < 0) {
                        searchIdx += this.bufferLength;
                    }
                    int searchPrevIdx = searchIdx - 1;
                    if (searchPrevIdx < 0) {
                        searchPrevIdx += this.bufferLength;
                    }
                    long searchFixTs = this.bufFixTs[searchIdx];
                    long searchFixTsPrev = this.bufFixTs[searchPrevIdx];
                    // The walk returns 0 when the older slot is not older than the newest fix (the
                    // ring wrapped or still holds first-sample copies) or when a gap exceeds 3,000
                    // ms.
                    if (curFixTs <= searchFixTsPrev || searchFixTs > 3000 + searchFixTsPrev || curFixTs - searchFixTsPrev < 0) {
                        return 0L;
                    }
                    // reached the first sample of the track
                    if (searchFixTs == this.firstFixTs) {
                        return 0L;
                    }
                    // Only pairs whose newer fix is within timeToMillis of the newest fix are
                    // searched.
                    if (curFixTs - searchFixTs >= timeToMillis) {
                        return 0L;
                    }
                    long deltaTimeMsec = 1000;
                    float deltaTimeSec = 1.0f;
                    float maxAccuracy = Math.max(this.bufAccuracy[searchIdx], this.bufAccuracy[searchPrevIdx]);
                    if (searchFixTs > searchFixTsPrev) {
                        deltaTimeMsec = searchFixTs - searchFixTsPrev;
                        deltaTimeSec = ((float) deltaTimeMsec) / 1000.0f;
                    }
                    float accuracyLimit = this.maxAccuracy;
                    // Pairs with a bad gap, bad accuracy or a speed outside 0..150 are skipped,
                    // but the walk goes on to older pairs.
                    if (deltaTimeMsec >= 500 && deltaTimeMsec <= 3000 && !(maxAccuracy > accuracyLimit)) {
                        float speedNow = this.bufSpeed[searchIdx];
                        float speedPrev = this.bufSpeed[searchPrevIdx];
                        if (!(speedNow < 0.0f) && !(speedNow > 150.0f) && !(speedPrev < 0.0f) && !(speedPrev > 150.0f)) {
                            float change = (speedNow - speedPrev) / deltaTimeSec;
                            // ++matches runs only when the change is in range, because && stops
                            // early. For example, with (-5, -30, 5000, 2) a newest pair falling 10
                            // per second counts 1, and an older pair within 5 s falling 6 per
                            // second counts 2, so the newest delivery time is returned.
                            boolean matched = change >= minChange && change <= maxChange && ++matches >= minMatches;
                            // This diagnostic runs only when debugLevel is 1 and the adjusted
                            // newest delivery time equals one fixed value.
                            if (this.debugLevel == 1 && ((long) applyTimeOffset(this.bufDeliveryTs[this.currentIndex])) == 1389554003215L) {
                                logEvent("", "fSpeedMPHMinusI: [" + idx + "] " + speedNow
                                        + " DeltaSpeed_MPHperSec_BetweenCurPrev: " + change
                                        + " nnTDMinusIMsec: " + (long) applyTimeOffset(searchFixTs) + " nnTDMinusI: " + searchFixTs
                                        + " nnDeltaTimeMsec: " + deltaTimeMsec
                                        + " nNumCandidatesDuringSearchBackWindow: " + matches);
                            }
                            if (matched) {
                                return curDeliveryTs;
                            }
                        }
                    }
                    idx++;
                }
                // The walk covered all 600 slots without reaching minMatches.
                return 0L;
            }
            if (this.debugLevel == 1) {
                long adjustedTs = (long) applyTimeOffset(this.bufDeliveryTs[this.currentIndex]);
                if (adjustedTs == 1389554003215L) {
                    logEvent("", "===> Not checking specified TS for Multi since speed change at " + adjustedTs + " is not above " + maxChange);
                }
            }
            curDeliveryTs = 0L;
        } catch (Exception e) {
            e.printStackTrace();
            curDeliveryTs = 0L;
        }
        return curDeliveryTs;
    }

    // Walks back from startIdx until the travelled distance exceeds distanceMeters; returns that index or -1.
    int findBackwardIndex(int startIdx, float distanceMeters, long prevBackwardFixTs) {
        float deltaTimeSec;
        try {
            long startFixTs = this.bufFixTs[startIdx];
            float totalDistanceMeters = 0.0f;
            int i = 0;
            while (i < this.bufferLength) {
                int curIdx = startIdx - i;
                if (curIdx < 0) {
                    curIdx += this.bufferLength;
                }
                int prevIdx = curIdx - 1;
                if (prevIdx < 0) {
                    prevIdx += this.bufferLength;
                }
                // The walk ends when the older slot is not older than the start fix, meaning the
                // ring has wrapped or holds first-sample copies.
                if (startFixTs <= this.bufFixTs[prevIdx]) {
                    return -1;
                }
                if (this.bufFixTs[curIdx] > this.bufFixTs[prevIdx] + 3000) {
                    return -1;
                }
                // detectAngleChange passes anchorFixTs here, so a window never reaches back past
                // the middle point of the previous turn.
                if (this.bufFixTs[prevIdx] <= prevBackwardFixTs) {
                    return -1;
                }
                long deltaTimeMsec = 1000;
                if (this.bufFixTs[curIdx] > this.bufFixTs[prevIdx]) {
                    deltaTimeMsec = this.bufFixTs[curIdx] - this.bufFixTs[prevIdx];
                    deltaTimeSec = ((float) deltaTimeMsec) / 1000.0f;
                } else {
                    deltaTimeSec = 1.0f;
                }
                if (deltaTimeMsec < 500 || deltaTimeMsec > 3000) {
                    return -1;
                }
                float speedMph = this.bufSpeed[curIdx];
                if (speedMph < 0.0f || speedMph > 150.0f) {
                    return -1;
                }
                // Only speeds above minSpeedForAngle add distance. For example, at 20 each 1 s
                // step adds 20 × 0.447 = 8.94; with a 50 window the sixth step reaches 53.64 > 50
                // and the index six steps back is returned.
                if (speedMph > this.minSpeedForAngle) {
                    float metersPerSec = speedMph * 0.447f;
                    totalDistanceMeters += deltaTimeSec * metersPerSec;
                }
                // A walk that piles up more than 500 gives up and returns -1.
                if (totalDistanceMeters < 0.0f || totalDistanceMeters > 500.0f || prevIdx < 0 || prevIdx > this.bufferLength - 1) {
                    return -1;
                }
                if (totalDistanceMeters > distanceMeters) {
                    return prevIdx;
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    int detectAngleChange(float angleThreshold, float windowMeters, float minSpeedForMeasurement) {
        try {
            resetBuffers();
            int idx = this.currentIndex;
            long backwardLimitFixTimestamp = this.anchorFixTs;
            // Two windows of windowMeters lead back from the newest point: idxNth marks the end of
            // the first and idxNnd the end of the second. If either search fails, no turn is
            // reported.
            int idxNth = findBackwardIndex(idx, windowMeters, backwardLimitFixTimestamp);
            if (idxNth != -1) {
                int idxNnd = findBackwardIndex(idxNth, windowMeters, backwardLimitFixTimestamp);
                if (idxNnd != -1) {
                    double latitudeNnd = this.bufLatitude[idxNnd];
                    double longitudeNnd = this.bufLongitude[idxNnd];
                    double latitudeNth = this.bufLatitude[idxNth];
                    double longitudeNth = this.bufLongitude[idxNth];
                    double latitudeNow = this.bufLatitude[idx];
                    double longitudeNow = this.bufLongitude[idx];
                    // The segment vectors are raw coordinate differences, with latitude as x and
                    // longitude as y and no map projection.
                    double vx1 = latitudeNth - latitudeNnd;
                    double vy1 = longitudeNth - longitudeNnd;
                    double vx2 = latitudeNow - latitudeNth;
                    double vy2 = longitudeNow - longitudeNth;
                    double dotProduct = (vx1 * vx2) + (vy1 * vy2);
                    double mag1 = Math.sqrt((vx1 * vx1) + (vy1 * vy1));
                    double mag2 = Math.sqrt((vx2 * vx2) + (vy2 * vy2));
                    double angleDegrees = 0.0d;
                    // If either segment has zero length the angle stays 0, so it cannot reach the
                    // threshold.
                    if (mag1 != 0.0d && mag2 != 0.0d) {
                        double cosAngle = dotProduct / (mag1 * mag2);
                        if (cosAngle > 1.0d) {
                            cosAngle = 1.0d;
                        }
                        if (cosAngle < -1.0d) {
                            cosAngle = -1.0d;
                        }
                        // For example, vectors (1, 0) and (0, 1) have a cosine of 0, which gives
                        // 90°; that is at least the default 60, so a turn is reported.
                        angleDegrees = Math.acos(cosAngle) / ((double) ((float) this.pi)) * 180.0d;
                    }
                    if (angleDegrees >= ((double) angleThreshold)) {
                        this.pointIdx0 = idxNnd;
                        this.pointIdx1 = idxNth;
                        this.pointIdx2 = idx;
                        double latNndd = this.bufLatitude[this.pointIdx0];
                        double LonNndd = this.bufLongitude[this.pointIdx0];
                        double LatNth = this.bufLatitude[this.pointIdx1];
                        double LonNth = this.bufLongitude[this.pointIdx1];
                        double LatNow = this.bufLatitude[this.pointIdx2];
                        // sign of the cross product tells the turn direction
                        double crossProduct = ((LatNth - latNndd) * (this.bufLongitude[this.pointIdx2] - LonNth)) - ((LonNth - LonNndd) * (LatNow - LatNth));
                        // With the same vectors the cross product is 1 × 1 − 0 × 0 = 1 > 0, which
                        // gives 102; a negative product gives 101 and a zero product 100.
                        setTurnDirection(crossProduct > 0.0d ? 102 : crossProduct < 0.0d ? 101 : 100);
                        this.lastAngleTs = this.bufDeliveryTs[idxNth];
                        // Moving the anchor to the middle point makes later searches start fresh
                        // after this turn.
                        this.anchorFixTs = this.bufFixTs[idxNth];
                        setAngleChange((float) angleDegrees);
                        long currentAngleDeliveryTimestamp = this.bufDeliveryTs[this.pointIdx1];
                        long nextAngleDeliveryTimestamp = this.bufDeliveryTs[this.pointIdx2];
                        long currentAngleFixTs = this.bufFixTs[this.pointIdx1];
                        long nextAngleFixTs = this.bufFixTs[this.pointIdx2];
                        // The turn is reported at the middle point, and its end times come from
                        // the newest point.
                        setTurnDeliveryTs(currentAngleDeliveryTimestamp);
                        setTurnEndDeliveryTs(nextAngleDeliveryTimestamp);
                        setTurnFixTs(currentAngleFixTs);
                        setTurnEndFixTs(nextAngleFixTs);
                        setTurnSpeed(this.bufSpeed[this.pointIdx1]);
                        setTurnAccuracy(this.bufAccuracy[this.pointIdx1]);
                        setTurnLatitude(this.bufLatitude[this.pointIdx1]);
                        setTurnLongitude(this.bufLongitude[this.pointIdx1]);
                        setTurnHeading(this.bufHeading[this.pointIdx1]);
                        setTurnAltitude(this.bufAltitude[this.pointIdx1]);
                        this.candidateCount++;
                        // Records the turn's delivery time so trimIntervals can later remove turns
                        // after its cut time; at most 600 are kept.
                        if (this.pendingCount < this.bufferLength) {
                            this.pendingSaveTs[this.pendingCount] = currentAngleDeliveryTimestamp;
                            this.pendingCount++;
                        }
                        // Returns the middle point's slot, or -1 when there is no turn.
                        return idxNth;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * A nonzero first argument selects the sample before the newest one. Among the remaining flags
     * the first one equal to 1 wins, in argument order, and -999900 means none was set. Timestamps
     * above 16,777,216 ms lose precision as float.
     */
    float getBufferValue(int useOlderIndex, int wantSpeed, int wantAccuracy, int wantAccuracyChange, int wantFixTs, int wantFixTsChange, int wantDeliveryTs) {
        try {
            int baseIdx = this.currentIndex;
            if (useOlderIndex != 0) {
                baseIdx = this.currentIndex - 1;
                if (baseIdx < 0) {
                    baseIdx += this.bufferLength;
                }
            }
            if (wantSpeed == 1) {
                return this.bufSpeed[baseIdx];
            }
            if (wantAccuracy == 1) {
                return this.bufAccuracy[baseIdx];
            }
            if (wantAccuracyChange == 1) {
                float accNow = this.bufAccuracy[baseIdx];
                int prevIdx = baseIdx - 1;
                if (prevIdx < 0) {
                    prevIdx += this.bufferLength;
                }
                return accNow - this.bufAccuracy[prevIdx];
            }
            if (wantFixTs == 1) {
                return (float) this.bufFixTs[baseIdx];
            }
            if (wantFixTsChange == 1) {
                long fixNow = this.bufFixTs[baseIdx];
                int prevIdx = baseIdx - 1;
                if (prevIdx < 0) {
                    prevIdx += this.bufferLength;
                }
                long prevFix = this.bufFixTs[prevIdx];
                return (float) (fixNow - prevFix);
            }
            if (wantDeliveryTs == 1) {
                return (float) this.bufDeliveryTs[baseIdx];
            }
            return -999900.0f;
        } catch (Exception e) {
            e.printStackTrace();
            return -999900.0f;
        }
    }

    public void setStateFlag(int value) {
        this.stateFlag = value;
    }

    public void trimIntervals(long timestamp) {

        // stateFlag 1 makes processSample ignore every further sample until resetBuffers clears
        // it.
        setStateFlag(1);
        // Each recorded turn at or after the cut time lowers candidateCount, which never goes
        // below 0.
        for (int i = 0; i < this.pendingCount; i++) {
            if (this.pendingSaveTs[i] >= timestamp) {
                if (this.candidateCount > 0) {
                    this.candidateCount--;
                }
            }
        }
        if (this.debugLevel == 1) {
            for (int i = 0; i < this.intervalCount; i++) {
                long intervalStart = this.intervalStarts[i];
                String preCutMsg = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!GPS_Intervals PreCut: !!!!![" + i + "] nDur: "
                        + (int) ((this.intervalEnds[i] - intervalStart) / 1000.0f) + " sec Displacement: " + (int) (intervalStart / 1000.0f) + " sec";
            }
        }
        long kept = 0;
        int idx = 0;
        // includes the interval that may still be open
        while (((long) idx) < this.intervalCount + 1 && idx < this.intervalCapacity) {
            long nStepDblTsStart = this.intervalStarts[idx];
            long nStepdblTsEnd = this.intervalEnds[idx];
            // Intervals whose start equals their end are skipped and not counted.
            if (nStepDblTsStart != nStepdblTsEnd) {
                if (nStepDblTsStart < timestamp && nStepdblTsEnd <= timestamp) {
                    kept++;
                } else if (nStepDblTsStart < timestamp && nStepdblTsEnd > timestamp) {
                    kept++;
                    // An interval spanning the cut is clipped: 50,000–70,000 with a cut at 60,000
                    // becomes 50,000–60,000.
                    this.intervalEnds[idx] = timestamp;
                }
            }
            idx++;


        }
        this.intervalCount = kept;
        if (this.debugLevel == 1) {
            for (int i = 0; ((long) i) < this.intervalCount; i++) {
                long intervalStart = this.intervalStarts[i];
                String postCutMsg = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!GPS_Intervals PostCut: !!!!![" + i + "] nDur: "
                        + (int) ((this.intervalEnds[i] - intervalStart) / 1000.0f) + " sec Displacement: " + (int) (intervalStart / 1000.0f) + " sec";
            }
        }
        // Takes the latest slow stretch back out of the speed histogram when the track ends in
        // it (a track ending with a fast sample keeps its earlier stretches). Counts drop by whole
        // seconds and times by ms. Example: 5,000 ms in bin 3 removes 5 counts and 5,000 ms.
        for (int i = 0; i < this.distBinCount && this.aboveFlag == 0; i++) {
            this.speedBinCounts[i] = this.speedBinCounts[i] - (this.speedBinDurations[i] / 1000);
            this.speedBinTimes[i] = this.speedBinTimes[i] - this.speedBinDurations[i];
        }
    }

    public void processSample(long timestamp, long deliveryTs, float speed, float altitude, float accuracy, double latitude, double longitude, float heading) {
        try {
            // Samples pass through only while stateFlag is not 1, meaning trimIntervals has not
            // run since the last reset.
            if (this.stateFlag != 1) {
                // Clears the event outputs first, so after this call they show only events found
                // for this sample.
                setRiseDeliveryTs(0L);
                setRiseFixTs(0L);
                setRiseSpeed(0.0f);
                setRiseSpeedChange(0.0f);
                setRiseAccuracy(0.0f);
                setDropDeliveryTs(0L);
                setDropFixTs(0L);
                setDropSpeed(0.0f);
                setDropSpeedChange(0.0f);
                setDropAccuracy(0.0f);
                setTurnDeliveryTs(0L);
                setTurnEndDeliveryTs(0L);
                setTurnFixTs(0L);
                setTurnEndFixTs(0L);
                setTurnSpeed(0.0f);
                setTurnAccuracy(0.0f);
                setTurnLatitude(0.0);
                setTurnLongitude(0.0);
                setAngleChange(0.0f);
                // Spike and turn checks run only on an accepted sample, because both read the
                // newest ring slot.
                if (addSample(timestamp, deliveryTs, speed, altitude, accuracy, latitude, longitude, heading) == 1) {
                    // strongThreshold is the rise threshold and multiThreshold the drop threshold,
                    // 5 per second each by default.
                    float spike = detectSpeedSpike(this.strongThreshold, this.multiThreshold);
                    if (spike != 0.0f) {


                        if (this.debugLevel == 1) {
                            String fAccelGStr = String.format("%.3f", Float.valueOf(spike)) + " g";
                            String fDeltaSpeedKnotsStr = String.format("%.3f", Float.valueOf(9.81f * spike * 2.237f)) + " Mphs";
                            float fvelNowMPH = getBufferValue(0, 1, 0, 0, 0, 0, 0);
                            float fvelPrevMPH = getBufferValue(-1, 1, 0, 0, 0, 0, 0);
                            String fSpeedNowMPHStr = String.format("%.1f", Float.valueOf(fvelNowMPH));
                            String fSpeedPrevMPHStr = String.format("%.1f", Float.valueOf(fvelPrevMPH));
                            float fAccuracyNowM = getBufferValue(0, 0, 1, 0, 0, 0, 0);
                            float fAccuracyPrevM = getBufferValue(-1, 0, 1, 0, 0, 0, 0);
                            String fAccuracyNowMStr = String.format("%.1f", Float.valueOf(fAccuracyNowM));
                            String fAccuracyPrevMStr = String.format("%.1f", Float.valueOf(fAccuracyPrevM));
                            String fAccuracyChangeMStr = String.format("%.1f", Float.valueOf(getBufferValue(0, 0, 0, 1, 0, 0, 0)));
                            String ftimeStampChangeMsec = String.format("%.0f", Float.valueOf(getBufferValue(0, 0, 0, 0, 0, 1, 0)));
                            long nTSDCurr = (long) applyTimeOffset(deliveryTs);
                            long nTSDCurr2 = (long) applyTimeOffset(timestamp);
                            String str = formatTime(timestamp) + " ( " + nTSDCurr2 + " )";
                            StringBuilder sb = new StringBuilder();
                            sb.append(str);
                            sb.append(" ");
                            sb.append(formatTime(deliveryTs));
                            sb.append(" ( ");
                            sb.append(nTSDCurr);
                            sb.append(" )");
                            sb.append(" SpdChange: ");
                            sb.append(fDeltaSpeedKnotsStr);
                            sb.append(" ");
                            sb.append(fAccelGStr);
                            sb.append(" SpdMph: ");
                            sb.append(fSpeedPrevMPHStr);
                            sb.append(" -> ");
                            sb.append(fSpeedNowMPHStr);
                            sb.append(" AccuracyChange: ");
                            sb.append(fAccuracyChangeMStr);
                            sb.append(" AccuracyM: ");
                            sb.append(fAccuracyPrevMStr);
                            sb.append(" -> ");
                            sb.append(fAccuracyNowMStr);
                            sb.append(" DeltaFixTime: ");
                            sb.append(ftimeStampChangeMsec);
                            sb.append(" msec");
                        }
                    }
                    // Uses angleThreshold (60° by default) and angleTolerance (50 by default) as
                    // the window length for findBackwardIndex.
                    int res = detectAngleChange(this.angleThreshold, this.angleTolerance, this.minSpeedForAngle);
                    if (res > 0 && this.debugLevel == 1) {
                        long tarGetNTSLastNegChangeDlvTS = this.bufDeliveryTs[this.pointIdx1];
                        long tarGetNTSLastNegChangeGpsTS = this.bufFixTs[this.pointIdx1];
                        String LastNegChangeDlvTSFormatted = formatTime(tarGetNTSLastNegChangeDlvTS);
                        String NegChangeDlvTSFormatted = formatTime(tarGetNTSLastNegChangeGpsTS);
                        String NegChangeInstSpeedMPHFormatted = String.format("%.1f", Float.valueOf(this.bufSpeed[res]));
                        String NegChangeInstAccuracyMFormatted = String.format("%.1f", Float.valueOf(this.bufAccuracy[res]));
                        long tarGetNTSNegChangeDlvTSAdj = (long) applyTimeOffset(tarGetNTSLastNegChangeDlvTS);
                        long tarGetNTSNegChangeGpsTSAdj = (long) applyTimeOffset(tarGetNTSLastNegChangeGpsTS);
                        String log5Txt = NegChangeDlvTSFormatted + " ( " + tarGetNTSNegChangeGpsTSAdj + " )";
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(log5Txt);
                        sb2.append(" ");
                        sb2.append(LastNegChangeDlvTSFormatted);
                        sb2.append(" ( ");
                        sb2.append(tarGetNTSNegChangeDlvTSAdj);
                        sb2.append(" )");
                        sb2.append(" AngleDegChange: ");
                        sb2.append(this.angleChange);
                        sb2.append("  SpdMph: ");
                        sb2.append(NegChangeInstSpeedMPHFormatted);
                        sb2.append(" AccuracyM: ");
                        sb2.append(NegChangeInstAccuracyMFormatted);
                        sb2.append(" LatLon: ");
                        sb2.append(this.bufLatitude[res]);
                        sb2.append(", ");
                        sb2.append(this.bufLongitude[res]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long checkSaveTriggers() {
        // A strong trigger, a single drop of 8 to 30 per second at positive speed, is tried first;
        // the multi trigger runs only when it does not fire.
        long strongTs = findSpeedTimestamp(-8.0f, -30.0f, 1);
        long result;
        if (strongTs > 0) {
            // The save time lies 5,000 ms after the triggering delivery time; for example, 120,000
            // gives 125,000.
            result = strongTs + 5000;
            this.strongRdTs = result;
            if (this.debugLevel == 1) {
                long strongTsAdj = (long) applyTimeOffset(strongTs + 5000);
                String str = strongTsAdj + ", Strong";
                logEvent("SaveRD", str + ", " + formatTimeOfDay(strongTsAdj));
            }
            // While the same newest sample triggers again, the same save time comes back and 0 is
            // returned; strongRdTs is still updated.
            if (this.lastSavedRdTs == result) {
                result = 0L;
            } else {
                this.lastSavedRdTs = result;
            }
        } else {
            // Multi trigger: two drops of 5 to 30 per second within 5,000 ms, the newest pair
            // included.
            long multiTs = findMultiSpeedTs(-5.0f, -30.0f, 5000, 2);
            if (multiTs > 0) {
                result = multiTs + 5000;
                this.multiRdTs = result;
                if (this.debugLevel == 1) {
                    long multiTsAdj = (long) applyTimeOffset(multiTs + 5000);
                    String str2 = multiTsAdj + ", Multi";
                    logEvent("SaveRD", str2 + ", " + formatTimeOfDay(multiTsAdj));
                }
                if (this.lastSavedRdTs == result) {
                    result = 0L;
                } else {
                    this.lastSavedRdTs = result;
                }
            } else {
                result = 0L;
            }
        }
        return result;
    }

    public long setCoreGpsSaveTs(long newTS, long nTSD_now) {
        try {
            // Return codes: -1 saving is off, -2 time not positive, -3 too far ahead of nTSD_now,
            // -4 above 30,000,000, -5 repeated pending target, -6 inconsistent sync state, -7
            // exception, -8 still waiting. Any other value is copySamples' result.
            if (this.saveActive == 0) {
                return -1L;
            }
            if (newTS <= 0) {
                if (this.debugLevel == 1) {
                    logEvent("", "!!!Argument Problem (GpsSave)!!! TS_to_new <= 0 TS_to_new: " + newTS);
                }
                return -2L;
            }
            // For example, with nTSD_now 100,000 any newTS above 100,000 + 10,000 + 1,000 =
            // 111,000 is rejected.
            if (newTS > this.maxDeliveryLagMs + nTSD_now + 1000) {
                if (this.debugLevel == 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("!!!Argument Problem (GpsSave)!!! TS_to_new > TSD_now+");
                    sb.append((this.maxDeliveryLagMs + 1000) / 1000);
                    sb.append("sec TS_to_new: ");
                    sb.append(newTS);
                    sb.append(" TSD_now: ");
                    sb.append(nTSD_now);
                    sb.append(" deltaSec: ");
                    sb.append((newTS - nTSD_now) / 1000);
                    logEvent("", sb.toString());
                }
                return -3L;
            }
            if (newTS > 30000000L) {
                if (this.debugLevel == 1) {
                    logEvent("", "!!!Argument Problem (GpsSave)!!! TS_to_new > 10h TS_to_new: " + newTS);
                }
                return -4L;
            }
            // Asking again for the pending target before it has been reached changes nothing.
            if (nTSD_now < this.syncTs && newTS == this.syncTs) {
                return -5L;
            }
            // The first request opens a 20,000 ms window that ends at newTS.
            if (this.syncDuration == 0 && this.syncTs == 0) {
                this.syncTs = newTS;
                this.syncDuration = this.defaultSyncDuration;
            } else if (this.syncDuration == 0 || this.syncTs == 0) {
                if (this.debugLevel == 1) {
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("!!!Sync Problem (GpsSave)!!! nnDurationMSecOfGpsRawSaveBuffer: ");
                    sb2.append(this.syncDuration);
                    sb2.append(" TS_toMSecOfGpsRawSaveBuffer: ");
                    sb2.append(this.syncTs);
                    sb2.append(" TSD_now: ");
                    sb2.append(nTSD_now);
                    sb2.append(" TS_to_new: ");
                    sb2.append(newTS);
                    logEvent("", sb2.toString());
                }
                this.syncDuration = 0L;
                this.syncTs = 0L;
                return -6L;
            } else {
                // A later request moves the target to newTS and widens the window by the step,
                // clamped to 0..10,000 ms, with the window capped at 40,000. For example, a target
                // of 100,000 with 20,000 and a new request at 104,000 becomes 104,000 with 24,000.
                long deltaMsec = newTS - this.syncTs;
                if (deltaMsec <= 0) {
                    deltaMsec = 0;
                }
                if (deltaMsec >= 10000) {
                    deltaMsec = 10000;
                }
                this.syncTs = newTS;
                this.syncDuration += deltaMsec;
                if (this.syncDuration > 40000) {
                    this.syncDuration = 40000;
                }
            }
            long copied = 0L;
            // The copy happens only once nTSD_now has reached the target; until then -8 is
            // returned.
            if (nTSD_now >= this.syncTs && this.syncTs > 0) {
                long saveDur = this.syncDuration;
                // A target earlier than the window length limits the window to the target itself,
                // capped at 40,000.
                if (this.syncTs < this.syncDuration) {
                    saveDur = this.syncTs;
                    if (saveDur > 40000) {
                        saveDur = 40000;
                    }
                }
                copied = copySamples(this.syncTs, saveDur);
                this.saveEndTs = this.syncTs;
                this.saveDuration = saveDur;
                // For example, target 104,000 with window 24,000 gives a saved window of 80,000 to
                // 104,000.
                this.saveStartTs = this.saveEndTs - this.saveDuration;
                this.saveCopied = copied;
                if (this.debugLevel == 1) {
                    this.logCounter++;
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("[");
                    sb3.append(this.logCounter);
                    sb3.append("]");
                    sb3.append(" called SetCoreGpsSaveTS(");
                    sb3.append("TS_to_new: ");
                    sb3.append(newTS);
                    sb3.append(",  ");
                    sb3.append("Dur: ");
                    sb3.append(this.syncDuration);
                    sb3.append(", ");
                    sb3.append(", ");
                    sb3.append(" TSD_now: ");
                    sb3.append(nTSD_now);
                    sb3.append(" NumCopiedSamples: ");
                    sb3.append(copied);
                    sb3.append(")");
                    sb3.append("-->Saving!!!");
                }
                if (this.debugLevel == 1) {
                    long nTSCurr = (long) applyTimeOffset(newTS);
                    long nDur = this.syncDuration;
                    long nTSStart = nTSCurr - nDur;
                    String str3 = nTSStart + ", " + nTSCurr + ", " + nDur + ", " + copied;
                    String str4 = str3 + ", " + formatTimeOfDay(nTSStart);
                    logEvent("g_p_s_save_rd", str4 + ", " + formatTimeOfDay(nTSCurr));
                }
                // Clearing the sync state makes the next request open a new window.
                this.syncDuration = 0L;
                this.syncTs = 0L;
            }
            return nTSD_now < this.syncTs ? -8L : copied;
        } catch (Exception e) {
            e.printStackTrace();
            return -7L;
        }
    }

    // Counts how many buffered samples back from the newest one fit into maxAccumlationMSec of delivery time.
    public long countSamplesBack(long nTimeDelimAccumMsec, long maxAccumlationMSec, long maxSampleCount) {
        try {
            resetBuffers();
            // Walks from the newest sample towards older ones, adding delivery gaps between
            // neighbours.
            int startIdx = this.currentIndex;
            long startDlvTS = this.bufDeliveryTs[startIdx];
            long accumulated = 0;
            long nCount = 0;
            for (int i = 0; i < this.bufferLength; i++) {
                int curIdx = startIdx - i;
                if (curIdx < 0) {
                    curIdx += this.bufferLength;
                }
                int nextIdx = curIdx - 1;

                if (nextIdx < 0) {
                    nextIdx += this.bufferLength;
                }
                long bufDtsCurr = this.bufDeliveryTs[curIdx];
                long bufDtsNext = this.bufDeliveryTs[nextIdx];
                // The walk returns 0 when it wraps past the newest sample or when delivery times
                // go backwards.
                if (startDlvTS <= bufDtsNext) {
                    return 0L;
                } else if (bufDtsCurr - bufDtsNext < 0) {
                    return 0L;
                } else if (bufDtsCurr == 0 || bufDtsNext == 0) {
                    return nCount;
                } else if (bufDtsCurr == this.anchorDeliveryTs) {
                    return nCount;
                } else if (bufDtsCurr == bufDtsNext) {
                    int prevPrevIdx = nextIdx - 1;
                    if (prevPrevIdx < 0) {
                        prevPrevIdx += this.bufferLength;
                    }
                    // three equal delivery timestamps in a row
                    if (bufDtsNext == this.bufDeliveryTs[prevPrevIdx]) {
                        if (nCount > 2) {
                            nCount -= 2;
                            if (nCount < 0) {
                                nCount = 0;
                            }
                        }
                        return nCount;
                    }
                }
                // Counting: the first accepted gap counts both samples (2), and every further gap
                // adds 1. For example, with 1,000 ms gaps and a 3,500 ms limit the totals run
                // 1,000, 2,000, 3,000 for counts 2, 3, 4; the next 4,000 reaches the limit, so 4
                // is returned.
                long step = 0;
                if (bufDtsCurr > bufDtsNext) {
                    step = bufDtsCurr - bufDtsNext;
                }
                long nAccumulation = step + accumulated;
                if (nAccumulation >= maxAccumlationMSec) {
                    return nCount;
                }
                if (nCount == 0) {
                    nCount = 1;
                }
                accumulated = nAccumulation;
                nCount++;
                if (nCount >= maxSampleCount) {
                    return nCount;
                }
            }
            return nCount;
        } catch (Exception e) {
            e.printStackTrace();
            return -200L;
        }
    }

    public long copySamples(long targetNTS, long nDurationMSec) {
        long result;
        try {
            resetBuffers();
            // New samples are appended after earlier copies, so repeated saves fill the saved
            // arrays one after another.
            int copyStartIdx = this.copiedCount;
            long maxAccumlationMSec;
            // A target earlier than the requested length limits the window to the target, capped
            // at 40,000; otherwise nDurationMSec is used.
            if (targetNTS < nDurationMSec) {
                maxAccumlationMSec = targetNTS;
                if (maxAccumlationMSec > 40000) {
                    maxAccumlationMSec = 40000;
                }
            } else {
                maxAccumlationMSec = nDurationMSec;
            }
            // At most 50 samples are taken. The copy always ends at the newest buffered sample;
            // targetNTS only limits the window length.
            long numSamplesBack = countSamplesBack(targetNTS, maxAccumlationMSec, 50);
            if (numSamplesBack <= 0) {
                result = -100;
            } else {
                // Start slot of the copy; for example, currentIndex 2 with 5 samples gives −2 +
                // 600 = 598, so slots 598, 599, 0, 1 and 2 are copied.
                long writeStartIndex = this.currentIndex - numSamplesBack + 1;
                if (writeStartIndex < 0) {
                    writeStartIndex += this.bufferLength;
                }
                if (writeStartIndex >= 0 && writeStartIndex < this.bufferLength) {
                    if (numSamplesBack > 0 && numSamplesBack < this.bufferLength && numSamplesBack < this.savedCapacity) {
                        // If the whole block would not fit into the saved arrays, nothing is
                        // copied and 0 is returned.
                        if (this.copiedCount + numSamplesBack < this.savedCapacity) {
                            for (int i = 0; i < numSamplesBack; i++) {
                                if (this.copiedSamples + 1 >= this.savedCapacity) {
                                    // When capacity runs out partway, the number copied so far is
                                    // returned.
                                    return i;
                                }
                                int seekIdx = ((int) writeStartIndex) + i;
                                if (seekIdx >= this.bufferLength) {
                                    seekIdx -= this.bufferLength;
                                }
                                int copyIdx = copyStartIdx + i;
                                if (copyIdx >= this.savedCapacity) {
                                    return i;
                                }
                                this.savedDeliveryTs[copyIdx] = this.bufDeliveryTs[seekIdx];
                                this.savedFixTs[copyIdx] = this.bufFixTs[seekIdx];
                                this.savedSpeeds[copyIdx] = this.bufSpeed[seekIdx];
                                this.savedAccuracies[copyIdx] = this.bufAccuracy[seekIdx];
                                this.savedLatitudes[copyIdx] = this.bufLatitude[seekIdx];
                                this.savedLongitudes[copyIdx] = this.bufLongitude[seekIdx];
                                this.copiedCount = copyIdx + 1;
                                if (this.copiedCount >= this.savedCapacity) {
                                    return i;
                                }
                                int prevIdx = seekIdx - 1;
                                if (prevIdx < 0) {
                                    prevIdx += this.bufferLength;
                                }
                                // Adds each copied sample's delivery gap to its ring predecessor,
                                // so the first copied sample also adds the gap before it.
                                long dcurr = this.bufDeliveryTs[seekIdx];
                                long dprev = this.bufDeliveryTs[prevIdx];
                                if (dcurr > dprev) {
                                    this.copiedDurationMs += dcurr - dprev;
                                }
                                this.copiedSamples++;
                            }
                            // Negative results: -100 no samples found, -101 start slot out of
                            // range, -102 count too large, -103 exception.
                            return numSamplesBack;
                        }
                        result = 0;
                    } else {
                        result = -102;
                    }
                } else {
                    result = -101;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -103;
        }
        return result;
    }


    /**
     * decimals of 1 to 10 round half up through Math.round, and any other value returns the input
     * unchanged. For example, 3.14159 with 2 gives 314.159, which rounds to 314, giving 3.14.
     */
    public double roundTo(float value, int decimals) {
        double rounded = value;
        if (decimals > 0 && decimals <= 10) {
            double exponent = decimals;
            try {
                double pow = Math.pow(10.0d, exponent);
                rounded = Math.round(rounded * pow) / pow;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rounded;
    }

    public long getCopiedSamples() {
        return this.copiedSamples;
    }

    public long getCopiedDuration() {
        return this.copiedDurationMs;
    }

    public long getSavedFixTs(int index) {

        // Bounds are checked against capacity, not copiedCount, so slots not yet written return 0.
        return (index < 0 || index >= this.savedCapacity) ? 0L : this.savedFixTs[index];
    }

    public long getSavedFixDelta(int index) {

        // Index 0 has no predecessor and returns 0.
        return (index < 0 || index >= this.savedCapacity || index == 0) ? 0 : this.savedFixTs[index] - this.savedFixTs[index - 1];
    }

    public long getSavedDeliveryTs(int index) {

        return (index < 0 || index >= this.savedCapacity) ? 0L : this.savedDeliveryTs[index];
    }

    public long getSavedDeliveryDelta(int index) {

        return (index < 0 || index >= this.savedCapacity || index == 0) ? 0 : this.savedDeliveryTs[index] - this.savedDeliveryTs[index - 1];
    }

    public double getSavedSpeed(int index, int precision) {

        return (index < 0 || index >= this.savedCapacity) ? 0.0d : roundTo(this.savedSpeeds[index], precision);
    }

    public int getSavedAccuracy(int index) {

        // Accuracy is truncated to a whole number.
        return (index < 0 || index >= this.savedCapacity) ? 0 : (int) this.savedAccuracies[index];
    }

    public double getSavedLatitude(int index, int precision) {

        // The coordinate is narrowed to float before rounding, so only about seven significant
        // digits remain.
        return (index < 0 || index >= this.savedCapacity) ? 0.0d : roundTo((float) this.savedLatitudes[index], precision);
    }

    public double getSavedLongitude(int index, int precision) {

        return (index < 0 || index >= this.savedCapacity) ? 0.0d : roundTo((float) this.savedLongitudes[index], precision);
    }

    /**
     * Passes every diagnostic and save event to the trip log writer under its event name.
     */
    void logEvent(String eventName, String logStr) {
        this.logSink.write(eventName, logStr);
    }

    /**
     * Rebuilds the list of rejection reasons and logs it under "err_gps_data" with the formatted
     * fix time and the offset-adjusted fix time. Returns that text, or an empty string when no
     * reason applies.
     */
    String describeInvalidSample(long fixTs, long deliveryTs, float speed, float altitude, float accuracy, double latitude, double longitude, float heading, int isDuplicated) {
        boolean valid = true;
        String retStr = "";
        try {
            String invalidStr = "";
            if (speed < 0.0f) {
                valid = false;
                invalidStr = " speed=" + speed;
            }
            if (accuracy < 0.0f || accuracy > this.maxAccuracy) {
                valid = false;
                invalidStr = invalidStr + " accuracy=" + accuracy;
            }
            if (latitude == 0.0d || longitude == 0.0d) {
                valid = false;
                invalidStr = invalidStr + " LatLon=" + latitude + " " + longitude;
            }
            if (fixTs < 0) {
                valid = false;

                invalidStr = invalidStr + " fixTime=" + fixTs;
            }
            if (deliveryTs < 0) {
                valid = false;
                invalidStr = invalidStr + " DeliveryTime=" + deliveryTs;
            }
            if (isDuplicated == 1) {
                int curIdx = this.currentIndex;
                long DeltaTSToPrev2 = fixTs - this.bufFixTs[curIdx];
                valid = false;
                invalidStr = invalidStr + " DuplicatedSample: DeltaTSToPrevSample=" + DeltaTSToPrev2 + " PrevTS=" + this.bufFixTs[curIdx] + " CurTS=" + fixTs;
            }
            if (!valid) {
                String currStr = formatDateTime(fixTs);
                String currStr2 = currStr + " (" + (((long) this.timeOffset) + fixTs) + ")";
                retStr = currStr2 + invalidStr;
                logEvent("err_gps_data", retStr);
            }
        } catch (Exception e) {
            retStr = "Invalid = NA???";
        }
        return retStr;
    }

    /**
     * Adds the whole-millisecond part of timeOffset and formats the result in the fixed GMT+2
     * zone. Non-positive input gives an empty string.
     */
    public String formatDateTime(long nFixTS) {
        String currStr = "";
        if (nFixTS > 0) {
            currStr = "Inavlid";
            try {
                long ntsd = ((long) this.timeOffset) + nFixTS;
                Date date = new Date(ntsd);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                currStr = sdf.format(date);
            } catch (Exception e) {
                // the placeholder text is returned
            }
        }
        return currStr;
    }

    /**
     * Same as formatDateTime but shows only hours, minutes and seconds.
     */
    public String formatTime(long nFixTS) {
        String currStr = "";
        if (nFixTS > 0) {
            currStr = "Inavlid";
            try {
                long ntsd = ((long) this.timeOffset) + nFixTS;
                Date date = new Date(ntsd);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                currStr = sdf.format(date);
            } catch (Exception e) {
                // the placeholder text is returned
            }
        }
        return currStr;
    }

    /**
     * Applies no offset, since callers pass times that already went through applyTimeOffset.
     */
    public String formatTimeOfDay(long nFixTS) {
        String currStr = "";
        if (nFixTS > 0) {
            currStr = "Inavlid";
            try {
                Date date = new Date(nFixTS);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+2"));
                currStr = sdf.format(date);
            } catch (Exception e) {
                // the placeholder text is returned
            }
        }
        return currStr;
    }
}
