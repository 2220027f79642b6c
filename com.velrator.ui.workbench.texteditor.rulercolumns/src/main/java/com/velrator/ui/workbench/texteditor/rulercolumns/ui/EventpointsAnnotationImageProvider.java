/*
 * Supplies ruler images for eventpoint marker annotations, choosing the enabled or disabled icon
 * from the marker's enable attribute. Both images are created once in the constructor from another
 * plug-in's icons and handed out as managed images; no descriptors or descriptor ids are offered.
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

public class EventpointsAnnotationImageProvider implements IAnnotationImageProvider {
	
	public static final String ICONS_PLUGIN_ID = "com.velrator.cdt.debug.eventpoints";
	
	private final Image enabledImage;
	private final Image disabledImage;
	
	public EventpointsAnnotationImageProvider() {
		// Created here rather than per request, so every call returns one of these same two Image
		// objects.
		enabledImage=Activator.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/evpt_obj.gif").createImage(); //$NON-NLS-1$
		disabledImage=Activator.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/evptd_obj.gif").createImage(); //$NON-NLS-1$
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(String imageDescritporId) {
		return null;
	}
	
	@Override
	public Image getManagedImage(Annotation annotation) {		
		if (annotation instanceof MarkerAnnotation) {	
			IMarker marker = ((MarkerAnnotation) annotation).getMarker();
			// A non-marker annotation, a null marker or a marker that no longer exists gets null,
			// meaning no image.
			if ((marker != null) && marker.exists()) {
				try {
					Boolean enabled = (Boolean) marker.getAttribute("com.velrator.cdt.debug.eventpoints.eventpointEnable"); //$NON-NLS-1$
					// A missing attribute or false falls through to the disabled image.
					if (enabled != null && enabled) {
						return enabledImage;
					}
					return disabledImage;
				} catch (CoreException e) {
					// After the trace is printed, control falls to the final return, so a failed
					// read also yields null.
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
}
