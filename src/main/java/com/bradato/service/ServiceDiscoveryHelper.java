package com.bradato.service;

import com.bradato.model.BradatoException;
import com.bradato.model.error.PlatformError;

import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;

/**
 * Holds the process's service discovery: services live under {@link Platform#SERVICES} of the
 * current project's node, which must exist (the project deployed). It is created and started on
 * first use, for the project current then; payloads are stored as JSON.
 */
public final class ServiceDiscoveryHelper {
  private static ServiceDiscovery<AieServiceInfo> discovery;

  private ServiceDiscoveryHelper() {
  }

  public static synchronized ServiceDiscovery<AieServiceInfo> instance() throws BradatoException {
    if (discovery == null) {
      try {
        // getProjectCurator fails (IllegalStateException) when the project was not deployed
        ServiceDiscovery<AieServiceInfo> sd = ServiceDiscoveryBuilder.builder(AieServiceInfo.class)
            .client(Platform.instance.getProjectCurator())
            .basePath(Platform.SERVICES)
            .serializer(new JsonInstanceSerializer<AieServiceInfo>(AieServiceInfo.class))
            .build();
        sd.start();
        discovery = sd;
      } catch (Exception e) {
        throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e,
            "Could not start service discovery for project %s", Platform.instance.projectRootPath());
      }
    }
    return discovery;
  }
}
