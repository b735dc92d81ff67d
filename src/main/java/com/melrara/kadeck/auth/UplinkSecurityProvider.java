/*
 * Registers a security provider service under the configuration key "UplinkSecurityProvider"; it
 * reports null for both the provider class and the provider instance.
 */
package com.melrara.kadeck.auth;

import io.helidon.config.Config;
import io.helidon.security.spi.SecurityProvider;
import io.helidon.security.spi.SecurityProviderService;

public class UplinkSecurityProvider implements SecurityProviderService {

    @Override
    public String providerConfigKey() {
        return "UplinkSecurityProvider";
    }

    @Override
    public Class<? extends SecurityProvider> providerClass() {
        return null;
    }

    @Override
    public SecurityProvider providerInstance(Config config) {
        return null;
    }
}
