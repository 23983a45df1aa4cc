/*
 * Holds the configured services and the shared configuration items. Each list is created empty on
 * first read if unset. Entries are looked up by name or key, ignoring case.
 */
package com.telbetix.service.config;

import java.util.ArrayList;
import java.util.List;

public class WebupServiceConfig {

    private List<ConfiguredService> services;

    private List<SharedConfigItem> sharedConfigItems;

    public ConfiguredService getServiceByName(final String name) {
        // Returns null when no service matches; if several names match ignoring case, findAny does
        // not promise which one comes back.
        return getServices().stream().filter(service -> service.getName().equalsIgnoreCase(name)).findAny().orElse(null);
    }

    public List<ConfiguredService> getServices() {
        if (this.services == null) {
            this.services = new ArrayList<>();
        }
        return this.services;
    }

    /**
     * Keeps the given list itself, so passing null here yields a fresh empty list on the next
     * getServices call.
     */
    public void setServices(final List<ConfiguredService> services) {
        this.services = services;
    }

    public List<SharedConfigItem> getSharedConfigItems() {
        if (this.sharedConfigItems == null) {
            this.sharedConfigItems = new ArrayList<>();
        }
        return this.sharedConfigItems;
    }

    public void setSharedConfigItems(final List<SharedConfigItem> sharedConfigItems) {
        this.sharedConfigItems = sharedConfigItems;
    }

    public SharedConfigItem getSharedConfigItemByKey(final String key) {
        return getSharedConfigItems().stream().filter(item -> item.getKey().equalsIgnoreCase(key)).findAny().orElse(null);
    }

}
