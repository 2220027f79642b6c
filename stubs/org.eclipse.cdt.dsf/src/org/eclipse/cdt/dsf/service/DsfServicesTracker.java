// Stand-in for CDT DSF's DsfServicesTracker: finds a session's services in the OSGi service
// registry, where they are registered with the session's id under SESSION_ID_PROPERTY.
package org.eclipse.cdt.dsf.service;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class DsfServicesTracker {
	public static final String SESSION_ID_PROPERTY = "org.eclipse.cdt.dsf.sessionId"; //$NON-NLS-1$

	private final BundleContext bundleContext;
	private final String sessionId;
	private final List<ServiceReference<?>> usedReferences = new ArrayList<>();

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		this.bundleContext = bundleContext;
		this.sessionId = sessionId;
	}

	/**
	 * DSF's tracker caches each service it finds; this stub queries the registry on every call and
	 * records one reference per call that finds a service, and dispose releases each of them.
	 */
	public synchronized <V> V getService(Class<V> serviceClass) {
		try {
			for (ServiceReference<V> reference : bundleContext.getServiceReferences(serviceClass,
					"(" + SESSION_ID_PROPERTY + "=" + sessionId + ")")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				V service = bundleContext.getService(reference);
				if (service != null) {
					usedReferences.add(reference);
					return service;
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e);
		}
		return null;
	}

	public synchronized void dispose() {
		usedReferences.forEach(bundleContext::ungetService);
		usedReferences.clear();
	}
}
