/*
 * Measures local CPU and memory load with the Sigar native library by averaging repeated samples.
 * The first call to getSystemLoadData or isLoaded loads the native library and takes
 * numberOfSamples readings spread over accumulationIntervalMillis. The default is 30 readings over
 * five minutes, so that first call blocks for almost five minutes. The averages are kept for later
 * calls; failures are recorded and make isLoaded answer true. Library loading, Sigar creation, OS
 * detection and sleeping go through small nested helpers, and the package-level constructor
 * accepts a replacement for each.
 */
package com.vmware.ph.phservice.provider.system.monitor.impl;

import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;

public class SigarLocalSystemLoadMonitor implements SystemLoadMonitor {

    private static final Log log = LogFactory.getLog(SigarLocalSystemLoadMonitor.class);

    private static final String LIB_LIBSIGAR_AMD64_LINUX_SO = "/lib/libsigar-amd64-linux.so";
    private static final String LIB_SIGAR_AMD64_WINNT_DLL = "/lib/sigar-amd64-winnt.dll";
    /**
     * Static, so after any instance loads the library, no instance loads it again; it is set only
     * after a load returns without throwing.
     */
    private static boolean isSigarLoaded = false;

    /**
     * The total span the samples cover; dividing it by numberOfSamples gives the sleep between
     * readings.
     */
    private final long accumulationIntervalMillis;
    /**
     * Must be positive: zero makes the long division in calculateSystemLoad throw
     * ArithmeticException.
     */
    private final int numberOfSamples;
    private final NativeLibraryLoader nativeLibLoader;
    private final SigarFactory sigarFactory;
    private final SystemUtilWrapper systemUtilWrapper;
    private final ThreadSleepWrapper threadSleepWrapper;

    private SystemLoadData systemLoadData;
    private Exception exceptionWhileCalculatingLoad;

