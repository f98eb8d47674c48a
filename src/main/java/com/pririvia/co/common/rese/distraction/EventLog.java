package com.pririvia.co.common.rese.distraction;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventLog {

    /**
     * Insertion order is the order EventAnalyzer replays.
     */
    private List<BaseEvent> events = new ArrayList<BaseEvent>();

    /**
     * Add an event
     *
     * @param event
     */
    public void add(BaseEvent event) {
        events.add(event);
    }

    public List<BaseEvent> getEvents() {
        // Returns the live list, so later adds are visible to the caller and changes by the caller
        // alter the log.
        return events;
    }

    /**
     * @class BaseEvent
     *
     *        Base event for all events. This is used by the Gson serializer to log properly.
     */
    public static class BaseEvent {
        /**
         * Formats in the device default time zone. dateTime is for reading; timestamp holds the
         * epoch milliseconds.
         */
        private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy, HH:mm:ss");

        @SerializedName(value = "timestamp")
        public long timestamp;

        @SerializedName(value = "eventType")
        public int eventType;

        @SerializedName(value = "datetime")
        public String dateTime;

        /**
         * Subclasses set time only through this, so timestamp and dateTime always agree.
         */
        protected void setTimestamp(long ts) {
            this.timestamp = ts;
            this.dateTime = dateFormat.format(new Date(ts));
        }
    }
}
