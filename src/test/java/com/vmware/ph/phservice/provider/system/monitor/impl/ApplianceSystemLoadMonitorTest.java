/*
 * Tests the appliance monitor end to end. A lookup service and a Monitoring service are bound over
 * RMI, and the monitor is built from a context that points at the lookup. It is checked for
 * discovery failure and recovery, and for the usage computation on its own.
 * registerManagementEndpoint serves a node's Monitoring service and records its endpoint, so a
 * monitor can find it.
 */
package com.vmware.ph.phservice.provider.system.monitor.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.appliance.Monitoring;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitorFactory;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.LookupServiceStandIn;
import standin.MonitoringServiceStandIn;
import standin.StandInHost;

public class ApplianceSystemLoadMonitorTest {

    @Test
    public void computesUsagesFromTheNodesMonitoringService() throws Exception {
        MonitoringServiceStandIn monitoring = new MonitoringServiceStandIn();
        long now = System.currentTimeMillis();
        monitoring.addSample("cpu.util", now - 60000, 30);
        monitoring.addSample("cpu.util", now - 120000, 50);
        // 400000 ms is over 6 minutes old and outside the 5-minute window, so CPU averages (30 +
        // 50) / 2 = 40.
        monitoring.addSample("cpu.util", now - 400000, 100);
        // Memory usage is 3000 / 12000 = 25%.
        monitoring.addSample("mem.util", now - 60000, 3000);
        monitoring.addSample("mem.total", now - 60000, 12000);
        LookupServiceStandIn lookup = new LookupServiceStandIn();
        // The VC registration needs no service type, because discovery goes by its node id.
        lookup.register(new ServiceRegistration.Info("vc-a", "node-a", null));
        registerManagementEndpoint(lookup, "node-a", monitoring);
        VimContext vimContext = new VimContext(StandInHost.bind("lookup-a", lookup), "vc-a", null, null);

        SystemLoadMonitor monitor = new SystemLoadMonitorFactory().createSystemLoadMonitor(vimContext);

        // 40 and 25 equal the thresholds, which is not loaded, while 40 > 39 is.
        assertFalse(monitor.isLoaded(40, 25));
        assertTrue(monitor.isLoaded(39, 25));
        assertNull(monitor.getExceptionWhileCalculatingLoad());
        assertEquals(40.0, monitor.getSystemLoadData().usedCPU, 1e-9);
        assertEquals(25.0, monitor.getSystemLoadData().usedMem, 1e-9);
    }

    @Test
    public void noManagementEndpointAnswersLoadedUntilOneIsRegistered() throws Exception {
        LookupServiceStandIn lookup = new LookupServiceStandIn();
        lookup.register(new ServiceRegistration.Info("vc-b", "node-b", null));
        VimContext vimContext = new VimContext(StandInHost.bind("lookup-b", lookup), "vc-b", null, null);

        // Discovery fails here because node-b has no management endpoint yet.
        SystemLoadMonitor monitor = new SystemLoadMonitorFactory().createSystemLoadMonitor(vimContext);

        // On failure the monitor answers loaded even at 100%, keeps the IllegalStateException and
        // has no usage data.
        assertTrue(monitor.isLoaded(100, 100));
        assertTrue(monitor.getExceptionWhileCalculatingLoad() instanceof IllegalStateException);
        assertNull(monitor.getSystemLoadData());

        // The endpoint registered after the monitor was built is found on the next call, so
        // discovery is repeated after a failure. An empty Monitoring service gives zero usage,
        // which is under 100.
        registerManagementEndpoint(lookup, "node-b", new MonitoringServiceStandIn());
        assertFalse(monitor.isLoaded(100, 100));
        assertNull(monitor.getExceptionWhileCalculatingLoad());
    }

    @Test
    public void missingSeriesAndZeroTotalGiveZeroUsage() {
        Map<String, List<String>> nameToData = new HashMap<String, List<String>>();
        // A requested series absent from the reply counts as 0% CPU.
        nameToData.put("cpu.util", null);
        nameToData.put("mem.util", Collections.singletonList("3000"));
        // A zero total gives 0% memory instead of a division by zero.
        nameToData.put("mem.total", Collections.singletonList("0"));

        SystemLoadMonitor.SystemLoadData data = ApplianceSystemLoadMonitor.getSystemLoadData(nameToData);

        assertEquals(0.0, data.usedCPU, 0);
        assertEquals(0.0, data.usedMem, 0);
    }

    /**
     * Serves the Monitoring service on the node and registers the node's appliance management endpoint.
     */
    private static void registerManagementEndpoint(LookupServiceStandIn lookup, String nodeId,
                                                   MonitoringServiceStandIn monitoring) throws Exception {
        // bind returns the service's own URI, and resolve(".") trims it to the node directory,
        // e.g. .../node-a/, which is what an endpoint URL holds.
        URI endpointUri = StandInHost.bind(nodeId + "/" + Monitoring.class.getName(), monitoring).resolve(".");
        lookup.register(new ServiceRegistration.Info(
                "renvabex-" + nodeId, nodeId, new ServiceRegistration.ServiceType("com.vmware.renvabex", "renvabex"),
                new ServiceRegistration.Endpoint(endpointUri, new ServiceRegistration.EndpointType(
                        "vapi.json.https.public", "com.vmware.renvabex"))));
    }
}
