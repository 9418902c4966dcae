/*
 * Checks the monitor the factory builds from fixed usages: how thresholds compare, how one missing
 * usage is filled and that two missing ones are refused.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemLoadMonitorFactoryTest {

    private final SystemLoadMonitorFactory factory = new SystemLoadMonitorFactory();

    @Test
    public void fixedUsagesAreComparedStrictly() {
        SystemLoadMonitor monitor = factory.createSystemLoadMonitor(80.0, 50.0);

        // Usage equal to its threshold is not loaded, but exceeding either threshold alone is.
        assertFalse(monitor.isLoaded(80, 50));
        assertTrue(monitor.isLoaded(79.9, 50));
        assertTrue(monitor.isLoaded(80, 49.9));
        assertNull(monitor.getExceptionWhileCalculatingLoad());
    }

    @Test
    public void singleUsageIsCopiedToTheOther() {
        // With one usage null, the given usage is reported for both CPU and memory.
        SystemLoadMonitor.SystemLoadData cpuOnly = factory.createSystemLoadMonitor(70.0, null).getSystemLoadData();
        SystemLoadMonitor.SystemLoadData memOnly = factory.createSystemLoadMonitor(null, 30.0).getSystemLoadData();

        assertEquals(70.0, cpuOnly.usedMem, 0);
        assertEquals(30.0, memOnly.usedCPU, 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void twoNullUsagesAreRefused() {
        factory.createSystemLoadMonitor(null, null);
    }
}
