/*
 * Picks the ruler icon for a stop-timer eventpoint annotation: when the annotation wraps a marker
 * that still exists, the enable attribute on that marker selects the enabled or the disabled
 * image, and every other annotation yields null. The two images are created once, with the
 * provider, from the eventpoints plug-in's icons and are shared across calls.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import com.velrator.ui.workbench.texteditor.rulercolumns.Activator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class TimerStopEventpointAnnotationProvider implements IAnnotationImageProvider {
	public static final String ICONS_PLUGIN_ID = "com.velrator.cdt.debug.eventpoints";
	
	private final Image enabledStopTimerImage = Activator
			.imageDescriptorFromPlugin(
					ICONS_PLUGIN_ID,
					"/icons/stop_timer16x16.gif")
			.createImage();

	private final Image disabledStopTimerImage = Activator
			.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/stop_timer_Disabled16x16.gif")
			.createImage();

	@Override
	public Image getManagedImage(Annotation annotation) {
		if (annotation instanceof MarkerAnnotation) {
			MarkerAnnotation ma = (MarkerAnnotation) annotation;
			// The marker may be gone from the workspace even while its annotation remains, which
			// the exists check screens out before any attribute is read.
			IMarker marker = ma.getMarker();
			if (marker != null && marker.exists()) {
				try {
					Boolean enabled = (Boolean) marker
							.getAttribute("com.velrator.cdt.debug.eventpoints.eventpointEnable");
					// Null, false and missing values all lead to the disabled icon.
					if (enabled != null && enabled.booleanValue()) {
						return enabledStopTimerImage;
					}
					return disabledStopTimerImage;
				} catch (CoreException e) {
					// A failed attribute read ends in the final return of null.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	@Override
	public String getImageDescriptorId(Annotation annotation) {
		return null;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String imageDescritporId) {
		return null;
	}
}
