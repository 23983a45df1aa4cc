/*
 * Routes FUN invocations and file transfers to the place a service is configured for: a remote
 * endpoint reached through TelbetixExternalServiceGateway, an internal service looked up by name,
 * or the default provider wrapped in a new TelbetixService. Each routing method reads the service
 * name's entry in WebupServiceConfig, and a missing config or unknown name falls back to
 * INTERNAL_SERVICE with no URL. File upload and download always route through the fixed service
 * name "JA_00_05". The injected event, fun cache, long-lived cache and force-cache flag are
 * exposed through getters, with getFunCache overriding the base class.
 */
package com.telbetix.comp.api;

import com.google.common.cache.Cache;
import com.telbetix.service.AbstractTelbetixServiceGateway;
import com.telbetix.service.GatewayFunRequest;
import com.telbetix.service.TelbetixService;
import com.telbetix.service.cache.FunCache;
import com.telbetix.service.config.ConfiguredService;
import com.telbetix.service.config.ForceCacheFun;
import com.telbetix.service.config.ServiceConfig;
import com.telbetix.service.config.ServiceType;
import com.telbetix.service.config.WebupServiceConfig;
import com.telbetix.telbetix.connector.fun.FUN;

import it.zenviro.transformer.TelbetixDataStructure;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.event.Event;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * 
 * This class gets data from different services, internal, external or the
 * default provider, depending on the service configuration.
 */
@ApplicationScoped
public class TelbetixServiceGateway extends AbstractTelbetixServiceGateway {
  private static final long serialVersionUID = 1L;
  @Inject
  private Event<GatewayFunRequest> gatewayFunRequest;
  @Inject
  private TelbetixExternalServiceGateway telbetixExternalServiceGateway;
  @Inject
  @ServiceConfig
  private WebupServiceConfig serviceConfig;
  @Inject
  private FunCache funCache;
  
  /**
   * Because this is an Instance, the flag is resolved on each isForceCacheFun call rather than
   * once at injection.
   */
  @Inject
  @ForceCacheFun
  private Instance<Boolean> forceCacheFun;
  
  @Inject
  private Cache<String,TelbetixDataStructure> longFunCache;

  @SuppressWarnings("unchecked")
  public <T extends TelbetixDataStructure> T invoke(Class<T> clazz, FUN f)
      throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
    // The FUN's service name chooses the route, and its function name is used only on the internal
    // and provider paths.
    String service = f.getService();
    String function = f.getFunction();
    ServiceType serviceType = ServiceType.INTERNAL_SERVICE;
    String externalUrl = null;
    if (serviceConfig != null) {
      ConfiguredService configuredService = serviceConfig.getServiceByName(service);
      if (configuredService != null) {
        serviceType = configuredService.getType();
        externalUrl = configuredService.getUrl();
      }
    }
    switch (serviceType) {
    case INTERNAL_EXTERNAL_SERVICE:
      // The remote URL is the configured base URL plus "/fun"; for example, a base of "base"
      // becomes "base/fun".
      return telbetixExternalServiceGateway.execFun(externalUrl + "/fun", f, clazz);
    case INTERNAL_SERVICE:
      TelbetixService internalService = findService(service);
      return (T) findAndExecFunction(clazz, f, function, internalService);
    case PROVIDER:
      // A fresh wrapper around getDefaultService() is built on every call, with the second
      // argument set to true.
      TelbetixService defaultService = new TelbetixService(getDefaultService(), true);
      return (T) findAndExecFunction(clazz, f, function, defaultService);
    default:
      throw new UnsupportedOperationException("Type not yet supported: " + serviceType);
    }
  }

  /**
   * Reflection exceptions thrown by the internal lookup are wrapped in an unchecked
   * RuntimeException, so callers only see runtime failures.
   */
  public String sendStream(InputStream inputStream, String destDir, String fileName) {
		try {
			String service = "JA_00_05";
			ServiceType serviceType = ServiceType.INTERNAL_SERVICE;
			String externalUrl = null;
			if (serviceConfig != null) {
				ConfiguredService configuredService = serviceConfig.getServiceByName(service);
				if (configuredService != null) {
					serviceType = configuredService.getType();
					externalUrl = configuredService.getUrl();
				}
			}
			switch (serviceType) {
				case INTERNAL_EXTERNAL_SERVICE:
					// The upload goes to the configured base URL plus "/files/upload", and destDir
					// is sent as the multipart path part.
					return telbetixExternalServiceGateway.sendStream(externalUrl + "/files/upload", inputStream, destDir, fileName);
				case INTERNAL_SERVICE:
					TelbetixService internalService = findService(service);
					return findAndExecSendStreamFunction(internalService, fileName, destDir, inputStream);
				case PROVIDER:
					TelbetixService defaultService = new TelbetixService(getDefaultService(), true);
					return findAndExecSendStreamFunction(defaultService, fileName, destDir, inputStream);
				default:
					throw new UnsupportedOperationException("Type not yet supported: " + serviceType);
			}
		} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

  public InputStream getStream(String fileName) {
		try {
			String service = "JA_00_05";
			ServiceType serviceType = ServiceType.INTERNAL_SERVICE;
			String externalUrl = null;
			if (serviceConfig != null) {
				ConfiguredService configuredService = serviceConfig.getServiceByName(service);
				if (configuredService != null) {
					serviceType = configuredService.getType();
					externalUrl = configuredService.getUrl();
				}
			}
			switch (serviceType) {
				case INTERNAL_EXTERNAL_SERVICE:
					// The file name is sent as a UTF-8 URL-encoded query parameter, so "a b/c.txt"
					// becomes "a+b%2Fc.txt".
					return telbetixExternalServiceGateway.getStream(externalUrl + "/files/download?path="+URLEncoder.encode(fileName, StandardCharsets.UTF_8));
				case INTERNAL_SERVICE:
					TelbetixService internalService = findService(service);
					return findAndExecGetStreamFunction(internalService, fileName);
				case PROVIDER:
					TelbetixService defaultService = new TelbetixService(getDefaultService(), true);
					return findAndExecGetStreamFunction(defaultService, fileName);
				default:
					throw new UnsupportedOperationException("Type not yet supported: " + serviceType);
			}
		} catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}
  
  
  
  public Event<GatewayFunRequest> getGatewayFunRequest() {
    return gatewayFunRequest;
  }

  @Override
  public FunCache getFunCache() {
    return funCache;
  }

  /**
   * Only the fun cache is cleared; the long fun cache keeps its entries.
   */
  public void clearCache() {
    if (getFunCache() != null) {
      getFunCache().clear();
    }
  }

  public boolean isForceCacheFun() {
    return forceCacheFun.get().booleanValue();
  }
  

  /**
   * Unlike invoke, this returns null instead of INTERNAL_SERVICE when the name is unconfigured and
   * findService's result is not the default. It relies on findService returning a non-null service
   * for that fallback.
   */
  public ServiceType findServiceType(String service) {
    ServiceType serviceType = null;
    if (serviceConfig != null) {
      ConfiguredService configuredService = serviceConfig.getServiceByName(service);
      if (configuredService != null) {
        serviceType = configuredService.getType();
      }
    }
    if (serviceType == null) {
      TelbetixService telbetixService = findService(service);
      if (telbetixService.isDefault()) {
        serviceType = ServiceType.PROVIDER;
      }
    }
    return serviceType;
  }
  
  public Cache<String, TelbetixDataStructure> getLongFunCache() {
    return longFunCache;
  }


}
