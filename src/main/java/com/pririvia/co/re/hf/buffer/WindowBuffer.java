package com.pririvia.co.re.hf.buffer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Keeps samples in a circular buffer to extract windows near user touch events, sized for the
 * longest window (windowDurationMs). Copies buffer contents into windows when the scheduled time is reached
 */

public class WindowBuffer<E> {

     public static final String CLASS_NAME =WindowBuffer.class.getCanonicalName();

     // preconfigured users timing windows.
     public enum WindowType {

         TOUCH, // for windows near touch
         TIMER_1_MIN; // for windows captured at 1 minute intervals

         /**
          * TOUCH lasts 600 ms and every other type lasts 1000 ms.
          */
         public int getDurationMs() {
             int durationMs = 1000; // default = 1 second

             switch (this) {
                     case TOUCH:
                         durationMs = 600;
                         break;
                     default:
                         break;
             }

             return durationMs;
         }
     }

     // buffer of raw data (is what we're extracting from)
     private CircularArrayList<E> samples;

     // number of samples pushed into this buffer
     private int sampleCount = 0;

     // map of ArrayList of windows we're collecting from buffer
     private LinkedHashMap<WindowType, List<ArrayList<E>>> windowsByType;

     // pending windows, sample count at which each is to be extracted, keyed by window type
     private LinkedHashMap<WindowType, List<Integer>> pendingMarks;

     // limits
     private int maxWindows;
     /**
      * This value is only used as the cap on collected windows. The pending mark lists are not
      * limited by it.
      */
     private final int maxPending = 500;

     // sample rate (samples per second)
     private int sampleIntervalMs;

     /**
     * @param windowDurationMs     duration of longest window to buffer
     * @param sampleIntervalMs sample rate of data received from accel sensor
     */
     public WindowBuffer(int windowDurationMs, int sampleIntervalMs) {

         // buffers to hold the longest window we need to extract
         int maxSamples = (int) Math.round(((double) windowDurationMs / 1000)) * sampleIntervalMs;

         // set up sample buffer
         samples = new CircularArrayList<E> (maxSamples);

         // initialize windows
         windowsByType = new LinkedHashMap<WindowType, List<ArrayList<E>>>();
         windowsByType.put(WindowType.TOUCH, new ArrayList<ArrayList<E>>());
         windowsByType.put(WindowType.TIMER_1_MIN, new ArrayList<ArrayList<E>>());

         // initialize pending windows
         pendingMarks = new LinkedHashMap<WindowType, List<Integer>>();
         pendingMarks.put(WindowType.TOUCH, new ArrayList<Integer>());
         pendingMarks.put(WindowType.TIMER_1_MIN, new ArrayList<Integer>());

         // limit on collected windows
         maxWindows = maxPending;

         // sampleIntervalMs is used as samples per second throughout. The buffer holds
         // round(windowDurationMs / 1000) * sampleIntervalMs samples, so 1400 ms at 50 gives
         // round(1.4) * 50 = 50 samples.
         this.sampleIntervalMs = sampleIntervalMs;
     }

     /** Process another sample from accel sensor. call this method for each data point from
     * sensor input */
     public void onSample(E sample) {

         // add to circular buffer
         samples.add((E) sample);
         // sampleCount counts every sample pushed, including samples the circular buffer has since
         // dropped. Pending marks are absolute values of this counter.
         sampleCount++;

         // check if we need to collect any windows
         if (pendingMarks.get(WindowType.TOUCH).contains(sampleCount)) {
             // The Integer cast selects List.remove(Object), which removes the value rather than
             // the element at that index. Only one matching mark is removed per sample.
             pendingMarks.get(WindowType.TOUCH).remove((Integer) sampleCount);
             flushWindow(WindowType.TOUCH); // will now discharge to windows
         }

         if (pendingMarks.get(WindowType.TIMER_1_MIN).contains(sampleCount)) {
             pendingMarks.get(WindowType.TIMER_1_MIN).remove((Integer) sampleCount);
             flushWindow(WindowType.TIMER_1_MIN);
         }
     }

     // Schedule a new window of given type to be collected half a window length after the current sample
     // call this function in response to window scheduling events (like touch events)
     public synchronized void scheduleWindow(WindowType windowType) {

         // Scheduling stops once maxWindows TOUCH windows have been collected, whatever windowType
         // is requested.
         int approxWindowSamples;

         // check if # collected touch windows is less than max number we can handle
         if (windowsByType.get(WindowType.TOUCH).size() < maxWindows) {
        	 if (pendingMarks.containsKey(windowType)) {
        	
                 // compute sample rate appropriate interval in windows and add to pending list
                 approxWindowSamples = sampleCount + (int) Math.round((sampleIntervalMs * (windowType.getDurationMs() / 1000.0 / 2) ));
                 // The mark lies half a window ahead, so the window ends up centred on the
                 // scheduling moment. For TOUCH at 100 per second this is 100 * 0.3 = 30 samples
                 // after sampleCount, which gives a 60-sample window.
                 pendingMarks.get(windowType).add(approxWindowSamples);
             } else {
                 pendingMarks.put(windowType, new ArrayList<Integer>());
                 
                 // compute sample rate appropriate interval in windows and add to pending list
                 approxWindowSamples = sampleCount + (int) Math.round((sampleIntervalMs* (windowType.getDurationMs() / 1000.0 / 2) ));
                 pendingMarks.get(windowType).add(approxWindowSamples);
             }
         }
     }

     /** Return windows of collected data
     *
     * @return map of windows by type
     */
     public LinkedHashMap<WindowType, List<ArrayList<E>>> getWindows() {
         // This returns the live map, not a copy. Callers see windows added later, and any change
         // they make alters this buffer.
         return windowsByType;
     }

     /** Flush new window into extracted windows.
     *
     * @param windowType - type of window to collect
     */
     private synchronized void flushWindow(WindowType windowType) {
         // For TOUCH at 100 per second with 100 buffered samples, start is 100 - 60 = 40, so the
         // last 60 samples are copied. If fewer samples are buffered, start is negative and no
         // window is stored, even though the mark is already consumed.
         int start = samples.size() - (int) Math.round((sampleIntervalMs * (windowType.getDurationMs() / 1000.0)));
         int finish = samples.size();
         if (start >= 0) {

             // subList is a view of the ring, so it is copied into its own ArrayList before later
             // samples overwrite those slots.
             if (windowsByType.containsKey(windowType)) {
            	 // adding another window to flush window list
                 windowsByType.get(windowType).add(new ArrayList<E>(samples.subList(start, finish)));
             } else {
                 // first window of this type
            	 windowsByType.put(windowType, new ArrayList<ArrayList<E>>());
            	 // added first window to flush window list
                 windowsByType.get(windowType).add(new ArrayList<E>(samples.subList(start, finish)));
             }

         }
     }

}
