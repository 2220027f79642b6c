/*
 * Helpers shared by the UI tests, which run on the UI thread. They write workspace files, open a
 * file as the only editor in the default text editor, and reach into its ruler for a contributed
 * column or its delegate. They also read the colour a control paints at a point and pump the event
 * loop while polling a condition.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerColumn;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/** Test helpers: workspace files, the default text editor, its contributed ruler columns. */
class Workbench {

	/**
	 * Creates and opens the project when needed. An existing file is overwritten in place with
	 * force and no local history, so tests can rewrite a source under the same name.
	 */
	static IFile createFile(String project, String name, String contents) throws Exception {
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

	static ITextEditor openTextEditor(IFile file) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		// Closes every editor without saving first, so each test works with a single editor.
		page.closeAllEditors(false);
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor");
		// The condition is never true, so this only runs the event loop for half a second, letting
		// the editor lay out and paint its columns.
		waitFor(() -> false, 500);
		return editor;
	}

	/** The contributed column of the given type, or with delegate true the column it passes calls on to. */
	static <T> T column(ITextEditor editor, Class<?> type, boolean delegate) throws Exception {
		CompositeRuler ruler = (CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class);
		// getDecoratorIterator walks the ruler's columns, and the first one of the given type is
		// taken.
		for (Iterator<IVerticalRulerColumn> columns = ruler.getDecoratorIterator(); columns.hasNext();) {
			Object column = columns.next();
			if (type.isInstance(column)) {
				if (delegate) {
					// getDeclaredField looks only in the given type and not in its superclasses,
					// so the field named delegate must be declared there, or NoSuchFieldException
					// is thrown.
					Field field = type.getDeclaredField("delegate");
					field.setAccessible(true);
					column = field.get(column);
				}
				// The cast is unchecked: the caller's T must match the column or delegate found,
				// or the cast fails where the result is used.
				return (T) column;
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " in the ruler");
	}

	/** The colour the control paints at a point. */
	static RGB pixel(Control control, int x, int y) {
		// Prints the control into an offscreen image of the control's own size; x and y must lie
		// inside it.
		Image image = new Image(control.getDisplay(), control.getSize().x, control.getSize().y);
		GC gc = new GC(image);
		control.print(gc);
		gc.dispose();
		ImageData data = image.getImageData();
		// The palette turns the raw pixel value into RGB, whether the image data is direct or
		// indexed.
		RGB rgb = data.palette.getRGB(data.getPixel(x, y));
		image.dispose();
		return rgb;
	}

	/** Runs the event loop until the condition holds or the time is up, and answers the condition. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		// Works only on the UI thread: on any other thread getCurrent answers null.
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + millis;
		// The condition is checked before each round of dispatching, so a condition that already
		// holds returns without pumping.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			while (display.readAndDispatch()) {
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the loop still runs until the condition holds or
				// the time runs out.
				Thread.currentThread().interrupt();
			}
		}
		// Evaluated once more, so a condition that becomes true at the deadline still counts.
		return condition.getAsBoolean();
	}

	/**
	 * Waits at most 20 seconds.
	 */
	static void assertEventually(String message, BooleanSupplier condition) {
		assertTrue(message, waitFor(condition, 20000));
	}
}
