package com.vmware.ph.phservice.provider.system.monitor;

import com.vmware.ph.phservice.provider.system.monitor.impl.ApplianceSystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.impl.DummySystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.impl.SigarLocalSystemLoadMonitor;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;

import org.apache.commons.lang.SystemUtils;

public class SystemLoadMonitorFactory {

    public SystemLoadMonitor createSystemLoadMonitor(VimContext vimContext) {
        SystemLoadMonitor systemLoadMonitor = null;
        // The appliance monitor needs a VimContext to find the management endpoint. On Windows, or
        // when there is no context, the local Sigar monitor measures this host instead.
        if (vimContext != null && !(SystemUtils.IS_OS_WINDOWS)) {
            systemLoadMonitor = new ApplianceSystemLoadMonitor(vimContext);
        } else {
            systemLoadMonitor = new SigarLocalSystemLoadMonitor();
        }
        return systemLoadMonitor;
    }

    public SystemLoadMonitor createSystemLoadMonitor(Double usedCpuValue, Double usedMemValue) {
        SystemLoadMonitor systemLoadMonitor = null;
        // A single given usage is copied to the other. For example, CPU 70 with memory null gives
        // a monitor that reports memory 70 too.
        if (usedCpuValue == null && usedMemValue == null) {
            throw new IllegalArgumentException("Both usages are null");
        } else if (usedCpuValue == null) {
            usedCpuValue = usedMemValue;
        } else if (usedMemValue == null) {
            usedMemValue = usedCpuValue;
        }
        systemLoadMonitor = new DummySystemLoadMonitor(usedCpuValue, usedMemValue);
        return systemLoadMonitor;
    }
}
