/*
 * Per-container model that owns an EditorObjectManager for the editors showing that container and
 * records how many characters the target's widest address takes. The width is fetched once at
 * construction: a runnable on the DSF session executor looks up IDebugDataService and asks it for
 * a maximum-size address string, and the completion callback stores that string's length. Until
 * the callback runs, or if the session or service is absent, getMaxAddressLengthForTarget returns
 * 0. The editor methods pass straight through to the manager.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.model;

import com.velrator.cdt.dsf.gdb.service.IDebugDataService;
import com.velrator.ui.workbench.texteditor.rulercolumns.Activator;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;

public class SourceLineAddressModel {
	private EditorObjectManager editors;
	/**
	 * Written by the request callback on the session executor and read by callers of the getter.
	 */
	private int maxAddressLengthForTarget;

	public SourceLineAddressModel(IDMContext ctx) {
	    editors = new EditorObjectManager();
	    requestMaxAddressSizeForTarget(ctx);
	}
	
    private void requestMaxAddressSizeForTarget(IDMContext ctx) {
        String sessionId = ctx.getSessionId();
        DsfSession session = DsfSession.getSession(sessionId);
        // No session for the id means no request, and the width stays 0.
        if (session != null) {
            final DataRequestMonitor<String> drm = new DataRequestMonitor<String>(session.getExecutor(), null) {
                @Override
                protected void handleCompleted() {
                	String maxAddressSizeForTarget = getData();
                    if (maxAddressSizeForTarget != null) {
                        // Only the length is kept, e.g. a ten-character result stores 10; a null
                        // result leaves the old value.
                        maxAddressLengthForTarget = maxAddressSizeForTarget.length();
                    }
                }
            };
            
            session.getExecutor().execute(new DsfRunnable() {
                @Override
                public void run() {
                    DsfServicesTracker servicesTracker = new DsfServicesTracker( Activator.getBundleContext(), session.getId() );
                    IDebugDataService debugDataService = servicesTracker.getService(IDebugDataService.class);
                    // The tracker is disposed right after the lookup; the service reference
                    // already obtained is still used for the call.
                    servicesTracker.dispose();
                    
                    if ( debugDataService != null ) {
                        debugDataService.getMaxAddressSizeForTarget(drm);
                    }
                }
            });

        }
    }
	
	public EditorObject getEditor(String editorName, IMIContainerDMContext processContext) {
		return editors.getEditor(editorName, processContext);
	}

	public void clearEditors() {
		editors.clearEditors();
	}

	public int getMaxAddressLengthForTarget() {
		return maxAddressLengthForTarget;
	}

	public void clearAddresses(String editorName) {
		editors.clearEditorAddresses(editorName);
	}
}
