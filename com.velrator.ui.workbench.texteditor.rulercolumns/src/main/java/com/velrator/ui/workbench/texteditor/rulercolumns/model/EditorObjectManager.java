/*
 * Caches EditorObject instances keyed by editor name joined with the container context's string
 * form, creating each on first request. It can drop every entry or reset the addresses of all
 * entries sharing an editor name.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;

public class EditorObjectManager {

	private static final long serialVersionUID = 1L;
	
	private Map<String, EditorObject> editors;
	
	public EditorObjectManager() {
		editors = new HashMap<String, EditorObject>();
	}
	
	public EditorObject getEditor(String editorName, IMIContainerDMContext ctx) {
		String context = ctx.toString();
		// Plain concatenation: name "a.c" with a context printing as "X" gives key "a.cX".
		String key = editorName + context;
		EditorObject editorObject = editors.get(key);
		
		if (editorObject == null) {
			editorObject = new EditorObject(editorName, ctx);
			editors.put(key, editorObject);
		}
		
		return editorObject;
	}
	
	public void clearEditors() {
		editors.clear();
	}

	public void clearEditorAddresses(String editorName) {
		Set<Entry<String, EditorObject>>set = editors.entrySet();
		
		for (Entry<String, EditorObject> entry : set) {
			EditorObject value = entry.getValue();
			// Matches by name alone, so one editor's addresses are cleared for every container it
			// was opened with.
			if (value.getEditorName().equals(editorName)) {
				value.clearAddresses();
			}
		}
	}
}
