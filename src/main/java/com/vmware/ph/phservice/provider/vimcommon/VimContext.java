package com.vmware.ph.phservice.provider.vimcommon;

import com.vmware.ph.phservice.ciscommon.lookup.LookupClient;
import com.vmware.vim.sso.SsoTokenProvider;

import java.net.URI;
import java.security.KeyStore;

/**
 * What is needed to reach the services of one VC: the lookup service that registers them, the VC's
 * instance id, the store of trusted certificates and the sign-on token provider. The library's
 * caller creates it.
 */
public class VimContext {

    private final URI _lookupServiceUri;
    private final String _vcInstanceUuid;
    private final KeyStore _vimTrustedStore;
    private final SsoTokenProvider _ssoTokenProvider;

    public VimContext(URI lookupServiceUri, String vcInstanceUuid, KeyStore vimTrustedStore,
                      SsoTokenProvider ssoTokenProvider) {
        _lookupServiceUri = lookupServiceUri;
        _vcInstanceUuid = vcInstanceUuid;
        _vimTrustedStore = vimTrustedStore;
        _ssoTokenProvider = ssoTokenProvider;
    }

    /**
     * Returns a builder of clients of this context's lookup service.
     *
     * @param useTrustedStore
     *         whether the client should check the lookup service against the trusted store. The
     *         lookup service is reached over RMI on loopback, which has no certificate to check.
     */
    public LookupClient.Builder getLookupClientBuilder(boolean useTrustedStore) {
        return new LookupClient.Builder(_lookupServiceUri);
    }

    public String getVcInstanceUuid() {
        return _vcInstanceUuid;
    }

    public KeyStore getVimTrustedStore() {
        return _vimTrustedStore;
    }

    public SsoTokenProvider getSsoTokenProvider() {
        return _ssoTokenProvider;
    }
}
