/*
 * Stand-in for the data types of the appliance management Monitoring binding, which no package
 * registry serves: the members this library calls, as Serializable types, plus the getters that
 * standin.MonitoringServiceStandIn reads.
 */
package com.vmware.appliance;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/**
 * Types of the {@link Monitoring} service.
 */
public class MonitoringTypes {

    /**
     * How the samples inside an interval are combined.
     */
    public enum FunctionType {
        AVG
    }

    /**
     * The length of the intervals the samples are grouped in.
     */
    public enum IntervalType {
        MINUTES5
    }

    /**
     * Which items to query, over which time window.
     */
    public static class MonitoredItemDataRequest implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> names;
        private FunctionType function;
        private IntervalType interval;
        private Calendar startTime;
        private Calendar endTime;

        public List<String> getNames() {
            return names;
        }

        public void setNames(List<String> names) {
            this.names = names;
        }

        public void setFunction(FunctionType function) {
            this.function = function;
        }

        public void setInterval(IntervalType interval) {
            this.interval = interval;
        }

        public Calendar getStartTime() {
            return startTime;
        }

        public void setStartTime(Calendar startTime) {
            this.startTime = startTime;
        }

        public Calendar getEndTime() {
            return endTime;
        }

        public void setEndTime(Calendar endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * The values of one monitored item.
     */
    public static class MonitoredItemData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final List<String> data;

        public MonitoredItemData(String name, List<String> data) {
            this.name = name;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public List<String> getData() {
            return data;
        }
    }
}
