package com.vmware.ph.phservice.vapicommon.client;

import java.net.URI;
import java.rmi.Naming;

/**
 * Client of the API services at one endpoint. Each service is reached over RMI under its interface's
 * name at the endpoint, e.g. rmi://127.0.0.1:40123/node-1/com.vmware.appliance.Monitoring.
 */
public class VapiClient {

    private final URI _endpointUri;

    VapiClient(URI endpointUri) {
        _endpointUri = endpointUri;
    }

    /**
     * @return a stub of the service of the given interface at this client's endpoint
     */
    public Object createStub(Class<?> serviceType) throws Exception {
        return Naming.lookup(_endpointUri.resolve(serviceType.getName()).toString());
    }

    /**
     * RMI stubs hold no session, so there is nothing to release.
     */
    public void close() {
    }
}
