/*
 * Checks two static helpers of ApplianceManagementUtil. The first finds a VC's appliance
 * management URI through the lookup service. The second turns a Monitoring reply into a map keyed
 * by the requested names.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.appliance.Monitoring;
import com.vmware.appliance.MonitoringTypes;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.LookupServiceStandIn;
import standin.StandInHost;

public class ApplianceManagementUtilTest {

    /**
     * Registered only on node-2, so it must not be returned for a VC on node-1.
     */
    private static final ServiceRegistration.Endpoint MGMT_ENDPOINT = new ServiceRegistration.Endpoint(
            URI.create("rmi://127.0.0.1:1/node-2/"),
            new ServiceRegistration.EndpointType("vapi.json.https.public", "com.vmware.renvabex"));

    @Test
    public void discoveryIgnoresOtherNodesAndUnknownVc() throws Exception {
        LookupServiceStandIn lookup = new LookupServiceStandIn();
        lookup.register(new ServiceRegistration.Info("vc-1", "node-1", null));
        lookup.register(new ServiceRegistration.Info(
                "renvabex-2", "node-2", new ServiceRegistration.ServiceType("com.vmware.renvabex", "renvabex"),
                MGMT_ENDPOINT));
        URI lookupUri = StandInHost.bind("discovery-lookup", lookup);

        // vc-1 runs on node-1, which has no management endpoint, so discovery yields null instead
        // of node-2's endpoint.
        assertNull(ApplianceManagementUtil.discoverApplianceMgmtUri(new VimContext(lookupUri, "vc-1", null, null)));
        // An unregistered VC id also yields null rather than an error.
        assertNull(ApplianceManagementUtil.discoverApplianceMgmtUri(new VimContext(lookupUri, "vc-2", null, null)));
    }

    @Test
    public void monitoredItemsKeepRequestOrderAndOnlyRequestedNames() throws Exception {
        List<String> cpu = Collections.singletonList("12.0");
        List<String> total = Collections.singletonList("1000.0");
        // The reply ignores the request: it lists items out of order, adds the unrequested
        // disk.util and leaves out mem.util.
        Monitoring monitoring = request -> Arrays.asList(
                new MonitoringTypes.MonitoredItemData("mem.total", total),
                new MonitoringTypes.MonitoredItemData("disk.util", cpu),
                new MonitoringTypes.MonitoredItemData("cpu.util", cpu));

        Map<String, List<String>> nameToData = ApplianceManagementUtil.getMonitoredItemsData(
                monitoring, Arrays.asList("cpu.util", "mem.util", "mem.total"), 5);

        // Keys follow the request order and include mem.util, which the reply lacked, while
        // disk.util is dropped.
        assertEquals(Arrays.asList("cpu.util", "mem.util", "mem.total"), Arrays.asList(nameToData.keySet().toArray()));
        assertEquals(cpu, nameToData.get("cpu.util"));
        // A requested name that is missing from the reply maps to null.
        assertNull(nameToData.get("mem.util"));
        assertEquals(total, nameToData.get("mem.total"));
    }
}
