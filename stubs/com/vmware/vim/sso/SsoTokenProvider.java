/*
 * Plain stand-in for the single sign-on token provider, a sign-in service that is not rebuilt here.
 * It issues no token, and nothing checks one: callers only carry it to the API client factory.
 */
package com.vmware.vim.sso;

/**
 * Provides the sign-on token of calls to the appliance services.
 */
public class SsoTokenProvider {
}
