/*
 * Runs one monitor of each kind the factory offers and prints its answer at 70% CPU and 80%
 * memory. The first uses fixed usages. The second finds the VC's node through a lookup service
 * reached over RMI and queries that node's Monitoring service. The third measures this machine.
 * Each service is bound before the context that points at it is built.
 */
package com.vmware.ph.phservice.provider.system.monitor.example;

import com.vmware.appliance.Monitoring;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitorFactory;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.SsoTokenProvider;

import java.net.URI;
import java.security.KeyStore;

import standin.LookupServiceStandIn;
import standin.MonitoringServiceStandIn;
import standin.StandInHost;

/**
 * Does the host's part: starts the stand-in lookup and Monitoring services on loopback, registers a
 * VC and its node's appliance management endpoint, and asks the factory for each monitor. The local
 * monitor samples this machine for about 290 seconds.
 */
public class SystemLoadMonitorExample {

    private static final double CPU_THRESHOLD = 70;
    private static final double MEM_THRESHOLD = 80;

    public static void main(String[] args) throws Exception {
        SystemLoadMonitorFactory factory = new SystemLoadMonitorFactory();

        // The factory tests expect the null memory usage to take the CPU value, so both are 75,
        // and 75 > 70 answers loaded.
        print("Fixed usages (cpu 75, mem null)", factory.createSystemLoadMonitor(75.0, null));

        MonitoringServiceStandIn monitoring = new MonitoringServiceStandIn();
        long now = System.currentTimeMillis();
        // Samples 1 and 3 minutes old fall inside the 5-minute window, so CPU usage should be (40
        // + 50) / 2 = 45.
        monitoring.addSample("cpu.util", now - 60000, 40);
        monitoring.addSample("cpu.util", now - 180000, 50);
        // Older than 5 minutes, so outside the window the monitor asks for.
        monitoring.addSample("cpu.util", now - 600000, 99);
        // Memory usage is 9000 / 12000 = 75%, under 80, so together with CPU at 45 the appliance
        // should answer not loaded.
        monitoring.addSample("mem.util", now - 60000, 9000);
        monitoring.addSample("mem.total", now - 60000, 12000);
        // resolve(".") drops the interface name and leaves the node's directory, against which
        // VapiClient resolves the interface name again.
        URI endpointUri = StandInHost.bind("node-1/" + Monitoring.class.getName(), monitoring).resolve(".");

        LookupServiceStandIn lookup = new LookupServiceStandIn();
        // The VC registration gives only its node, and the management endpoint is then looked up
        // on that node.
        lookup.register(new ServiceRegistration.Info("vc-1", "node-1",
                                                     new ServiceRegistration.ServiceType("com.vmware.cis", "vcenterserver")));
        lookup.register(new ServiceRegistration.Info(
                "renvabex-1", "node-1", new ServiceRegistration.ServiceType("com.vmware.renvabex", "renvabex"),
                new ServiceRegistration.Endpoint(endpointUri, new ServiceRegistration.EndpointType(
                        "vapi.json.https.public", "com.vmware.renvabex"))));
        URI lookupUri = StandInHost.bind("lookup", lookup);

        KeyStore trustedStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store, which KeyStore needs before the store can be
        // used.
        trustedStore.load(null, null);
        VimContext vimContext = new VimContext(lookupUri, "vc-1", trustedStore, new SsoTokenProvider());
        print("Appliance (cpu.util 40 and 50 in the window, mem.util 9000 of 12000)",
              factory.createSystemLoadMonitor(vimContext));

        // The cast picks the VimContext overload, and a null context yields the local monitor.
        print("Local", factory.createSystemLoadMonitor((VimContext) null));
        // Exits explicitly so threads serving the bound objects cannot keep the JVM running.
        System.exit(0);
    }

    private static void print(String name, SystemLoadMonitor monitor) {
        // isLoaded runs first because the data and exception read next describe its last
        // calculation, and the data is null when that calculation failed.
        boolean loaded = monitor.isLoaded(CPU_THRESHOLD, MEM_THRESHOLD);
        SystemLoadMonitor.SystemLoadData data = monitor.getSystemLoadData();
        System.out.println(name + ": isLoaded(cpu " + CPU_THRESHOLD + ", mem " + MEM_THRESHOLD + ") = " + loaded
                           + ", usage = " + (data == null ? "none" : "cpu " + data.usedCPU + ", mem " + data.usedMem)
                           + ", exception = " + monitor.getExceptionWhileCalculatingLoad());
    }
}
