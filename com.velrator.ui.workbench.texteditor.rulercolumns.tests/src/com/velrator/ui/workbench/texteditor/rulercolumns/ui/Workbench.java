package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.ITextEditor;

import static org.junit.Assert.assertTrue;

/** Test helpers: a workspace project, the default text editor and its contributed ruler columns. */
class Workbench {

	static IFile createFile(String project, String name, String contents) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		if (!p.exists())
			p.create(null);
		p.open(null);
		IFile file = p.getFile(name);
		ByteArrayInputStream source = new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(source, true, false, null);
		else
			file.create(source, true, null);
		return file;
	}

	static ITextEditor openTextEditor(IFile file) throws CoreException {
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		page.closeAllEditors(false);
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor"); //$NON-NLS-1$
		waitFor(() -> false, 300);
		return editor;
	}

	/** The contributed column of the given type in the editor's vertical ruler. */
	static <T> T column(ITextEditor editor, Class<T> type) {
		CompositeRuler ruler = (CompositeRuler) ((AbstractTextEditor) editor).getAdapter(org.eclipse.jface.text.source.IVerticalRulerInfo.class);
		for (Iterator<IVerticalRulerColumn> columns = ruler.getDecoratorIterator(); columns.hasNext();) {
			Object column = columns.next();
			if (type.isInstance(column))
				return type.cast(column);
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the ruler"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the event loop until the condition holds or the time is up, and answers the condition. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch())
				display.timerExec(20, () -> { });
			display.readAndDispatch();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return condition.getAsBoolean();
	}

	static void assertEventually(String message, BooleanSupplier condition) {
		assertTrue(message, waitFor(condition, 20000));
	}
}
