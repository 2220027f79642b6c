/*
 * Opens a small C file in the default text editor and checks that both contributed columns are in
 * its ruler with a live control.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertFalse;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.rulers.AbstractContributedRulerColumn;
import org.junit.Test;

public class RulerColumnsTest {

	@Test
	public void bothColumnsAreInTheTextEditor() throws Exception {
		ITextEditor editor = Workbench.openTextEditor(Workbench.createFile("columns", "main.c", "int main(void)\n{\n}\n"));
		for (Class<?> type : new Class<?>[] { SourceLineAddressRulerColumn.class, EventpointsAnnotationRulerColumn.class }) {
			// With delegate false the object found is the contributed column itself, whose control
			// is checked.
			Control control = Workbench.<AbstractContributedRulerColumn>column(editor, type, false).getControl();
			assertFalse(type.getSimpleName(), control == null || control.isDisposed());
		}
	}
}
