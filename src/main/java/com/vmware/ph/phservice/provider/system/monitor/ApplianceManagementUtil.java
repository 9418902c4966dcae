/*
 * Finds the appliance management endpoint through the lookup service and reads monitoring averages
 * from it. discoverApplianceMgmtUri finds the node that hosts the VC instance, then searches that
 * node for a service that matches the fixed service and endpoint constants. It returns null at the
 * first step that yields nothing. getMonitoredItemsData sends one averaged query over a trailing
 * window and maps each requested name to its data list. The methods share no state;
 * ApplianceSystemLoadMonitor discovers the URI first, builds a client on it, and passes that
 * client's Monitoring stub to the query.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import com.vmware.appliance.Monitoring;
import com.vmware.appliance.MonitoringTypes;
import com.vmware.ph.phservice.ciscommon.lookup.LookupClient;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of methods for interacting with VC Appliance Management
 */
public class ApplianceManagementUtil {

    /**
     * These four values form the search filter in discoverApplianceMgmtUri: the first two build
     * the service type and the last two the endpoint type.
     */
    private static final String RENVABEX_PRODUCT_ID = "com.vmware.renvabex";
    private static final String RENVABEX_TYPE_ID = "renvabex";
    private static final String RENVABEX_ENDPOINT_PUBLIC_PROTOCOL_ID =
            "vapi.json.https.public";
    private static final String RENVABEX_ENDPOINT_TYPE_ID = "com.vmware.renvabex";

    /**
     * Returns the first endpoint URL of the first matching service on the VC's own node. It
     * returns null when the registration, the VC's info, a matching service or an endpoint is
     * missing; lookup errors propagate as exceptions.
     */
    public static URI discoverApplianceMgmtUri(VimContext vimContext) throws Exception {
        LookupClient lookupClient = vimContext.getLookupClientBuilder(true).build();
        ServiceRegistration serviceRegistration = lookupClient.getServiceRegistration();
        if (serviceRegistration == null) {
            return null;
        }

        // The VC instance UUID is the id looked up here; its node id then narrows the search
        // below.
        ServiceRegistration.Info vcServiceInfo = serviceRegistration.get(vimContext.getVcInstanceUuid());
        if (vcServiceInfo == null) {
            return null;
        }

        String nodeId = vcServiceInfo.getNodeId();

        ServiceRegistration.Filter searchFilter = new ServiceRegistration.Filter();
        searchFilter.setServiceType(
                new ServiceRegistration.ServiceType(RENVABEX_PRODUCT_ID, RENVABEX_TYPE_ID));
        searchFilter.setEndpointType(
                new ServiceRegistration.EndpointType(RENVABEX_ENDPOINT_PUBLIC_PROTOCOL_ID,
                                                     RENVABEX_ENDPOINT_TYPE_ID));
        // Without the node filter, the search could return a matching service registered on a
        // different node.
        searchFilter.setNodeId(nodeId);

        ServiceRegistration.Info[] renvaBexServices = serviceRegistration.list(
                searchFilter);
        if (renvaBexServices == null || renvaBexServices.length == 0) {
            return null;
        }

        // When several services or endpoints match, only the first of each is used, in whatever
        // order list returns them.
        ServiceRegistration.Endpoint[] serviceEndpoints = renvaBexServices[0].getServiceEndpoints();
        if (serviceEndpoints == null || serviceEndpoints.length == 0) {
            return null;
        }

        return serviceEndpoints[0].getUrl();
    }

    /**
     * Get monitored items data by the given names.
     *
     * @param monitoringService
     *         Monitoring
     * @return The returned map is keyed by the given names
     */
    public static Map<String, List<String>> getMonitoredItemsData(Monitoring monitoringService,
                                                                  List<String> monitoredItemNames,
                                                                  int lastXMinutes) throws Exception {
        MonitoringTypes.MonitoredItemDataRequest dataRequest = new MonitoringTypes.MonitoredItemDataRequest();
        dataRequest.setNames(monitoredItemNames);
        dataRequest.setFunction(MonitoringTypes.FunctionType.AVG);
        dataRequest.setInterval(MonitoringTypes.IntervalType.MINUTES5);

        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        // The product is computed in int: 5 minutes gives 300000 ms, so start is five minutes
        // before end. Values above 35791 minutes wrap around before the subtraction.
        start.setTimeInMillis(end.getTimeInMillis() - (lastXMinutes * 60 * 1000));

        dataRequest.setStartTime(start);
        dataRequest.setEndTime(end);

        List<MonitoringTypes.MonitoredItemData> results = monitoringService.query(dataRequest);
        // Every requested name is seeded with null first, so the map keeps request order and names
        // with no result map to null instead of being absent; duplicate requested names collapse
        // to one key.
        Map<String, List<String>> nameToData = new LinkedHashMap<String, List<String>>();
        for (String monitoredItemName : monitoredItemNames) {
            nameToData.put(monitoredItemName, null);
        }
        for (MonitoringTypes.MonitoredItemData data : results) {
            String name = data.getName();
            // Results for names that were not requested are dropped; if a name comes back twice,
            // the later data wins.
            if (monitoredItemNames.contains(name)) {
                nameToData.put(name, data.getData());
            }
        }

        return nameToData;
    }
}
