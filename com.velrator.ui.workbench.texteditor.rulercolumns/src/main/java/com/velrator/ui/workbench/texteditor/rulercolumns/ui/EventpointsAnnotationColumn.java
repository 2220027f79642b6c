/*
 * Annotation ruler column that paints only the four annotation types registered in its
 * constructor, three eventpoint kinds and monitor points, ignoring other annotations in the model.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import org.eclipse.jface.text.source.AnnotationRulerColumn;
import org.eclipse.jface.text.source.IAnnotationAccess;

public class EventpointsAnnotationColumn extends AnnotationRulerColumn {
	
	public EventpointsAnnotationColumn(int width, IAnnotationAccess annotationAccess) {
		super(width, annotationAccess);
		
		addAnnotationType("com.velrator.cdt.debug.eventpoints.eventpoint");
		addAnnotationType("com.velrator.cdt.debug.eventpoints.timerStart");
		addAnnotationType("com.velrator.cdt.debug.eventpoints.timerStop");
		addAnnotationType("com.velrator.cdt.debug.adm.Annotations.MonitorPoint");
	}
	
}
