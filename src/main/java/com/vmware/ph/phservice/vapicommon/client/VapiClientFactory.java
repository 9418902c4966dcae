package com.vmware.ph.phservice.vapicommon.client;

import com.vmware.vim.sso.SsoTokenProvider;

import java.net.URI;
import java.security.KeyStore;

/**
 * Creates clients of the API services at an endpoint.
 */
public class VapiClientFactory {

    /**
     * @param trustedStore
     *         the certificates to trust. The services are reached over RMI on loopback, which has
     *         no certificate to check.
     */
    public VapiClientFactory(KeyStore trustedStore) {
    }

    /**
     * @param endpointUri
     *         the endpoint of the services, e.g. rmi://127.0.0.1:40123/node-1/
     * @param tokenProvider
     *         provider of the sign-on token. The stand-in services check no token.
     */
    public VapiClient createClient(URI endpointUri, SsoTokenProvider tokenProvider) {
        return new VapiClient(endpointUri);
    }
}
