/*
 * Supplies ruler images for monitor point marker annotations. For each marker annotation it asks
 * MonitorPointManager for the monitor point behind the marker and returns one of two images made
 * in the constructor, depending on whether that point is enabled. Any other annotation, or a
 * CoreException during the lookup, yields null; descriptors and descriptor ids are not provided.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import com.velrator.cdt.core.RCCorePlugin;
import com.velrator.cdt.debug.adm.monitorpoint.MonitorPoint;
import com.velrator.cdt.debug.adm.monitorpoint.MonitorPointManager;
import com.velrator.ui.workbench.texteditor.rulercolumns.Activator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.MarkerAnnotation;

public class MonitorPointAnnotationImageProvider implements IAnnotationImageProvider {

    public static final String ICONS_PLUGIN_ID = "com.velrator.cdt.debug.consumptioncurrent"; //$NON-NLS-1$
    
    /**
     * Same type id that EventpointsAnnotationColumn registers, so these annotations are painted in
     * that column.
     */
    public static final String ANNOTATIONS_MonitorPoint = "com.velrator.cdt.debug.adm.Annotations.MonitorPoint";
    
    /**
     * Protected so subclasses can reuse the two images, which are built once per instance.
     */
    protected final Image enabledImage;
    
    protected final Image disabledImage;
    
    
    public MonitorPointAnnotationImageProvider() {
        enabledImage = Activator.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/MonitorPoint.png").createImage(); //$NON-NLS-1$
        
        disabledImage = Activator.imageDescriptorFromPlugin(ICONS_PLUGIN_ID, "/icons/MonitorPoint-disabled.png").createImage(); //$NON-NLS-1$
    }
    
    
    @Override
    public Image getManagedImage(Annotation annotation) {
        if (annotation instanceof MarkerAnnotation) {
            MarkerAnnotation markerAnnotation = (MarkerAnnotation)annotation;
            
            IMarker marker = markerAnnotation.getMarker();
            
            try {
                // Enabled state comes from the monitor point object found through the manager, not
                // from marker attributes.
                MonitorPoint mp = MonitorPointManager.getDefault().getMonitorPointFromMarker(marker);
            
                return mp.isEnabled() ? enabledImage : disabledImage;
                
            } catch (CoreException e) {
                // The failure is logged through the core plug-in and the method then returns null.
                RCCorePlugin.logException(e);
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
