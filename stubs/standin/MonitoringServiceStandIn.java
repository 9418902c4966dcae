/*
 * Stand-in for the appliance management Monitoring service: keeps the timestamped samples that its
 * starter gives it and answers a query with the average of each asked item's samples inside the
 * request's window. Items without such samples are left out of the answer.
 */
package standin;

import com.vmware.appliance.Monitoring;
import com.vmware.appliance.MonitoringTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Monitored item samples kept in memory.
 */
public class MonitoringServiceStandIn implements Monitoring {

    private final List<Sample> samples = new ArrayList<Sample>();

    /**
     * Adds a value of the named item, taken at the given time in milliseconds since the epoch.
     */
    public synchronized void addSample(String name, long timeMillis, double value) {
        samples.add(new Sample(name, timeMillis, value));
    }

    @Override
    public synchronized List<MonitoringTypes.MonitoredItemData> query(
            MonitoringTypes.MonitoredItemDataRequest request) {
        long start = request.getStartTime().getTimeInMillis();
        long end = request.getEndTime().getTimeInMillis();
        List<MonitoringTypes.MonitoredItemData> results = new ArrayList<MonitoringTypes.MonitoredItemData>();
        for (String name : request.getNames()) {
            double sum = 0;
            int count = 0;
            for (Sample sample : samples) {
                if (sample.name.equals(name) && sample.timeMillis >= start && sample.timeMillis <= end) {
                    sum += sample.value;
                    count++;
                }
            }
            if (count > 0) {
                results.add(new MonitoringTypes.MonitoredItemData(name,
                                                                  Collections.singletonList(String.valueOf(sum / count))));
            }
        }
        return results;
    }

    private static class Sample {

        private final String name;
        private final long timeMillis;
        private final double value;

        Sample(String name, long timeMillis, double value) {
            this.name = name;
            this.timeMillis = timeMillis;
            this.value = value;
        }
    }
}