    public SigarLocalSystemLoadMonitor() {
        // Five minutes converts to 300000 ms; spread over 30 samples, that is a 10000 ms sleep
        // between readings.
        this(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES), 30, new NativeLibraryLoader(), new SigarFactory(),
             new SystemUtilWrapper(), new ThreadSleepWrapper());
    }

    /**
     * Takes the timing values and each collaborator directly, so any of them can be replaced.
     */
    SigarLocalSystemLoadMonitor(long accumulationIntervalMillis, int numberOfSamples,
                                NativeLibraryLoader nativeLibLoader, SigarFactory sigarFactory,
                                SystemUtilWrapper systemUtilWrapper,
                                ThreadSleepWrapper threadSleepWrapper) {
        this.accumulationIntervalMillis = accumulationIntervalMillis;
        this.numberOfSamples = numberOfSamples;
        this.nativeLibLoader = nativeLibLoader;
        this.sigarFactory = sigarFactory;
        this.systemUtilWrapper = systemUtilWrapper;
        this.threadSleepWrapper = threadSleepWrapper;
    }

    @Override
    public SystemLoadData getSystemLoadData() {
        calculateOnce();
        return systemLoadData;
    }

    @Override
    public Exception getExceptionWhileCalculatingLoad() {
        // Triggers no calculation, so it returns null before the first getSystemLoadData or
        // isLoaded call.
        return exceptionWhileCalculatingLoad;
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

        // Checked before the data is read, because after a library-load failure systemLoadData is
        // still null.
        if (exceptionWhileCalculatingLoad != null) {
            log.debug("There was an exception " + exceptionWhileCalculatingLoad.getClass()
                                                                               .getSimpleName() + " while calculating SystemLoad and this method defensively acts as though the system is loaded");
            return true;
        }

        // The comparison is strict and either resource is enough: usedMem 70.5 against a threshold
        // of 70 is loaded.
        boolean result = systemLoadData.usedCPU > cpuThreshold ||
                         systemLoadData.usedMem > memThreshold;

        NumberFormat formatter = new DecimalFormat("#0.00");
        log.info("Thresholds=(cpu=" + formatter.format(cpuThreshold) + "%,mem=" + formatter.format(memThreshold) + "%)" +
                 " , current_load=(cpu=" + formatter.format(systemLoadData.usedCPU) + "%,mem=" + formatter.format(systemLoadData.usedMem) + "%)"
                 + " , isLoaded = " + result);
        return result;
    }

    /**
     * Returns the field without triggering a calculation, so it is null before the first one.
     */
    SystemLoadData getInternalSystemLoadData() {
        return systemLoadData;
    }

    /**
     * calculateSystemLoad assigns systemLoadData before sampling starts. A failure partway through
     * therefore leaves a partial average that is never recalculated, although isLoaded still
     * answers true. A failure before that point, such as the library load, leaves the data null,
     * and the next call retries; a successful retry clears the recorded exception.
     */
    private synchronized void calculateOnce() {
        if (systemLoadData == null) {
            log.debug("Calculating the system load in the first call to isLoaded() method");
            try {
                calculateSystemLoad();
                exceptionWhileCalculatingLoad = null;
            } catch (InterruptedException ie) {
                log.warn("Current thread was interrupted while calculating system load."
                         + "This method will propagate the interruption, because it has no knowledge to handle it other wise. "
                         + "As a result, operations that run only if the system is not loaded will not be executed.");
                // Thread.sleep clears the interrupt flag when it throws, so the flag is set again
                // here for code further up the stack to see.
                Thread.currentThread()
                      .interrupt();
                exceptionWhileCalculatingLoad = ie;
            } catch (NativeLibraryLoader.NativeLibraryLoaderException nlle) {

                log.warn(
                        "Sigar native library could not be loaded and the system load cannot be calculated. "
                        + "This method will act defensively and answer that the system is loaded. "
                        + "As a result, operations that run only if the system is not loaded will not be executed.",
                        nlle);

                exceptionWhileCalculatingLoad = nlle;
            } catch (SigarException se) {

                log.warn(
                        "Sigar library threw exception while calculating the system load. "
                        + "This method will act defensively and answer that the system is loaded. "
                        + "As a result, operations that run only if the system is not loaded will not be executed.",
                        se);

                exceptionWhileCalculatingLoad = se;
            } catch (Exception e) {

                log.warn("There was an unexpected " + e.getClass()
                                                        .getSimpleName() + " while calculating the system load. "
                         + "This method will act defensively and answer that the system is loaded. "
                         + "As a result, operations that run only if the system is not loaded will not be executed.",
                         e);

                exceptionWhileCalculatingLoad = e;
            }
        }
    }

    private void calculateSystemLoad() throws SigarException, NativeLibraryLoader.NativeLibraryLoaderException,
            InterruptedException {

        loadSigarNativeLib();

        systemLoadData = new SystemLoadData();

        SigarProxy sigar = sigarFactory.createSigarProxy();
        // Integer division truncates: 300000 / 30 gives 10000 ms, while 1000 over 3 samples gives
        // 333.
        int sleepIntervalMillis = (int) (accumulationIntervalMillis / numberOfSamples);
        try {
            // Counts from 1 so that i equals the number of samples taken so far, which getAverage
            // needs.
            for (int i = 1; i <= numberOfSamples; i++) {
                Mem mem = sigar.getMem();
                CpuPerc cpuperc = sigar.getCpuPerc();
                double usedMem = mem.getUsedPercent();
                // getCombined returns a fraction that is scaled here to a percent; getUsedPercent
                // is already a percent, so both fields share the 0 to 100 scale of the thresholds.
                double usedCPU = cpuperc.getCombined() * 100;

                systemLoadData.usedCPU = getAverage(systemLoadData.usedCPU, usedCPU, i);
                systemLoadData.usedMem = getAverage(systemLoadData.usedMem, usedMem, i);

                // The last sample has no sleep after it, so n samples take n - 1 sleeps: 29 ×
                // 10000 ms with the defaults.
                if (i < numberOfSamples) {
                    log.debug("Sleeping for " + sleepIntervalMillis + " milliseconds on iteration " + i + " from "
                              + numberOfSamples);
                    threadSleepWrapper.sleep(sleepIntervalMillis);
                }
            }
        } finally {
            // Runs whether sampling finishes or throws, so the proxy cache is cleared and the
            // native Sigar is closed in both cases.
            sigarFactory.clearSigarProxyCache(sigar);
        }
    }

    /**
     * Keeps a running mean without storing samples: ((n - 1) × old + value) / n. For readings 20,
     * 40 and 60 the mean goes 20, then (20 + 40) / 2 = 30, then (2 × 30 + 60) / 3 = 40.
     */
    private double getAverage(double currentAvg, double newValue, int numbersSoFar) {
        return (((numbersSoFar - 1) * currentAvg) + newValue) / numbersSoFar;
    }

    /**
     * Passes the Windows DLL path or the Linux shared-object path to loadLibraryFromJar, depending
     * on the OS. If that throws, isSigarLoaded stays false and the next attempt loads again.
     */
    private synchronized void loadSigarNativeLib() throws NativeLibraryLoader.NativeLibraryLoaderException {
        if (!isSigarLoaded) {
            if (systemUtilWrapper.isWindows()) {
                this.nativeLibLoader.loadLibraryFromJar(LIB_SIGAR_AMD64_WINNT_DLL);
            } else {
                this.nativeLibLoader.loadLibraryFromJar(LIB_LIBSIGAR_AMD64_LINUX_SO);
            }
            isSigarLoaded = true;
        }
    }

    /**
     * Creates and releases Sigar proxies; calculateSystemLoad pairs each createSigarProxy with one
     * clearSigarProxyCache in a finally block.
     */
    static class SigarFactory {

        // This is the period of time Sigar stores the sampled performance data.
        private static final int SIGAR_PROXY_PERIOD_MILLIS = 3000;

        public SigarProxy createSigarProxy() {
            Sigar sigarImpl = new Sigar();
            // The proxy answers repeated calls from its cache within that period, so a sleep
            // between samples shorter than 3000 ms can get the previous reading back.
            return SigarProxyCache.newInstance(sigarImpl, SIGAR_PROXY_PERIOD_MILLIS);
        }

        public void clearSigarProxyCache(SigarProxy sigar) {
            SigarProxyCache.clear(sigar);
            // getSigar unwraps the proxy so that the native Sigar it holds can be closed.
            SigarProxyCache.getSigar(sigar).close();
        }
    }

    /**
     * Wraps the OS check so that the library choice in loadSigarNativeLib can be driven by a
     * replacement.
     */
    static class SystemUtilWrapper {

        public boolean isWindows() {
            return SystemUtils.IS_OS_WINDOWS;
        }
    }

    /**
     * Wraps Thread.sleep so that the waits between samples can be replaced; it still throws
     * InterruptedException, which calculateOnce handles.
     */
    static class ThreadSleepWrapper {

        public void sleep(long sleepIntervalMillis) throws InterruptedException {
            Thread.sleep(sleepIntervalMillis);
        }
    }
}
