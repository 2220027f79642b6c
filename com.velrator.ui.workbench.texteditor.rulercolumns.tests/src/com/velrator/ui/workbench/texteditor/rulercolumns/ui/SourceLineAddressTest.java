/*
 * Drives the address column against real debug sessions. Each test compiles SOURCE with gcc into
 * the "debugged" project, debugs it through ProgramLaunch and polls the column's display strings
 * until addresses appear. Setup opens main.c in a fresh editor and fetches the column's delegate;
 * teardown terminates and removes every launch. The tests cover the blank state, formatting and
 * width, tooltips for addresses too long to show, reloading into a running session, clearing on
 * termination, and the release of a closed editor's column.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;

import com.velrator.cdt.dsf.gdb.launch.ProgramLaunch;
import com.velrator.cdt.dsf.gdb.launch.ProgramSession;
import com.velrator.cdt.dsf.gdb.service.IReverseLookup;
import com.velrator.ui.workbench.texteditor.rulercolumns.Activator;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.EditorObject;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.SourceLineAddressManager;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.SourceLineAddressModel;

/** The address column: a program built with gcc -g, debugged with the stand-in debugger. */
public class SourceLineAddressTest {
	/**
	 * Fifteen lines: index 1 is blank, index 4 is the return in square and index 9 is main's first
	 * statement, the lines the tests read.
	 */
	private static final String SOURCE = "#include <stdio.h>\n\nstatic int square(int x)\n{\n\treturn x * x;\n}\n\n"
			+ "int main(void)\n{\n\tint total = 0;\n\tfor (int i = 0; i < 3; i++)\n\t\ttotal += square(i);\n"
			+ "\tprintf(\"%d\\n\", total);\n\treturn 0;\n}\n";

	private IFile source;
	private ITextEditor editor;
	private SourceLineAddressColumn column;

	@Before
	public void openSource() throws Exception {
		// Keeps a launch from switching perspective, so the test's editor stays on the active
		// page.
		DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_to_perspective", "never");
		source = Workbench.createFile("debugged", "main.c", SOURCE);
		editor = Workbench.openTextEditor(source);
		// With delegate true the tests get the object behind the contributed column and call
		// createDisplayString and computeNumberOfDigits on it directly.
		column = Workbench.column(editor, SourceLineAddressRulerColumn.class, true);
	}

