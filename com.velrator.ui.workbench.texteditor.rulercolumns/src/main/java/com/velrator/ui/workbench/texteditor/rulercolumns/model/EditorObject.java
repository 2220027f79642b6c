/*
 * Holds per-editor state for one debug container: a map from source line number to an address
 * string, and a per-line flag that lets only the first caller start work for a line.
 * testAndSetJobInProgress sets the flag and clearSetJobInProgress drops it; clearAddresses resets
 * both maps.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;

public class EditorObject {
	private String editorName;
	private IMIContainerDMContext containerContext;
	private Map<Integer, String> addresses;
	/**
	 * A plain HashMap that is only touched while synchronized on itself, whereas the address map
	 * is concurrent.
	 */
	private Map<Integer, Boolean> jobInProgress; 

	public EditorObject(String editorName, IMIContainerDMContext ctx) {
		this.editorName = editorName;
		this.containerContext = ctx;
		this.addresses = new ConcurrentHashMap<Integer, String>();
		jobInProgress = new HashMap<Integer, Boolean>();
	}
	
	public void addAddress(int lineNo, String address) {
		addresses.put(lineNo, address);
	}
	
	public String getAddress(int lineNo) {
		return addresses.get(lineNo);
	}
	
	public String getEditorName() {
		return editorName;
	}

	public void clearAddresses() {
		addresses.clear();
		synchronized (jobInProgress) {
			jobInProgress.clear();
		}
	}

	public void clearSetJobInProgress(int lineNo) {
		synchronized (jobInProgress) {
			jobInProgress.remove(lineNo);
		}
	}
	
	public boolean testAndSetJobInProgress(int lineNo) {
		synchronized (jobInProgress) {		
			Boolean b = jobInProgress.get(lineNo);
			 
			if (b == null) {
				jobInProgress.put(lineNo, true);
				b = new Boolean(false);
			}
			
			return b;
		}
	}
}
