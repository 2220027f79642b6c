package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.texteditor.IAnnotationImageProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.ui.texteditor.rulers.AbstractContributedRulerColumn;
import org.junit.Test;

import com.velrator.cdt.debug.adm.monitorpoint.MonitorPoint;

/** The eventpoints column and its icons. */
public class EventpointsTest {
	/**
	 * Enable attribute shared by the eventpoint, timer start and timer stop markers; monitor
	 * points use MonitorPoint.ENABLED instead.
	 */
	private static final String ENABLE = "com.velrator.cdt.debug.eventpoints.eventpointEnable";

	/**
	 * The line is the marker's 1-based line number; attribute and value set the one extra
	 * attribute each marker needs.
	 */
	private static void mark(IFile file, String type, int line, String attribute, Object value) throws Exception {
		IMarker marker = file.createMarker(type);
		marker.setAttribute(IMarker.LINE_NUMBER, line);
		marker.setAttribute(attribute, value);
	}

	@Test
	public void drawsOnlyEventpointTimerAndMonitorPointIcons() throws Exception {
		IFile file = Workbench.createFile("eventpoints", "main.c", "a\nb\nc\nd\ne\nf\ng\n");
		mark(file, "com.velrator.cdt.debug.eventpoints.eventpointMarker", 1, ENABLE, true);
		// Timer start is disabled here, yet a colour other than the background is expected on its
		// line, so a disabled marker still draws an icon.
		mark(file, "com.velrator.cdt.debug.eventpoints.timerStartMarker", 2, ENABLE, false);
		mark(file, "com.velrator.cdt.debug.eventpoints.timerStopMarker", 3, ENABLE, true);
		mark(file, MonitorPoint.MARKER_TYPE, 4, MonitorPoint.ENABLED, true);
		mark(file, IMarker.BOOKMARK, 5, IMarker.MESSAGE, "bookmark");
		mark(file, IMarker.TASK, 6, IMarker.MESSAGE, "task");
		ITextEditor editor = Workbench.openTextEditor(file);
		Control control = Workbench.<AbstractContributedRulerColumn>column(editor, EventpointsAnnotationRulerColumn.class, false).getControl();
		StyledText text = ((CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class)).getTextViewer().getTextWidget();
		// Text line index 6 is "g", which has no marker, so its pixel gives the column's
		// background.
		RGB background = Workbench.pixel(control, 8, text.getLinePixel(6) + text.getLineHeight() / 2);
		RGB[] icons = { new RGB(0, 160, 0), new RGB(128, 128, 192), new RGB(208, 0, 0), new RGB(240, 144, 0), background, background };
		for (int line = 0; line < icons.length; line++)
			assertEquals("line " + (line + 1), icons[line], Workbench.pixel(control, 8, text.getLinePixel(line) + text.getLineHeight() / 2));
	}

	@Test
	public void iconsAreDisabledUnlessEnabledAndMissingWithoutAMarker() throws Exception {
		IFile file = Workbench.createFile("eventpoints", "providers.c", "a\n");
		// Each provider is paired by index with the attribute it reads in the array below.
		IAnnotationImageProvider[] providers = { new EventpointsAnnotationImageProvider(),
				new TimerStartEventpointAnnotationImageProvider(), new TimerStopEventpointAnnotationProvider(),
				new MonitorPointAnnotationImageProvider() };
		String[] attributes = { ENABLE, ENABLE, ENABLE, MonitorPoint.ENABLED };
		for (int i = 0; i < providers.length; i++) {
			MarkerAnnotation[] annotations = new MarkerAnnotation[4];
			for (int a = 0; a < annotations.length; a++)
				annotations[a] = new MarkerAnnotation(file.createMarker(IMarker.TEXT));
			annotations[0].getMarker().setAttribute(attributes[i], true);
			annotations[1].getMarker().setAttribute(attributes[i], false);
			// The fourth annotation now points at a marker that no longer exists.
			annotations[3].getMarker().delete();
			Image enabled = providers[i].getManagedImage(annotations[0]);
			Image disabled = providers[i].getManagedImage(annotations[1]);
			String provider = providers[i].getClass().getSimpleName();
			assertNotNull(provider, enabled);
			assertNotSame(provider, enabled, disabled);
			// A missing attribute is expected to give the very same image as false, so the
			// provider hands back one shared image for both cases.
			assertSame(provider + ", attribute missing", disabled, providers[i].getManagedImage(annotations[2]));
			assertNull(provider + ", deleted marker", providers[i].getManagedImage(annotations[3]));
			// An annotation that is not a MarkerAnnotation carries no marker and gets no image.
			assertNull(provider + ", no marker", providers[i].getManagedImage(new Annotation(false)));
		}
	}
}
