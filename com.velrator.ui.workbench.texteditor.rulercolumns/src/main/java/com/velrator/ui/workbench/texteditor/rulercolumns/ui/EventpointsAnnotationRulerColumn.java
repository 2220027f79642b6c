/*
 * Contributed ruler column that forwards each overridden call to one EventpointsAnnotationColumn,
 * 16 pixels wide, with the default marker annotation access, letting the editor's rulers extension
 * host that column.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.DefaultMarkerAnnotationAccess;
import org.eclipse.ui.texteditor.rulers.AbstractContributedRulerColumn;

public class EventpointsAnnotationRulerColumn extends AbstractContributedRulerColumn {
	
	/**
	 * Each instance owns its own delegate, created together with the column.
	 */
	private EventpointsAnnotationColumn delegate = new EventpointsAnnotationColumn(16, 
			new DefaultMarkerAnnotationAccess());
	
	@Override
	public void setModel(IAnnotationModel model) {
		delegate.setModel(model);
	}

	@Override
	public void redraw() {
		delegate.redraw();
	}

	@Override
	public Control createControl(CompositeRuler parentRuler, Composite parentControl) {
		// The delegate builds and keeps the control, which is why getControl simply asks the
		// delegate.
		return delegate.createControl(parentRuler, parentControl);
	}

	@Override
	public Control getControl() {
		return delegate.getControl();
	}

	@Override
	public int getWidth() {
		return delegate.getWidth();
	}

	@Override
	public void setFont(Font font) {
		delegate.setFont(font);
	}
	
}
