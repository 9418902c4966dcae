/*
 * Stand-in for the lookup service binding, which no package registry serves: the members this
 * library calls, as an RMI Remote interface with Serializable data types, plus what the lookup
 * stand-in (standin.LookupServiceStandIn) needs to filter.
 */
package com.vmware.vim.binding.lookup;

import java.io.Serializable;
import java.net.URI;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The registrations of the services known to the lookup service.
 */
public interface ServiceRegistration extends Remote {

    /**
     * @return the registration with the given service id, or null when there is none
     */
    Info get(String serviceId) throws RemoteException;

    /**
     * @return the registrations that match every field set in the filter
     */
    Info[] list(Filter filter) throws RemoteException;

    /**
     * A registered service: its id, the node it runs on, its type and its endpoints.
     */
    class Info implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String serviceId;
        private final String nodeId;
        private final ServiceType serviceType;
        private final Endpoint[] serviceEndpoints;

        public Info(String serviceId, String nodeId, ServiceType serviceType, Endpoint... serviceEndpoints) {
            this.serviceId = serviceId;
            this.nodeId = nodeId;
            this.serviceType = serviceType;
            this.serviceEndpoints = serviceEndpoints;
        }

        public String getServiceId() {
            return serviceId;
        }

        public String getNodeId() {
            return nodeId;
        }

        public ServiceType getServiceType() {
            return serviceType;
        }

        public Endpoint[] getServiceEndpoints() {
            return serviceEndpoints;
        }
    }

    /**
     * Search criteria of {@link #list(Filter)}. A field left null matches any value.
     */
    class Filter implements Serializable {

        private static final long serialVersionUID = 1L;

        private ServiceType serviceType;
        private EndpointType endpointType;
        private String nodeId;

        public ServiceType getServiceType() {
            return serviceType;
        }

        public void setServiceType(ServiceType serviceType) {
            this.serviceType = serviceType;
        }

        public EndpointType getEndpointType() {
            return endpointType;
        }

        public void setEndpointType(EndpointType endpointType) {
            this.endpointType = endpointType;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }
    }

    /**
     * The product and type of a service.
     */
    class ServiceType implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String product;
        private final String type;

        public ServiceType(String product, String type) {
            this.product = product;
            this.type = type;
        }

        public String getProduct() {
            return product;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The protocol and type of an endpoint.
     */
    class EndpointType implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String protocol;
        private final String type;

        public EndpointType(String protocol, String type) {
            this.protocol = protocol;
            this.type = type;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * An address at which a service is reached.
     */
    class Endpoint implements Serializable {

        private static final long serialVersionUID = 1L;

        private final URI url;
        private final EndpointType endpointType;

        public Endpoint(URI url, EndpointType endpointType) {
            this.url = url;
            this.endpointType = endpointType;
        }

        public URI getUrl() {
            return url;
        }

        public EndpointType getEndpointType() {
            return endpointType;
        }
    }
}
