package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

public class RulerColumnsTest {

	@Test
	public void bothColumnsAreInTheTextEditor() throws Exception {
		ITextEditor editor = Workbench.openTextEditor(Workbench.createFile("columns", "main.c", "int main(void)\n{\n}\n")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (Class<?> type : new Class<?>[] { SourceLineAddressRulerColumn.class, EventpointsAnnotationRulerColumn.class }) {
			org.eclipse.swt.widgets.Control control = ((org.eclipse.ui.texteditor.rulers.AbstractContributedRulerColumn) Workbench.column(editor, type)).getControl();
			assertNotNull(type.getSimpleName(), control);
			assertFalse(type.getSimpleName(), control.isDisposed());
		}
	}
}
