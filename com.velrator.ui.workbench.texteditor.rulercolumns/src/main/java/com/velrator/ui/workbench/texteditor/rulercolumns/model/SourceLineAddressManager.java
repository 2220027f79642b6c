/*
 * Keeps a single process-wide instance holding one SourceLineAddressModel per debug container
 * context, built lazily on first lookup. Models are removed in bulk for every context whose
 * session id matches a given one.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.model;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;

public class SourceLineAddressManager {
    private static SourceLineAddressManager instance; 
    private HashMap<IMIContainerDMContext, SourceLineAddressModel> sourceLineAddressModelMap = new HashMap<IMIContainerDMContext, SourceLineAddressModel>(); 
    
    /**
     * Creates the instance on the first call; later calls return that same one.
     */
    public static SourceLineAddressManager getInstance()  { 
        if (instance == null) { 
            instance = new SourceLineAddressManager(); 
        }
        
        return instance; 
    } 
   
    private SourceLineAddressManager() {
    }
    
    public SourceLineAddressModel getSourceLineAddressModel(IMIContainerDMContext processContext) {
    	SourceLineAddressModel model = sourceLineAddressModelMap.get(processContext);
    	
    	if (model == null) {
    		// Building a model starts an asynchronous request for the target's address width, so
    		// it is done once per context here.
    		model = new SourceLineAddressModel(processContext);
    		sourceLineAddressModelMap.put(processContext, model);
    	}
    	
    	return model;
    }
    
    public void removeSourceLineAddressModel(String sessionId) {
    	// Removal goes through the iterator so entries can be dropped while walking the key set;
    	// session ids are compared ignoring case.
    	for (Iterator<IMIContainerDMContext> keyIterator = sourceLineAddressModelMap.keySet().iterator();
    			keyIterator.hasNext(); ) {
    		IDMContext debugContext = keyIterator.next();
    		
    		if (debugContext.getSessionId().compareToIgnoreCase(sessionId) == 0) {
    			keyIterator.remove();
    		}
    	}
    }
}