	/**
	 * Ending and removing every launch matters because ProgramLaunch loads into a running session
	 * of the same program instead of starting a new one, and container() reads the first launch.
	 */
	@After
	public void terminate() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch launch : manager.getLaunches()) {
			launch.terminate();
			manager.removeLaunch(launch);
		}
	}

	/**
	 * Builds main.c in the project's folder. The options go after gcc and -g and before -O0, so
	 * "high" is built with the -Wl option ahead of -O0. The refresh makes the new program visible
	 * to the workspace before it is returned.
	 */
	private IFile build(String name, String... options) throws Exception {
		File directory = source.getLocation().toFile().getParentFile();
		ProcessBuilder gcc = new ProcessBuilder("gcc", "-g", "-O0", "-o", name, "main.c").directory(directory).inheritIO();
		gcc.command().addAll(2, List.of(options));
		assertEquals(0, gcc.start().waitFor());
		source.getProject().refreshLocal(IResource.DEPTH_ONE, null);
		return source.getProject().getFile(name);
	}

	/** Debugs the program as a user does, with Debug As on the file. */
	private void debug(IFile program) {
		new ProgramLaunch().launch(new StructuredSelection(program), ILaunchManager.DEBUG_MODE);
	}

	@Test
	public void showsEachLinesStartAddressWhileDebugging() throws Exception {
		// Before any session every line is blank.
		for (int line = 0; line < 15; line++)
			assertEquals("", column.createDisplayString(line));
		// The width while no address is known; it is expected to become 17 once a 64-bit address
		// is shown.
		assertEquals(9, column.computeNumberOfDigits());

		debug(build("prog"));
		Workbench.assertEventually("an address on the return line", () -> !column.createDisplayString(4).isEmpty());
		// A low address is shown as 8 hex digits, zero-filled, without 0x.
		assertTrue(column.createDisplayString(4), column.createDisplayString(4).matches("0000[0-9a-f]{4}"));
		// Text line index 1 is blank in SOURCE, so it gets no address.
		assertEquals("", column.createDisplayString(1));
		Workbench.assertEventually("as wide as a 64-bit address", () -> column.computeNumberOfDigits() == 17);
		// An OSGi reference answers null from getUsingBundles when no bundle holds the service;
		// the check passes once this plug-in's bundle is no longer among the holders.
		ServiceReference<IReverseLookup> lookup = Activator.getBundleContext().getServiceReference(IReverseLookup.class);
		Workbench.assertEventually("each lookup releases the service", () -> lookup.getUsingBundles() == null
				|| !Arrays.asList(lookup.getUsingBundles()).contains(Activator.getBundleContext().getBundle()));

		// The editor key is the project name and the file name joined by a slash, within the first
		// launch's container.
		EditorObject cache = SourceLineAddressManager.getInstance().getSourceLineAddressModel(container())
				.getEditor("debugged/main.c", container());
		// Pairs of stored address and expected display. "0x1234" loses its prefix and is
		// zero-filled to "00001234". "0x123456789abc" has 12 digits, too many, so an ellipsis and
		// its last 7 digits "6789abc" are shown. Empty stays empty, and "abcd", with no prefix, is
		// still zero-filled.
		String[][] formats = { { "0x1234", "00001234" }, { "0x123456789abc", "\u20266789abc" }, { "", "" }, { "abcd", "0000abcd" } };
		for (int i = 0; i < formats.length; i++) {
			cache.addAddress(101 + i, formats[i][0]);
			assertEquals(formats[i][0], formats[i][1], column.createDisplayString(100 + i));
		}
	}

	private static IMIContainerDMContext container() {
		ILaunch launch = DebugPlugin.getDefault().getLaunchManager().getLaunches()[0];
		// Finds the container context as an ancestor of the session's thread context.
		return DMContexts.getAncestorOfType(((ProgramSession) launch.getProcesses()[0]).getDMContext(), IMIContainerDMContext.class);
	}

	@Test
	public void cutsLongAddressesAndShowsThemWholeInTheTooltip() throws Exception {
		// Moves the text segment so that the addresses need more hex digits than the column shows.
		debug(build("high", "-Wl,-Ttext-segment=0x123400000"));
		Workbench.assertEventually("an address on the return line", () -> !column.createDisplayString(4).isEmpty());
		String shown = column.createDisplayString(4);
		// For instance, an address 0x123401139 would show as the ellipsis followed by its last 7
		// digits, "3401139".
		assertTrue(shown, shown.matches("\u2026340[0-9a-f]{4}"));

		Control control = column.getControl();
		Event event = new Event();
		event.button = 1;
		// Two pixels below the top of text line index 4, the return line; after the down, up and
		// move events the tooltip is expected to hold that line's full address.
		event.y = ((CompositeRuler) editor.getAdapter(IVerticalRulerInfo.class)).getTextViewer().getTextWidget().getLinePixel(4) + 2;
		control.notifyListeners(SWT.MouseDown, event);
		control.notifyListeners(SWT.MouseUp, event);
		control.notifyListeners(SWT.MouseMove, event);
		// The tooltip restores the cut digits: for a shown "…3401139" it is "0x12" + "3401139",
		// that is 0x123401139.
		assertEquals("0x12" + shown.substring(1), control.getToolTipText());
	}

	@Test
	public void looksAddressesUpAgainAfterADownloadAndDropsThemWithTheSession() throws Exception {
		// Another editor behind this one, whose column has not painted during the session.
		IWorkbenchPage page = editor.getSite().getPage();
		IDE.openEditor(page, Workbench.createFile("debugged", "other.c", "int other;\n"), "org.eclipse.ui.DefaultTextEditor");
		// Brings the test's editor back to the front, so the other editor stays hidden.
		page.activate(editor);
		// Every status logged while debugging is collected, and none is allowed, including any
		// from the hidden editor's column.
		List<IStatus> errors = new ArrayList<>();
		ILogListener log = (status, plugin) -> errors.add(status);
		Platform.addLogListener(log);
		debug(build("prog"));
		Workbench.assertEventually("an address on main's first line", () -> !column.createDisplayString(9).isEmpty());
		String before = column.createDisplayString(9);

		// Lengthening square moves main's code, so text line index 9 gets a different address
		// after the rebuild.
		Workbench.createFile("debugged", "main.c", SOURCE.replace("return x * x;", "return x * x + x * 3;"));
		// The program path is the same while the first session still runs, so ProgramLaunch
		// removes the new launch and downloads into the existing session; the assertion below
		// checks that only one launch remains.
		debug(build("prog"));
		Workbench.assertEventually("the new program's address", () -> !column.createDisplayString(9).equals(before)
				&& !column.createDisplayString(9).isEmpty());
		Platform.removeLogListener(log);
		assertTrue(errors.toString(), errors.isEmpty());
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		assertEquals("loaded into the running session", 1, launches.length);

		IMIContainerDMContext container = container();
		// The model is fetched before terminating, so that the identity check afterwards can show
		// it was dropped along with the session.
		SourceLineAddressModel model = SourceLineAddressManager.getInstance().getSourceLineAddressModel(container);
		launches[0].terminate();
		Workbench.assertEventually("blank once terminated", () -> column.createDisplayString(9).isEmpty());
		assertNotSame(model, SourceLineAddressManager.getInstance().getSourceLineAddressModel(container));
	}

	@Test
	public void aClosedEditorsColumnIsReleased() throws Exception {
		debug(build("prog"));
		Workbench.assertEventually("an address on the return line", () -> !column.createDisplayString(4).isEmpty());
		// Only a weak reference stays; the strong fields are nulled so that nothing in the test
		// keeps the column alive.
		WeakReference<SourceLineAddressColumn> closed = new WeakReference<>(column);
		column = null;
		editor.getSite().getPage().closeAllEditors(false);
		editor = null;
		// Collects garbage repeatedly until the column is gone; this passes only if nothing else
		// still holds the column once its editor is closed.
		Workbench.assertEventually("released once closed", () -> {
			System.gc();
			return closed.get() == null;
		});
	}
}
