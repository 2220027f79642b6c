package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

/** Breakpoint lines in the theme's highlight colours. */
public class BreakpointHighlightTest {
	/**
	 * Preference key under the node read below; writing "false" there turns the highlight off.
	 */
	private static final String ENABLE_KEY = "com.velrator.cdt.debug.ui.breakpoint.breakpointHighlighEnableKey";
	/**
	 * Theme colour id of the highlight background; the matching foreground id is the same string
	 * with Background replaced by Foreground.
	 */
	private static final String BACKGROUND_ID = "com.velrator.ui.workbench.texteditor.rulercolumns.SourceLineAddress.ThemeCategory.highlightBackgroundColor";

	@Test
	public void breakpointLinesFollowTheHighlightColourAndPreference() throws Exception {
		IFile file = Workbench.createFile("highlight", "main.c", "int a;\nint b;\nint c;\nint d;\n");
		// Loaded first: when the breakpoint manager loads, it deletes breakpoint markers of no breakpoint.
		DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
		file.createMarker(IBreakpoint.LINE_BREAKPOINT_MARKER).setAttribute(IMarker.LINE_NUMBER, 2);
		file.createMarker(IMarker.TASK).setAttribute(IMarker.LINE_NUMBER, 4);
		ITextEditor editor = Workbench.openTextEditor(file);
		SourceLineAddressColumn column = Workbench.column(editor, SourceLineAddressRulerColumn.class, true);
		StyledText text = ((CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class)).getTextViewer().getTextWidget();
		// Two pixels inside the right edge, at the vertical middle of each sampled line.
		int x = column.getControl().getSize().x - 2;
		int[] y = { text.getLinePixel(0) + text.getLineHeight() / 2, text.getLinePixel(1) + text.getLineHeight() / 2,
				text.getLinePixel(3) + text.getLineHeight() / 2 };
		// Text line index 0 has no marker, so its colour is the column's plain background.
		RGB plain = Workbench.pixel(column.getControl(), x, y[0]);
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("com.velrator.cdt.debug.ui.breakpoint");
		ColorRegistry colors = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme().getColorRegistry();
		try {
			assertTrue("the theme defines the colours", colors.hasValueFor(BACKGROUND_ID)
					&& colors.hasValueFor(BACKGROUND_ID.replace("Background", "Foreground")));
			assertEquals("breakpoint line", new RGB(51, 119, 193), Workbench.pixel(column.getControl(), x, y[1]));
			assertEquals("task line", plain, Workbench.pixel(column.getControl(), x, y[2]));
			// Without this check the breakpoint assertion could pass with no highlight at all, if
			// the plain background already had this colour.
			assertNotEquals(plain, new RGB(51, 119, 193));

			// The column is expected to repaint on its own after the registry changes, so the
			// check polls rather than reading once.
			colors.put(BACKGROUND_ID, new RGB(200, 0, 0));
			Workbench.assertEventually("the new highlight colour",
					() -> new RGB(200, 0, 0).equals(Workbench.pixel(column.getControl(), x, y[1])));

			preferences.put(ENABLE_KEY, "false");
			Workbench.assertEventually("no highlight when it is off",
					() -> plain.equals(Workbench.pixel(column.getControl(), x, y[1])));
		} finally {
			// Restores the starting values; restoring the background assumes the theme default is
			// the colour asserted above.
			preferences.put(ENABLE_KEY, "true");
			colors.put(BACKGROUND_ID, new RGB(51, 119, 193));
		}
	}
}
