/*
 * Reports appliance load by querying its monitoring service remotely. The first call to
 * getSystemLoadData or isLoaded discovers the management URI and opens a vAPI client with the
 * context's SSO token provider. It reads cpu.util, mem.util and mem.total over the last five
 * minutes and keeps the result for later calls. A failed calculation is recorded instead of
 * thrown, and isLoaded then answers true. The static package-level getSystemLoadData overloads
 * separate the remote read from the arithmetic that turns the raw series into percentages.
 */
package com.vmware.ph.phservice.provider.system.monitor.impl;

import com.vmware.appliance.Monitoring;
import com.vmware.ph.phservice.provider.system.monitor.ApplianceManagementUtil;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.ph.phservice.vapicommon.client.VapiClient;
import com.vmware.ph.phservice.vapicommon.client.VapiClientFactory;

import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplianceSystemLoadMonitor implements SystemLoadMonitor {

    private static Log log = LogFactory.getLog(ApplianceSystemLoadMonitor.class);

    private final VimContext _vimContext;
    /**
     * Built once from the context's trusted store; a new client comes from it on each calculation
     * attempt.
     */
    private final VapiClientFactory _vapiClientFactory;

    /**
     * Null until a calculation succeeds; once set, it is never recomputed.
     */
    private SystemLoadData _systemLoadData;
    /**
     * Holds the most recent calculation failure; null when none occurred or a later attempt
     * succeeded.
     */
    private Exception _exceptionWhileCalculatingLoad;

    public ApplianceSystemLoadMonitor(VimContext vimContext) {
        _vimContext = vimContext;
        _vapiClientFactory = new VapiClientFactory(_vimContext.getVimTrustedStore());
    }

    @Override
    public SystemLoadData getSystemLoadData() {
        calculateOnce();
        return _systemLoadData;
    }

    @Override
    public Exception getExceptionWhileCalculatingLoad() {
        // Triggers no calculation, so it returns null before the first getSystemLoadData or
        // isLoaded call.
        return _exceptionWhileCalculatingLoad;
    }

    /**
     * @param cpuThreshold
     *     CPU usage threshold. 0 - 100
     * @param memThreshold
     *     Memory usage threshold. 0 - 100
     */
    @Override
    public boolean isLoaded(double cpuThreshold, double memThreshold) {
        calculateOnce();

        // Checked before the data is read, because after a failure _systemLoadData is null and
        // dereferencing it would throw.
        if (_exceptionWhileCalculatingLoad != null) {
            log.debug("There was an exception " + _exceptionWhileCalculatingLoad.getClass()
                                                                               .getSimpleName() + " while calculating SystemLoad and this method defensively acts as though the system is loaded");
            return true;
        }

        // The comparison is strict and either resource is enough: CPU 80.0 against a threshold of
        // 80.0 is not loaded, while 80.01 is.
        boolean result =
                _systemLoadData.usedCPU > cpuThreshold ||
                _systemLoadData.usedMem > memThreshold;

        NumberFormat formatter = new DecimalFormat("#0.00");
        log.info("Thresholds=(cpu=" + formatter.format(cpuThreshold) + "%,mem=" + formatter.format(memThreshold) + "%)"
                 + " , current_load=(cpu=" + formatter.format(_systemLoadData.usedCPU) + "%,mem=" + formatter.format(_systemLoadData.usedMem) + "%)"
        + " , isLoaded = " + result);
        return result;
    }

    /**
     * Synchronized so that concurrent first callers run only one remote query. After a failure
     * _systemLoadData stays null, so every later call queries again, and getSystemLoadData returns
     * null in the meantime. A successful query clears the recorded exception.
     */
    private synchronized void calculateOnce() {
        if (_systemLoadData == null) {
            log.debug("Calculating the system load in the first call to isLoaded() method");
            try {
                _systemLoadData = calculateSystemLoad();
                _exceptionWhileCalculatingLoad = null;
            } catch (Exception e) {

                log.warn("There was an unexpected " + e.getClass()
                                                        .getSimpleName() + " while calculating the system load. "
                         + "This method will act defensively and answer that the system is loaded. "
                         + "As a result, operations that run only if the system is not loaded will not be executed.",
                         e);

                _exceptionWhileCalculatingLoad = e;
            }
        }
    }

    /**
     * A null URI from discovery becomes an IllegalStateException, which calculateOnce records as
     * the failure.
     */
    private SystemLoadData calculateSystemLoad() throws Exception {
        URI applianceManagementUri = ApplianceManagementUtil.discoverApplianceMgmtUri(_vimContext);
        if (applianceManagementUri == null) {
            throw new IllegalStateException("Unable to locate appliance management uri");
        }

        VapiClient vapiClient = _vapiClientFactory.createClient(applianceManagementUri, _vimContext.getSsoTokenProvider());
        try {
            return getSystemLoadData(vapiClient);
        } finally {
            // The client is closed whether the query returns or throws.
            if (vapiClient != null) {
                vapiClient.close();
            }
        }
    }

    static SystemLoadData getSystemLoadData(VapiClient vapiClient) throws Exception {
        Monitoring monitoringService = (Monitoring) vapiClient.createStub(Monitoring.class);

        // Requests the three items over a trailing five-minute window; the parser below reads only
        // the first value of each series.
        Map<String, List<String>> nameToData = ApplianceManagementUtil.getMonitoredItemsData(monitoringService,
                                                                                             Arrays.asList("cpu.util",
                                                                                                           "mem.util", "mem.total"),
                                                                                             5);
        return getSystemLoadData(nameToData);
    }

    /**
     * Parses the first entry of each list as a decimal string. CPU is used unchanged. Memory is
     * mem.util / mem.total × 100, so 6144 and 16384 give 37.5. A missing series leaves its value
     * at 0, and a zero total gives memory 0. An empty list throws IndexOutOfBoundsException, and a
     * non-numeric entry throws NumberFormatException.
     */
    static SystemLoadData getSystemLoadData(Map<String, List<String>> nameToData) {
        double cpuUtilization = 0;
        List<String> cpuUtilizationData = nameToData.get("cpu.util");
        if (cpuUtilizationData != null) {
            cpuUtilization = Double.parseDouble(cpuUtilizationData.get(0));
        }

        double memUtilization = 0;
        List<String> memUtilData = nameToData.get("mem.util");
        List<String> memTotalData = nameToData.get("mem.total");

        if (memUtilData != null && memTotalData != null) {
            double memUtil = Double.parseDouble(memUtilData.get(0));
            double memTotal = Double.parseDouble(memTotalData.get(0));
            // Guard against division by zero
            if (memTotal != 0) {
                // Get the raw mem utilization in percents.
                memUtilization = memUtil / memTotal * 100;
            }
        }

        SystemLoadData systemLoadData = new SystemLoadData();
        systemLoadData.usedCPU = cpuUtilization;
        systemLoadData.usedMem = memUtilization;

        return systemLoadData;
    }
}
