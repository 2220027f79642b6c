// Stand-in for the IDE's debugger and target device: one debugged program. It runs a DSF session
// with the reverse lookup and debug data services over gdb, shows in the Debug view as the launch's
// process, and is the window's debug context (an IDMVMContext of the program's thread) until it is
// terminated. The program is loaded by gdb but not run.
package com.velrator.cdt.dsf.gdb.launch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.debug.ui.contexts.IDebugContextProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import com.velrator.cdt.dsf.gdb.service.DebugDataService;
import com.velrator.cdt.dsf.gdb.service.GdbCommandMonitor;
import com.velrator.cdt.dsf.gdb.service.IDebugDataService;
import com.velrator.cdt.dsf.gdb.service.IReverseLookup;
import com.velrator.cdt.dsf.gdb.service.ReverseLookup;

public class ProgramSession extends PlatformObject implements IProcess, IDMVMContext, IDebugContextProvider {

	/** The program's thread, whose parent is the program's container. */
	private static class ExecutionContext implements IRunControl.IExecutionDMContext {
		private final String sessionId;
		private final IDMContext[] parents;

		ExecutionContext(String sessionId, IDMContext... parents) {
			this.sessionId = sessionId;
			this.parents = parents;
		}

		@Override
		public String getSessionId() {
			return sessionId;
		}

		@Override
		public IDMContext[] getParents() {
			return parents;
		}
	}

	private static class ContainerContext extends ExecutionContext implements IMIContainerDMContext {
		ContainerContext(String sessionId) {
			super(sessionId);
		}
	}

	private final ILaunch launch;
	private final String program;
	private final DsfSession session;
	private final GdbCommandMonitor gdb;
	private final IDMContext threadContext;
	private final List<ServiceRegistration<?>> services = new ArrayList<>();
	private final Map<String, String> attributes = new HashMap<>();
	private IWorkbenchWindow window;
	private volatile boolean terminated;

	/** Starts the session, loads the program and makes its thread the active debug context. */
	ProgramSession(ILaunch launch, String program) throws CoreException {
		this.launch = launch;
		this.program = program;
		session = DsfSession.startSession();
		threadContext = new ExecutionContext(session.getId(), new ContainerContext(session.getId()));
		try {
			gdb = new GdbCommandMonitor(session);
		} catch (IOException e) {
			DsfSession.endSession(session);
			throw new CoreException(Status.error("Cannot start gdb", e)); //$NON-NLS-1$
		}
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		Hashtable<String, String> properties = new Hashtable<>(Map.of(DsfServicesTracker.SESSION_ID_PROPERTY, session.getId()));
		services.add(bundleContext.registerService(IReverseLookup.class, new ReverseLookup(gdb), properties));
		services.add(bundleContext.registerService(IDebugDataService.class, new DebugDataService(gdb), properties));
		launch.addProcess(this);
		download();
		Display.getDefault().asyncExec(() -> {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			if (!terminated)
				DebugUITools.getDebugContextManager().getContextService(window).addDebugContextProvider(this);
		});
	}

	public String getProgram() {
		return program;
	}

	/** Loads the program into the target, which the session's listeners hear of. */
	void download() throws CoreException {
		try {
			gdb.download(program);
		} catch (IOException e) {
			terminate();
			throw new CoreException(Status.error("Cannot load " + program + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public IDMContext getDMContext() {
		return threadContext;
	}

	@Override
	public IWorkbenchPart getPart() {
		return null;
	}

	@Override
	public ISelection getActiveContext() {
		return terminated ? StructuredSelection.EMPTY : new StructuredSelection(this);
	}

	/** The context does not change while the provider is registered: it is removed on terminate. */
	@Override
	public void addDebugContextListener(IDebugContextListener listener) {
	}

	@Override
	public void removeDebugContextListener(IDebugContextListener listener) {
	}

	@Override
	public boolean canTerminate() {
		return !terminated;
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	/** Clears the debug context, stops gdb and ends the session. */
	@Override
	public synchronized void terminate() {
		if (terminated)
			return;
		terminated = true;
		Display.getDefault().syncExec(() -> {
			if (window != null)
				DebugUITools.getDebugContextManager().getContextService(window).removeDebugContextProvider(this);
		});
		services.forEach(ServiceRegistration::unregister);
		gdb.dispose();
		DsfSession.endSession(session);
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, DebugEvent.TERMINATE) });
	}

	@Override
	public String getLabel() {
		return program;
	}

	@Override
	public ILaunch getLaunch() {
		return launch;
	}

	@Override
	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	@Override
	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	@Override
	public String getAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public int getExitValue() {
		return 0;
	}
}
