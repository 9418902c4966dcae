/*
 * Stand-in for the appliance management Monitoring binding, which no package registry serves: the
 * member this library calls, as an RMI Remote interface. standin.MonitoringServiceStandIn serves it.
 */
package com.vmware.appliance;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Monitored items of an appliance, such as CPU and memory usage.
 */
public interface Monitoring extends Remote {

    /**
     * @return the data of each requested item that has data in the request's time window
     */
    List<MonitoringTypes.MonitoredItemData> query(MonitoringTypes.MonitoredItemDataRequest request)
            throws RemoteException;
}
