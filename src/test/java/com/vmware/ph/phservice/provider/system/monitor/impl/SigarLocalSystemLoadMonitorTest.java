/*
 * Tests the local monitor, which samples this machine through Sigar. Most tests replace the
 * library loader, the Sigar factory, the operating system check and the sleeper with mocks. This
 * checks averaging, caching, retries, interrupts and cleanup without native code, and one test
 * runs the real library. With 3000 and 3 as the first two constructor arguments, the tests expect
 * three samples with two sleeps of 1000 ms between them.
 */
package com.vmware.ph.phservice.provider.system.monitor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;

import java.lang.reflect.Field;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.SigarProxy;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class SigarLocalSystemLoadMonitorTest {

    /**
     * Its loadLibraryFromJar does nothing, so the library counts as loaded.
     */
    private final NativeLibraryLoader libraryLoaded = mock(NativeLibraryLoader.class);
    /**
     * isWindows returns false, which selects the Linux library, /lib/libsigar-amd64-linux.so, as
     * the last test shows.
     */
    private final SigarLocalSystemLoadMonitor.SystemUtilWrapper linux =
            mock(SigarLocalSystemLoadMonitor.SystemUtilWrapper.class);
    /**
     * sleep returns at once, so the tests do not wait.
     */
    private final SigarLocalSystemLoadMonitor.ThreadSleepWrapper sleeper =
            mock(SigarLocalSystemLoadMonitor.ThreadSleepWrapper.class);

    /**
     * The loaded flag is kept per JVM, so every test starts from an unloaded library.
     */
    @Before
    public void forgetLoadedLibrary() throws Exception {
        // The field is static, hence it is set on null; without this reset, a library loaded by an
        // earlier test would skip the loader.
        Field isSigarLoaded = SigarLocalSystemLoadMonitor.class.getDeclaredField("isSigarLoaded");
        isSigarLoaded.setAccessible(true);
        isSigarLoaded.set(null, false);
    }

    @Test
    public void measuresThisMachineThroughTheRealLibrary() {
        String arch = System.getProperty("os.arch");
        // Skips on ARM, for which the assumption states Sigar has no library.
        Assume.assumeFalse("Sigar has no library for " + arch, arch.contains("arm") || arch.contains("aarch64"));
        // 200 ms and 3 samples keep the real measurement short.
        SigarLocalSystemLoadMonitor monitor = new SigarLocalSystemLoadMonitor(
                200, 3, new NativeLibraryLoader(), new SigarLocalSystemLoadMonitor.SigarFactory(),
                new SigarLocalSystemLoadMonitor.SystemUtilWrapper(), new SigarLocalSystemLoadMonitor.ThreadSleepWrapper());

        // Usage cannot exceed 100%, so a working measurement is not loaded at 100.
        assertFalse(monitor.isLoaded(100, 100));
        assertNull(monitor.getExceptionWhileCalculatingLoad());
        SystemLoadMonitor.SystemLoadData data = monitor.getSystemLoadData();
        assertTrue(data.usedCPU >= 0 && data.usedCPU <= 100);
        assertTrue(data.usedMem > 0 && data.usedMem <= 100);
    }

    @Test
    public void averagesTheSamplesWithASleepBetweenEach() throws Exception {
        Mem mem = mock(Mem.class);
        // Memory averages (10 + 20 + 60) / 3 = 30%.
        when(mem.getUsedPercent()).thenReturn(10.0, 20.0, 60.0);
        CpuPerc cpuPerc = mock(CpuPerc.class);
        // getCombined is a fraction, so (0.5 + 0.1 + 0.3) / 3 = 0.3 is reported as 30% CPU.
        when(cpuPerc.getCombined()).thenReturn(0.5, 0.1, 0.3);
        SigarProxy sigar = mock(SigarProxy.class);
        when(sigar.getMem()).thenReturn(mem);
        when(sigar.getCpuPerc()).thenReturn(cpuPerc);
        SigarLocalSystemLoadMonitor.SigarFactory sigarFactory = mock(SigarLocalSystemLoadMonitor.SigarFactory.class);
        when(sigarFactory.createSigarProxy()).thenReturn(sigar);
        SigarLocalSystemLoadMonitor monitor =
                new SigarLocalSystemLoadMonitor(3000, 3, libraryLoaded, sigarFactory, linux, sleeper);

        // CPU 30 > 25 is loaded, while at 30 and 30 neither usage exceeds its threshold.
        assertTrue(monitor.isLoaded(25, 50));
        assertFalse(monitor.isLoaded(30, 30));
        assertEquals(30.0, monitor.getSystemLoadData().usedCPU, 1e-9);
        assertEquals(30.0, monitor.getSystemLoadData().usedMem, 1e-9);
        // Only two sleeps across both calls show that the second isLoaded reuses the first
        // measurement; resampling would have read memory 60, which is over 30.
        verify(sleeper, times(2)).sleep(1000);
        // The proxy cache is cleared once sampling ends.
        verify(sigarFactory).clearSigarProxyCache(sigar);
    }

    @Test
    public void unloadableLibraryAnswersLoadedAndIsRetried() throws Exception {
        SigarLocalSystemLoadMonitor.SystemUtilWrapper windows = mock(SigarLocalSystemLoadMonitor.SystemUtilWrapper.class);
        // Reporting Windows selects a library that fails to load on the test machines.
        when(windows.isWindows()).thenReturn(true);
        // The Windows library cannot be loaded on the machines that run the tests.
        SigarLocalSystemLoadMonitor monitor = new SigarLocalSystemLoadMonitor(
                300, 3, new NativeLibraryLoader(), new SigarLocalSystemLoadMonitor.SigarFactory(), windows, sleeper);

        assertTrue(monitor.isLoaded(100, 100));
        Exception exception = monitor.getExceptionWhileCalculatingLoad();
        // The loader wraps the UnsatisfiedLinkError that System.load throws.
        assertTrue(exception instanceof NativeLibraryLoader.NativeLibraryLoaderException);
        assertTrue(exception.getCause() instanceof UnsatisfiedLinkError);
        assertNull(monitor.getSystemLoadData());
        verify(windows, times(2)).isWindows();
    }

    @Test
    public void interruptedSleepAnswersLoadedAndKeepsTheInterrupt() throws Exception {
        SigarProxy sigar = mock(SigarProxy.class);
        when(sigar.getMem()).thenReturn(mock(Mem.class));
        when(sigar.getCpuPerc()).thenReturn(mock(CpuPerc.class));
        SigarLocalSystemLoadMonitor.SigarFactory sigarFactory = mock(SigarLocalSystemLoadMonitor.SigarFactory.class);
        when(sigarFactory.createSigarProxy()).thenReturn(sigar);
        InterruptedException interrupted = new InterruptedException();
        // The first sleep between samples is interrupted.
        doThrow(interrupted).when(sleeper).sleep(1000);
        SigarLocalSystemLoadMonitor monitor =
                new SigarLocalSystemLoadMonitor(3000, 3, libraryLoaded, sigarFactory, linux, sleeper);

        assertTrue(monitor.isLoaded(100, 100));
        // The monitor restores the interrupt flag, and Thread.interrupted() both checks and clears
        // it, so later tests are not interrupted.
        assertTrue(Thread.interrupted());
        // The InterruptedException itself is kept as the reported exception.
        assertSame(interrupted, monitor.getExceptionWhileCalculatingLoad());
        // The proxy cache is cleared even when sampling stops early.
        verify(sigarFactory).clearSigarProxyCache(sigar);
    }

    @Test
    public void successfulRetryClearsTheLoadException() throws Exception {
        NativeLibraryLoader loader = mock(NativeLibraryLoader.class);
        // The first load fails and the second succeeds.
        doThrow(new NativeLibraryLoader.NativeLibraryLoaderException("not loaded", null)).doNothing()
                .when(loader).loadLibraryFromJar("/lib/libsigar-amd64-linux.so");
        SigarProxy sigar = mock(SigarProxy.class);
        // Unstubbed mock getters return 0.0, so a successful measurement is 0% and not loaded.
        when(sigar.getMem()).thenReturn(mock(Mem.class));
        when(sigar.getCpuPerc()).thenReturn(mock(CpuPerc.class));
        SigarLocalSystemLoadMonitor.SigarFactory sigarFactory = mock(SigarLocalSystemLoadMonitor.SigarFactory.class);
        when(sigarFactory.createSigarProxy()).thenReturn(sigar);
        SigarLocalSystemLoadMonitor monitor =
                new SigarLocalSystemLoadMonitor(3000, 3, loader, sigarFactory, linux, sleeper);

        assertTrue(monitor.isLoaded(100, 100));
        // The second call retries the load and measures successfully, and the earlier exception is
        // cleared.
        assertFalse(monitor.isLoaded(100, 100));
        assertNull(monitor.getExceptionWhileCalculatingLoad());
    }
}
