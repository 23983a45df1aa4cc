package com.telbetix.service.config;

import com.telbetix.service.ServiceSpec;

/**
 * List of all available predefined TelbetixService Providers
 */
public enum ConfiguredServiceDefault {
    /**
     * Every predefined provider defaults to the PROVIDER type with a null URL, so code reading
     * these defaults must supply the address itself.
     */
    JA_00_05(ServiceSpec.JA_00_05, ServiceType.PROVIDER, null),
    JA_00_55(ServiceSpec.JA_00_55, ServiceType.PROVIDER, null),
    JA_00_20(ServiceSpec.JA_00_20, ServiceType.PROVIDER, null),
    JA_00_32(ServiceSpec.JA_00_32, ServiceType.PROVIDER, null);

    private final ServiceSpec serviceSpec;
    private final ServiceType defaultType;
    private final String defaultUrl;

    /**
     * Private Constructor for initializing predefined TelbetixService Providers
     *
     * @param serviceSpec The TelbetixService implemented specs.
     * @param defaultType The default Type of Service.
     * @param defaultUrl  The default URL.
     */
    ConfiguredServiceDefault(final ServiceSpec serviceSpec, final ServiceType defaultType, final String defaultUrl) {
        this.serviceSpec = serviceSpec;
        this.defaultType = defaultType;
        this.defaultUrl = defaultUrl;
    }

    public ServiceSpec getServiceSpec() {
        return this.serviceSpec;
    }

    public ServiceType getDefaultType() {
        return this.defaultType;
    }

    /**
     * Can be null; every constant here passes null.
     */
    public String getDefaultUrl() {
        return this.defaultUrl;
    }
}
