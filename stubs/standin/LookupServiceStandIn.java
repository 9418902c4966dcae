/*
 * Stand-in for the lookup service: keeps the registrations that its starter gives it, finds them by
 * service id and filters them by service type, endpoint type and node id.
 */
package standin;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Service registrations kept in memory.
 */
public class LookupServiceStandIn implements ServiceRegistration {

    private final Map<String, Info> registrations = new LinkedHashMap<String, Info>();

    public synchronized void register(Info info) {
        registrations.put(info.getServiceId(), info);
    }

    @Override
    public synchronized Info get(String serviceId) {
        return registrations.get(serviceId);
    }

    @Override
    public synchronized Info[] list(Filter filter) {
        List<Info> found = new ArrayList<Info>();
        for (Info info : registrations.values()) {
            if (matches(filter.getServiceType(), info.getServiceType())
                && matches(filter.getEndpointType(), info.getServiceEndpoints())
                && (filter.getNodeId() == null || filter.getNodeId().equals(info.getNodeId()))) {
                found.add(info);
            }
        }
        return found.toArray(new Info[0]);
    }

    private static boolean matches(ServiceType wanted, ServiceType serviceType) {
        return wanted == null
               || (serviceType != null
                   && wanted.getProduct().equals(serviceType.getProduct())
                   && wanted.getType().equals(serviceType.getType()));
    }

    private static boolean matches(EndpointType wanted, Endpoint[] endpoints) {
        if (wanted == null) {
            return true;
        }
        for (Endpoint endpoint : endpoints) {
            EndpointType endpointType = endpoint.getEndpointType();
            if (wanted.getProtocol().equals(endpointType.getProtocol())
                && wanted.getType().equals(endpointType.getType())) {
                return true;
            }
        }
        return false;
    }
}
