package com.vmware.ph.phservice.ciscommon.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.rmi.Naming;
import java.rmi.NotBoundException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of a lookup service, which is reached over RMI at its URI, e.g.
 * rmi://127.0.0.1:40123/lookup.
 */
public class LookupClient {

    private static final Log log = LogFactory.getLog(LookupClient.class);

    private final URI _lookupServiceUri;

    private LookupClient(URI lookupServiceUri) {
        _lookupServiceUri = lookupServiceUri;
    }

    /**
     * @return the service registration of the lookup service, or null when it serves none
     */
    public ServiceRegistration getServiceRegistration() throws Exception {
        try {
            return (ServiceRegistration) Naming.lookup(_lookupServiceUri.toString());
        } catch (NotBoundException e) {
            log.debug("No service registration is served at " + _lookupServiceUri);
            return null;
        }
    }

    /**
     * Builds clients of the lookup service at the given URI.
     */
    public static class Builder {

        private final URI _lookupServiceUri;

        public Builder(URI lookupServiceUri) {
            _lookupServiceUri = lookupServiceUri;
        }

        public LookupClient build() {
            return new LookupClient(_lookupServiceUri);
        }
    }
}
