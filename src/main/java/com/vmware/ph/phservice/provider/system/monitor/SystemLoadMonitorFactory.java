/*
 * Picks a SystemLoadMonitor implementation: either one that measures the environment or one that
 * reports fixed values.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import com.vmware.ph.phservice.provider.system.monitor.impl.ApplianceSystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.impl.DummySystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.impl.SigarLocalSystemLoadMonitor;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;

import org.apache.commons.lang.SystemUtils;

public class SystemLoadMonitorFactory {

    /**
     * A non-null context on a non-Windows OS uses the appliance's remote monitoring; any other
     * case, including a null context, samples locally with Sigar.
     */
    public SystemLoadMonitor createSystemLoadMonitor(VimContext vimContext) {
        if (vimContext != null && !SystemUtils.IS_OS_WINDOWS) {
            return new ApplianceSystemLoadMonitor(vimContext);
        } else {
            return new SigarLocalSystemLoadMonitor();
        }
    }

    /**
     * A single missing value copies the other, so (null, 40.0) gives a monitor with CPU and memory
     * both at 40.0; both null is rejected.
     */
    public SystemLoadMonitor createSystemLoadMonitor(Double usedCpuValue, Double usedMemValue) {
        if (usedCpuValue == null && usedMemValue == null) {
            throw new IllegalArgumentException("Both usages are null");
        } else if (usedCpuValue == null) {
            usedCpuValue = usedMemValue;
        } else if (usedMemValue == null) {
            usedMemValue = usedCpuValue;
        }
        return new DummySystemLoadMonitor(usedCpuValue, usedMemValue);
    }
}
