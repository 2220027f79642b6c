// Stand-in for the IDE's debug launch: "Debug As > Program (stand-in debugger)" on a program built
// with gcc -g. Debugging a program whose session still runs loads it into that session again.
package com.velrator.cdt.dsf.gdb.launch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.debug.ui.actions.ILaunchable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

public class ProgramLaunch implements ILaunchConfigurationDelegate, ILaunchShortcut, IAdapterFactory {
	public static final String TYPE_ID = "com.velrator.cdt.dsf.gdb.launch.program"; //$NON-NLS-1$
	/** The launch configuration attribute that holds the program's location. */
	public static final String PROGRAM = "com.velrator.cdt.dsf.gdb.launch.programLocation"; //$NON-NLS-1$

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
			throws CoreException {
		String program = configuration.getAttribute(PROGRAM, ""); //$NON-NLS-1$
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		for (ILaunch running : manager.getLaunches()) {
			for (IProcess process : running.getProcesses()) {
				if (process instanceof ProgramSession && !process.isTerminated()
						&& ((ProgramSession) process).getProgram().equals(program)) {
					manager.removeLaunch(launch);
					((ProgramSession) process).download();
					return;
				}
			}
		}
		new ProgramSession(launch, program);
	}

	@Override
	public void launch(ISelection selection, String mode) {
		if (selection instanceof IStructuredSelection)
			launch(Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IFile.class), mode);
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		launch(Adapters.adapt(editor.getEditorInput(), IFile.class), mode);
	}

	private void launch(IFile program, String mode) {
		if (program == null || program.getLocation() == null)
			return;
		String location = program.getLocation().toOSString();
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(TYPE_ID);
		try {
			for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)) {
				if (location.equals(configuration.getAttribute(PROGRAM, ""))) { //$NON-NLS-1$
					DebugUITools.launch(configuration, mode);
					return;
				}
			}
			ILaunchConfigurationWorkingCopy configuration = type.newInstance(null,
					manager.generateLaunchConfigurationName(program.getName()));
			configuration.setAttribute(PROGRAM, location);
			DebugUITools.launch(configuration.doSave(), mode);
		} catch (CoreException e) {
			DebugPlugin.log(e);
		}
	}

	/** Makes files launchable, so that "Debug As" shows for them. */
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType == ILaunchable.class ? adapterType.cast(new ILaunchable() {
		}) : null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ILaunchable.class };
	}
}
