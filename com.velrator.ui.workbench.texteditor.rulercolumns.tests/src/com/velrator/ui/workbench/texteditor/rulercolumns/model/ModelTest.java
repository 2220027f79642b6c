/*
 * Checks the address column's per-editor and per-session caches without a debugger, using fake
 * containers that carry only a session id and no parents. One test drives a single editor object's
 * in-flight flags and address map, one the editor manager keyed by file name and container, and
 * one the shared manager from SourceLineAddressManager.getInstance that maps containers to models.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.junit.Test;

/** The caches the address column rests on. */
public class ModelTest {

	/**
	 * Each call makes a new context object, so two calls with the same id give distinct objects;
	 * the tests reuse one object wherever they need the same key.
	 */
	private static IMIContainerDMContext container(String sessionId) {
		return new IMIContainerDMContext() {
			@Override
			public String getSessionId() {
				return sessionId;
			}

			@Override
			public IDMContext[] getParents() {
				return new IDMContext[0];
			}
		};
	}

	@Test
	public void oneLookupPerLineIsInFlight() {
		EditorObject editor = new EditorObject("app/main.c", container("1"));
		assertFalse(editor.testAndSetJobInProgress(3));
		assertTrue(editor.testAndSetJobInProgress(3));
		assertFalse(editor.testAndSetJobInProgress(4));
		editor.clearSetJobInProgress(3);
		assertFalse(editor.testAndSetJobInProgress(3));
		editor.addAddress(3, "0x10");
		editor.clearAddresses();
		assertNull(editor.getAddress(3));
		assertFalse(editor.testAndSetJobInProgress(4));
	}

	@Test
	public void editorsAreCachedPerContextAndClearedByName() {
		EditorObjectManager editors = new EditorObjectManager();
		IMIContainerDMContext first = container("1");
		EditorObject main = editors.getEditor("app/main.c", first);
		// The same file name under a container of another session gives a separate editor object.
		EditorObject mainInSecond = editors.getEditor("app/main.c", container("2"));
		EditorObject other = editors.getEditor("app/other.c", first);
		assertSame(main, editors.getEditor("app/main.c", first));
		assertNotSame(main, mainInSecond);
		for (EditorObject editor : new EditorObject[] { main, mainInSecond, other })
			editor.addAddress(1, "0x10");
		// Clearing by name empties every editor of that file in every container and leaves other
		// files alone.
		editors.clearEditorAddresses("app/main.c");
		assertNull(main.getAddress(1));
		assertNull(mainInSecond.getAddress(1));
		assertEquals("0x10", other.getAddress(1));
	}

	@Test
	public void modelsOfAnEndedSessionAreRemovedWhateverTheCase() {
		SourceLineAddressManager manager = SourceLineAddressManager.getInstance();
		IMIContainerDMContext ended = container("Session-A");
		IMIContainerDMContext running = container("session-b");
		SourceLineAddressModel endedModel = manager.getSourceLineAddressModel(ended);
		SourceLineAddressModel runningModel = manager.getSourceLineAddressModel(running);
		assertSame(endedModel, manager.getSourceLineAddressModel(ended));
		// The id differs from "Session-A" only in case, yet its model goes, so session ids are
		// expected to match ignoring case; the next lookup then makes a new model.
		manager.removeSourceLineAddressModel("SESSION-a");
		assertNotSame(endedModel, manager.getSourceLineAddressModel(ended));
		// The model of another session survives the removal.
		assertSame(runningModel, manager.getSourceLineAddressModel(running));
	}
}
