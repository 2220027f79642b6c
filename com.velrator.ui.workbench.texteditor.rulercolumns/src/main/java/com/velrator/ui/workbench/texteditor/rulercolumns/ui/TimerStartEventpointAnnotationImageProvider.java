/*
 * Chooses the ruler icon for a start-timer eventpoint annotation: an annotation backed by an
 * existing marker gets one of two images, picked by the marker's enable attribute, and any other
 * annotation gets null. Both images are loaded from the eventpoints plug-in when the provider is
 * built, and each call returns those same instances.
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

public class TimerStartEventpointAnnotationImageProvider implements IAnnotationImageProvider {
	public static final String ICONS_PLUGIN_ID = "com.velrator.cdt.debug.eventpoints";
	
	private final Image enabledStartTimerImage = Activator
			.imageDescriptorFromPlugin(
					ICONS_PLUGIN_ID,
					"/icons/start_timer16x16.gif")
			.createImage();

	private final Image disabledStartTimerImage = Activator.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/start_timer_Disabled16x16.gif")
			.createImage();

	@Override
	public Image getManagedImage(Annotation annotation) {
		if (annotation instanceof MarkerAnnotation) {
			MarkerAnnotation ma = (MarkerAnnotation) annotation;
			IMarker marker = ma.getMarker();
			if (marker != null && marker.exists()) {
				try {
					// A missing attribute comes back as null and counts as disabled, so only a
					// stored Boolean true selects the enabled icon; a stored value of another type
					// would fail this cast.
					Boolean enabled = (Boolean) marker
							.getAttribute("com.velrator.cdt.debug.eventpoints.eventpointEnable");
					if (enabled != null && enabled.booleanValue()) {
						return enabledStartTimerImage;
					}
					return disabledStartTimerImage;
				} catch (CoreException e) {
					// After the trace is printed, control falls through to return null, so that
					// annotation shows no icon.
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
