/*
 * Trip record that extends BaseTripData with Gson-serialized extras: start and end address text, a
 * driving style label, green miles, money saved, potential savings and an array of text tips.
 * setScores derives green miles from distance and the overall score, and applyMetadata exports
 * that value. buildTips fills seven tips from the inherited per-type event lists, scores and
 * duration, combined with limits from AppHolder.getConfig(). getTips returns null until buildTips
 * has run. The two mark*Resolved overrides write a fallback address and persist the trip through
 * the driver store.
 */
package com.pririvia.bestdriver.app.data;

import android.content.Context;

import com.pririvia.app.AppManager;
import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.ui.TripUtils;
import com.pririvia.v3.model.BaseTripData;
import com.pririvia.v3.model.DrvLocation;
import com.pririvia.v3.model.TripEvent;
import com.pririvia.v3.model.TripHint;
import com.drivewayca.R;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TripSummary extends BaseTripData {
    public static final String TAG = TripSummary.class.getCanonicalName();

    @SerializedName("tips")
    private TripHint[] tips;

    @SerializedName("startAddress")
    private String startAddressText;

    @SerializedName("endAddress")
    private String endAddressText;

    @SerializedName("drivingStyle")
    private String drivingStyle;

    @SerializedName("greenMiles")
    private float greenMiles;

    @SerializedName("savedMoney")
    private float savedMoney;

    @SerializedName("potentialSavings")
    private float potentialSavings;

    /**
     * Transient, so Gson skips it; buildTips creates it, and accelerationTip needs it to exist
     * first.
     */
    private transient Random random;

    public TripSummary(long startTime, long endTime, double distanceMiles, DrvLocation location,
                  int roleCode) {
        // The configured speed limit is passed to the base constructor along with the caller's
        // trip values.
        super(startTime, endTime, distanceMiles, location, AppHolder.getConfig().getSpeedLimit(),
                roleCode);
    }

    @Override
    public void setScores(int overall, int[] scores) {
        // Green miles are the share of distance matching the overall score, e.g. 12 miles at
        // overall 75 gives 9.0.
        super.setScores(overall, scores);
        greenMiles = (float)((distanceMiles * overall) / 100.0);
    }

    @Override
    public void applyMetadata(Map meta) {
        // Truncates, not rounds, to two decimals: 9.876 becomes 987 hundredths and then 9.87. Only
        // this key is written into the caller's map.
        meta.put("greenMiles", (long) (greenMiles * 100.0) / 100.0);
    }

    /**
     * Must run before getTips. It recreates the Random and overwrites every slot on each call, so
     * tips built earlier are replaced.
     */
    public void buildTips(Context context, int maxSpeedTime, int lowSpeedTime) {
        random = new Random();
        tips = new TripHint[7];
        // Slot 0 holds the base class's own hint; the other six are built below in a fixed order.
        tips[0] = getHint();
        tips[1] = accelerationTip();
        tips[2] = brakingTip();
        tips[3] = corneringTip();
        // The two time arguments are multiplied by 1000 to match the millisecond parameters of the
        // tip methods.
        tips[4] = speedingTip(maxSpeedTime * 1000);
        tips[5] = savingsTip(maxSpeedTime * 1000, lowSpeedTime * 1000);
        tips[6] = distractedTip();
    }

    private TripHint distractedTip() {
        int usageCount = 0;
        // Counts events under keys 6 and 7 together; a missing key adds nothing.
        usageCount += eventsByType.get(6) != null ? eventsByType.get(6).size() : 0;
        usageCount += eventsByType.get(7) != null ? eventsByType.get(7).size() : 0;
        String title = "Distracted driving tip";
        String message;
        // Falls back to a perfect 100 when fewer than seven scores are present, which yields the
        // praise message.
        int distractedScore = getScores().length >= 7 ? getScores()[ScoreIndices.distracted.ordinal()] : 100;
        // A score above 85 wins even when phone usage was counted; the usage message needs a score
        // of 85 or less.
        if (distractedScore > 85) {
            message = "Good job on being focused while driving!";
        } else if (usageCount > 0) {
            message = "You were distracted by using your phone " + usageCount + " times during this trip.";
        } else {
            message = "Using your phone while driving is dangerous and illegal in almost every state.";
        }
        return new TripHint(title, message);
    }

    @Override
    public void markStartResolved() {
        super.markStartResolved();
        // The address text is replaced by the localized fallback string, and the trip is then
        // saved so the stored copy carries it.
        startAddressText = AppManager.getInstance().getContext().getString(R.string.trip_default_address_fail);
        AppHolder.getDriverStore().saveTrip(this, true);
    }

    @Override
    public void markEndResolved() {
        super.markEndResolved();
        endAddressText = AppManager.getInstance().getContext().getString(R.string.trip_default_address_fail);
        AppHolder.getDriverStore().saveTrip(this, true);
    }

    public TripHint[] getTips() {
        return tips;
    }

    public String describeDrivingStyle() {
        String drivingStyle = this.drivingStyle;
        // Drivers keep the stored drivingStyle; other roles get a fixed uppercase label, and a
        // role that matches no case also keeps the stored value.
        if(getRole() != UserRole.driver) {
            switch (role) {
                case airplain:
                    drivingStyle = "AN AIRPLANE FLIGHT";
                    break;

                case boat:
                    drivingStyle = "A BOAT RIDE";
                    break;

                case bus:
                    drivingStyle = "A BUS RIDE";
                    break;

                case other_vehicle:
                    drivingStyle = "OTHER VEHICLE";
                    break;

                case passenger:
                    drivingStyle = "PASSENGER";
                    break;

                case train:
                    drivingStyle = "A TRAIN RIDE";
                    break;

                case taxi:
                    drivingStyle = "A TAXI RIDE";
                    break;


            }
        }

        return drivingStyle;
    }

    private TripHint accelerationTip() {
        String title = "Acceleration tip";
        String message;
        if (eventsByType.get(1) == null) {
            message = "Great job on handling the acceleration!";
        } else {
            // The suggested change is random on each build, not derived from the recorded events.
            float change = 1.0f + ((float)random.nextInt(10)) / 10.0f; // 1.0 to 1.9
            String speedChange = String.format(Locale.US, "%.1f", change);
            // Both this tip and the braking and cornering tips report the whole trip duration. The
            // speeding tip instead uses the time passed in.
            String time = TripUtils.formatDuration(duration);
            int count = eventsByType.get(1).size();
            message = "Gain target speed slower by " + speedChange + " sec. During your trip of " + time
                    + " you made " + count + " fast acceleration(s)\n";
        }
        return new TripHint(title, message);
    }

    private TripHint brakingTip() {
        String title = "Braking tip";
        String message;
        if (eventsByType.get(2) == null) {
            message = "Great job on handling the brakes!";
        } else {
            float change = 0.0f;
            List<TripEvent> events = eventsByType.get(2);
            for (TripEvent event : events) {
                // Each hard brake maps to (3 - severity) * 2 + 8 mph, and the mean is reported.
                // Two events of severity 1 and 2 give (12 + 10) / 2 = 11.0.
                change += (3 - event.getSeverity()) * 2 + 8;
            }
            change /= events.size();
            String speedChange = String.format(Locale.US, "%.1f", change);
            String time = TripUtils.formatDuration(duration);
            int count = events.size();
            message = "Drive " + speedChange + " mph slower. During your trip of " + time
                    + " you made " + count + " hard brake(s)\n";
        }
        return new TripHint(title, message);
    }

    private TripHint corneringTip() {
        String title = "Cornering tip";
        String message;
        if (eventsByType.get(3) == null) {
            message = "Fantastic cornering skills!";
        } else {
            int change = 0;
            List<TripEvent> events = eventsByType.get(3);
            for (TripEvent event : events) {
                int speed = event.getSpeed();
                change = Math.max(change, speed);
            }
            // Uses the fastest turn minus the configured speed margin, never below 5. With a
            // margin of 20, a top speed of 32 gives 12 and a top speed of 22 gives 5.
            change = Math.max(5, change - AppHolder.getConfig().getSpeedMargin());
            String time = TripUtils.formatDuration(duration);
            int count = events.size();
            message = "Slow your turns by " + change + " mph to perfect your cornering. During your trip of " + time
                    + " you made " + count + " sharp turn(s)\n";
        }
        return new TripHint(title, message);
    }

    private TripHint speedingTip(int speedingTimeMs) {
        String title = "Speeding tip";
        String message;
        if (eventsByType.get(4) == null) {
            message = "Good job on keeping a safe speed!";
        } else {
            int change = 0;
            List<TripEvent> events = eventsByType.get(4);
            for (TripEvent event : events) {
                int speed = event.getSpeed();
                change = Math.max(change, speed);
            }
            // Same rule as cornering, but measured against the speed limit: a top speed of 68 with
            // a limit of 65 still suggests 5 mph.
            change = Math.max(5, change - AppHolder.getConfig().getSpeedLimit());
            String time = TripUtils.formatDuration(speedingTimeMs);
            int maxSpeed = AppHolder.getConfig().getSpeedLimit();
            message = "Slow your speed down by " + change + " mph to prevent speeding. You drove for " + time
                    + " at speed over " + maxSpeed + " mph\n";
        }
        return new TripHint(title, message);
    }

    /**
     * Builds a newline-prefixed list of the reasons fuel was wasted, prices the trip's fuel, and
     * sets savedMoney on every call. It sets potentialSavings only when the advice branch is
     * taken.
     */
    private TripHint savingsTip(int speedingTimeMs, int lowSpeedTimeMs) {
        int accelCount = eventsByType.get(1) == null ? 0 : eventsByType.get(1).size();
        int brakeCount = eventsByType.get(2) == null ? 0 : eventsByType.get(2).size();
        StringBuilder diag = new StringBuilder();
        if(speedingTimeMs > 0) {
            diag.append("\nSpeeding over ").append(AppHolder.getConfig().getSpeedLimit()).append(" mph")
                    .append(" for ").append(TripUtils.formatDuration(speedingTimeMs)).append(".");
        }
        if (accelCount > 0) {
            diag.append("\nAccelerating too fast ").append(accelCount).append(" time(s)");
        }
        if (brakeCount > 0) {
            diag.append("\nBraking too hard ").append(brakeCount).append(" time(s)");
        }
        // The low-speed reason is listed only when there was low-speed time and the low-speed
        // score is at or below the configured threshold.
        if(lowSpeedTimeMs > 0 && scores[ScoreIndices.lowspeed.ordinal()] <= AppHolder.getConfig().getLowSpeedScore()) {
            diag.append("\nDriving under ").append(AppHolder.getConfig().getLowSpeedLimit()).append(" mph")
                    .append(" for ").append(TripUtils.formatDuration(lowSpeedTimeMs)).append(".");
        }

        // calc actual cost
        float price = ((float)distanceMiles / AppHolder.getConfig().getFuelEconomy()) * AppHolder.getConfig().getFuelPrice();

        int gasScore = scores[ScoreIndices.gas.ordinal()];
        // Clamping to at least 51 keeps (gasScore - 50) positive. Saving is at most 30% of the
        // cost and never below 0.1, e.g. a score of 80 on a cost of 4.8 gives 0.6 * 0.3 * 4.8 =
        // 0.864.
        gasScore = Math.max(51, gasScore);
        float saving = (float) Math.max(0.1f, (((gasScore - 50) / 50.0) * .3 * price));
        savedMoney = saving;

        String title = "Saved on gas: ";
        String message;
        // This test uses the raw gas score against the low-speed score threshold. Both branches
        // put the same saved amount in the title.
        if (diag.length() == 0 || scores[ScoreIndices.gas.ordinal()] > AppHolder.getConfig().getLowSpeedScore()) {
            message = "Good job on being fuel efficient!";
            title += formatDollars(saving);
        } else {
            // calc potential savings
            potentialSavings = price * 0.3f * (100 - gasScore) / 50;
            if (gasScore < 100) {
                potentialSavings = Math.max(0.1f, potentialSavings);
            }
            String diagStr = diag.toString();
            // The builder is emptied and reused so the sentence comes first. The reasons, each
            // already starting with a newline, follow "avoiding:" one per line.
            diag.delete(0, diag.length());
            message = diag.append("You could have saved ").append(formatDollars(potentialSavings))
                    .append(" more by avoiding:")
                    .append(diagStr).toString();
            title += formatDollars(saving);
        }

        return new TripHint(title, message);
    }

    private String formatDollars(float dollars) {
        String number = String.format(Locale.US, "%.1f", dollars);
        // One decimal place, with the leading zero dropped under a dollar: 0.864 becomes "0.9" and
        // then "$.9".
        if (dollars < 1) {
            number = number.replace("0.", ".");
        }
        return "$" + number;
    }
}
