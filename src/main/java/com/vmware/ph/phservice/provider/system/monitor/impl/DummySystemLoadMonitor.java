/*
 * Reports fixed load values given at construction, with no measurement and no failure state;
 * isLoaded compares them to the thresholds as the measuring monitors do and logs the result.
 */
package com.vmware.ph.phservice.provider.system.monitor.impl;

import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummySystemLoadMonitor implements SystemLoadMonitor {

    private static final Log log = LogFactory.getLog(DummySystemLoadMonitor.class);

    private SystemLoadData _systemLoadData;

    /**
     * Both values are stored unchanged; nothing checks that they lie between 0 and 100.
     */
    public DummySystemLoadMonitor(double usedCPU, double usedMem) {
        _systemLoadData = new SystemLoadData();

        _systemLoadData.usedCPU = usedCPU;
        _systemLoadData.usedMem = usedMem;
    }

    @Override
    public SystemLoadData getSystemLoadData() {
        // Returns the same mutable instance on every call, so a caller that changes its public
        // fields also changes later isLoaded answers.
        return _systemLoadData;
    }

    @Override
    public Exception getExceptionWhileCalculatingLoad() {
        // Always null, because nothing is ever calculated.
        return null;
    }

    /**
     * @param cpuThreshold
     *     CPU usage threshold. 0 - 100
     * @param memThreshold
     *     Memory usage threshold. 0 - 100
     */
    @Override
    public boolean isLoaded(double cpuThreshold, double memThreshold) {
        // The comparison is strict on each resource: with usedCPU 50, usedMem 10 and thresholds
        // (50, 90), the answer is false.
        boolean result =
                _systemLoadData.usedCPU > cpuThreshold ||
                _systemLoadData.usedMem > memThreshold;

        NumberFormat formatter = new DecimalFormat("#0.00");
        log.info("Thresholds=(cpu=" + formatter.format(cpuThreshold) + "%,mem=" + formatter.format(memThreshold) + "%)"
                 + " , current_load=(cpu=" + formatter.format(_systemLoadData.usedCPU) + "%,mem=" + formatter.format(_systemLoadData.usedMem) + "%)"
        + " , isLoaded = " + result);
        return result;
    }
}
