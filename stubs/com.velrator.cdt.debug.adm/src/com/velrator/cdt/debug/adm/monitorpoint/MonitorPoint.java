// Stand-in for the IDE's monitor point: a marker of MARKER_TYPE on a source line, enabled when its
// ENABLED attribute is true. The IDE's monitor point UI, which makes these markers, is not rebuilt.
package com.velrator.cdt.debug.adm.monitorpoint;

import org.eclipse.core.resources.IMarker;

public class MonitorPoint {
	public static final String MARKER_TYPE = "com.velrator.cdt.debug.adm.monitorPointMarker"; //$NON-NLS-1$
	public static final String ENABLED = "com.velrator.cdt.debug.adm.monitorPointEnabled"; //$NON-NLS-1$

	private final IMarker marker;

	MonitorPoint(IMarker marker) {
		this.marker = marker;
	}

	public boolean isEnabled() {
		return marker.getAttribute(ENABLED, false);
	}
}
