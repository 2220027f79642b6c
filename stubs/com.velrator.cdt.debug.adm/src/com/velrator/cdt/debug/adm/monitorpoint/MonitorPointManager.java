// Stand-in for the IDE's monitor point manager: holds one monitor point for each monitor point marker.
package com.velrator.cdt.debug.adm.monitorpoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

public class MonitorPointManager {
	private static final MonitorPointManager DEFAULT = new MonitorPointManager();

	private final Map<IMarker, MonitorPoint> monitorPoints = new ConcurrentHashMap<>();

	public static MonitorPointManager getDefault() {
		return DEFAULT;
	}

	/** Fails for a marker that no longer exists, and forgets its monitor point. */
	public MonitorPoint getMonitorPointFromMarker(IMarker marker) throws CoreException {
		if (!marker.exists()) {
			monitorPoints.remove(marker);
			throw new CoreException(Status.error("Monitor point marker " + marker.getId() + " no longer exists")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return monitorPoints.computeIfAbsent(marker, MonitorPoint::new);
	}
}
