/*
 * Finds the provisioning agent registered as current in the OSGi service registry, using the
 * context of the bundle that loaded this class, and fetches the agent's services by type name.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * The running p2: the current provisioning agent from the OSGi service registry, and its services.
 */
public class P2Provider {

	public static IProvisioningAgent getAgent() {
		Bundle bundle = FrameworkUtil.getBundle(P2Provider.class);
		// Outside an OSGi framework the bundle is null, and a bundle that is not started has no
		// context; either case gives a null agent.
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		try {
			Collection<ServiceReference<IProvisioningAgent>> references = context.getServiceReferences(IProvisioningAgent.class,
					"(" + IProvisioningAgent.SERVICE_CURRENT + "=true)"); //$NON-NLS-1$ //$NON-NLS-2$
			// If several agents are registered as current, the first reference returned is used;
			// with none, the loop is skipped and null follows.
			for (ServiceReference<IProvisioningAgent> reference : references) {
				return context.getService(reference);
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	public static Object service(Class<?> serviceType) {
		// Throws NullPointerException when getAgent finds no agent.
		return getAgent().getService(serviceType.getName());
	}
}
