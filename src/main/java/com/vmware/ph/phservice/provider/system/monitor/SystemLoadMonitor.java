package com.vmware.ph.phservice.provider.system.monitor;

public interface SystemLoadMonitor {

    public SystemLoadData getSystemLoadData();

    /**
     * Get the exception occurred while calculation system load once
     *
     * @return null if no exception occurred
     */
    public Exception getExceptionWhileCalculatingLoad();

    /**
     * If the system is under load based on the given thresholds
     *
     * @param cpuThreshold
     *         CPU usage threshold. 0 - 100
     * @param memThreshold
     *         Memory usage threshold. 0 - 100
     */
    public boolean isLoaded(double cpuThreshold, double memThreshold);

    /**
     * isLoaded compares both fields directly with the 0 - 100 thresholds, so they hold
     * percentages.
     */
    static class SystemLoadData {

        public double usedCPU;
        public double usedMem;
    }
}
