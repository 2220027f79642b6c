/*
 * Replaces the line numbers in an editor ruler with the start address of each source line in the
 * active DSF debug session, and highlights lines that carry a breakpoint. The debug-context and
 * session listeners keep currentSessionID and currentContainerContext up to date, and register
 * this column for service events on the session in use. At paint time, createDisplayString reads
 * addresses from an EditorObject cache held in a SourceLineAddressModel. On a cache miss it queues
 * an IReverseLookup request on the session executor, which fills the cache and triggers a redraw.
 * setEditor must supply the editor name and document before painting, because lookups and
 * breakpoint line mapping depend on them.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import com.velrator.cdt.dsf.gdb.service.GdbCommandMonitor;
import com.velrator.cdt.dsf.gdb.service.IReverseLookup;
import com.velrator.ui.workbench.texteditor.rulercolumns.Activator;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.EditorObject;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.SourceLineAddressManager;
import com.velrator.ui.workbench.texteditor.rulercolumns.model.SourceLineAddressModel;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.JFaceTextUtil;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;
import org.eclipse.ui.themes.ITheme;
import org.eclipse.ui.themes.IThemeManager;

public class SourceLineAddressColumn extends LineNumberRulerColumn
		implements DsfSession.SessionStartedListener, DsfSession.SessionEndedListener, IDebugContextListener, IAnnotationModelListener {

	/**
	 * Shown for any line without a usable address. A lookup that returns null stores this value,
	 * so that line is not looked up again.
	 */
	private static final String BLANK_ADDRESS = ""; //$NON-NLS-1$

    /**
     * Number of address digits drawn per line. Longer addresses are cut down to this width behind
     * an ellipsis and shorter ones are zero-padded, so every shown address has exactly this
     * length.
     */
    private static final int DEFAULT_COLUMN_WIDTH = 8;

    /**
     * Padding of DEFAULT_COLUMN_WIDTH spaces. paintLine draws it on a highlighted line that has no
     * address, so the highlight colour still fills the address area.
     */
    private static final String EMPTY_ADDRESS_STRING;
    static {
        StringBuilder sb = new StringBuilder(DEFAULT_COLUMN_WIDTH);
        for (int i = 0; i < DEFAULT_COLUMN_WIDTH; ++i)
            sb.append(' ');
        EMPTY_ADDRESS_STRING = sb.toString();
    }

    /**
     * Last value read from the model. It starts at zero, so the first paint in a session that
     * reports a positive length relays out the column.
     */
    private int maxAddressLengthForTarget;

	/**
	 * Session of the current debug context, or null when there is none. It also records which
	 * session has this column as a service event listener.
	 */
	private String currentSessionID = null;

	private SourceLineAddressModel currentSourceLineAddressModel;
	private String editorName;
	/**
	 * Container that owns the selected execution context. It is null when the selection has no
	 * execution context, and then every line shows a blank address.
	 */
	private IMIContainerDMContext currentContainerContext;

	/**
	 * Set in createControl. The highlighted paint path needs it to map lines and find the text
	 * baseline.
	 */
	private ITextViewer fCachedTextViewer;

    // Document of the editor this column belongs to.
    private IDocument fDocument;

    // Reference to the model used by the vertical ruler.
    private IAnnotationModel fAnnotationModel;

	/**
	 * Listener references are kept so that disposeBreakpointHighlight can unregister exactly the
	 * instances that were registered.
	 */
	private IEclipsePreferences.IPreferenceChangeListener fBreakpointHighlightPrefListener;

	private IPropertyChangeListener fHighlighColorPrefListener;

	private IPropertyChangeListener fEditorColorPrefListener;

    /**
     * Colours restored on the GC after a highlighted line is drawn, so later lines paint with the
     * normal editor colours.
     */
    private Color fBackground;

    private Color fHighlightBackground;
    private static final String HIGHLIGHT_BACKGROUND_COLOR_ID = "com.velrator.ui.workbench.texteditor.rulercolumns.SourceLineAddress.ThemeCategory.highlightBackgroundColor"; //$NON-NLS-1$
    /**
     * Owned by this column and disposed with it. It is used whenever the theme has no usable
     * highlight background.
     */
    private final Color fDefaultHighlightBackground = new Color(Display.getCurrent(),
			new RGB(0x33, 0x77, 0xc1));
    private Color fForeground;
    private Color fHighlightForeground;
    private static final String HIGHLIGHT_FOREGROUND_COLOR_ID = "com.velrator.ui.workbench.texteditor.rulercolumns.SourceLineAddress.ThemeCategory.highlightForegroundColor"; //$NON-NLS-1$
	/**
	 * Overwritten at the end of initBreakpointHighlight by the stored preference, which itself
	 * defaults to true.
	 */
	private boolean fBreakpointHighlightEnable = true;

    /**
     * Editor preference keys. When USE_DEFAULT_BG_KEY is true, the system background is used
     * instead of BG_COLOR_KEY.
     */
    private static final String FG_COLOR_KEY = "lineNumberColor"; //$NON-NLS-1$
    private static final String BG_COLOR_KEY = "AbstractTextEditor.Color.Background"; //$NON-NLS-1$
    private static final String USE_DEFAULT_BG_KEY = BG_COLOR_KEY + ".SystemDefault"; //$NON-NLS-1$

    /**
     * Must run on the UI thread: initBreakpointHighlight dereferences Display.getCurrent(), which
     * is null on other threads. Reading the debug context here lets a column opened during a live
     * session show addresses without waiting for a context change.
     */
    public SourceLineAddressColumn() {
		DsfSession.addSessionStartedListener(this);
		DsfSession.addSessionEndedListener(this);
		DebugUITools.getDebugContextManager().addDebugContextListener(this);
		updateDebugContext();
		initBreakpointHighlight();
	}

	/**
	 * Undoes every registration made by the constructor and updateDebugContext. The service
	 * listener is removed on the session's executor, which is also where it was added.
	 */
	@Override
	protected void handleDispose() {
		super.handleDispose();
		DsfSession.removeSessionStartedListener(this);
		DsfSession.removeSessionEndedListener(this);
		DebugUITools.getDebugContextManager().removeDebugContextListener(this);
		// The service event listener that updateDebugContext added to the current session.
		final DsfSession session = currentSessionID == null ? null : DsfSession.getSession(currentSessionID);
		if (session != null)
			session.getExecutor().execute(() -> session.removeServiceEventListener(this));
        if (fAnnotationModel != null)
            fAnnotationModel.removeAnnotationModelListener(this);
		disposeBreakpointHighlight();
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.cdt.dsf.service.DsfSession.SessionStartedListener#sessionStarted
     * (org.eclipse.cdt.dsf.service.DsfSession)
     */
    public void sessionStarted(DsfSession session) {
        // Session callbacks may arrive off the UI thread, so the redraw is posted to the display.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                redraw();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.cdt.dsf.service.DsfSession.SessionEndedListener#sessionEnded(
     * org.eclipse.cdt.dsf.service.DsfSession)
     */
    public void sessionEnded(DsfSession session) {

        String sessionId = session.getId();

        // Drops the ended session's cached addresses, so a later session with the same id does not
        // reuse them.
        SourceLineAddressManager.getInstance().removeSourceLineAddressModel(sessionId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.ui.contexts.IDebugContextListener#debugContextChanged
     * (org.eclipse.debug.ui.contexts.DebugContextEvent)
     */
    public void debugContextChanged(DebugContextEvent event) {
        updateDebugContext();

    }

    /**
     * Picks up the current debug session and container context and moves the
     * service event listener to the new session if it changed.
     */
    protected void updateDebugContext() {

        IDMContext debugContext = null;

		// Both fields are cleared before they are recomputed, so a selection outside DSF leaves no
		// stale context behind.
		currentContainerContext = null;

        String oldSessionID = currentSessionID;
        currentSessionID = null;

        IAdaptable adaptable = DebugUITools.getDebugContext();

        // Only DSF view-model contexts yield a session. Any other selection leaves the column
        // blank.
        if (adaptable instanceof IDMVMContext) {
            IDMVMContext vmContext = (IDMVMContext) adaptable;

            debugContext = vmContext.getDMContext();

            if (debugContext != null) {
                currentSessionID = debugContext.getSessionId();
				// The container is found through the execution ancestor. A context with a session
				// but no execution ancestor keeps the container null.
				IRunControl.IExecutionDMContext executionContext = DMContexts.getAncestorOfType(debugContext,
						IRunControl.IExecutionDMContext.class);
				if (executionContext != null)
					currentContainerContext = DMContexts.getAncestorOfType(executionContext,
							IMIContainerDMContext.class);
			}
		}

		// Unregisters from the old session when the session was lost or replaced. Switching
		// threads within one session skips both branches, so the listener is never added twice.
		if (oldSessionID != null && (currentSessionID == null || !oldSessionID.equals(currentSessionID))) {
            final DsfSession oldSession = DsfSession.getSession(oldSessionID);
            if (oldSession != null) {
                oldSession.getExecutor().execute(new DsfRunnable() {
                    public void run() {
                        oldSession.removeServiceEventListener(SourceLineAddressColumn.this);
                    }
                });
            }
        }
		// Registers with the new session, on its executor, so handleEvent receives that session's
		// download events.
		if (currentSessionID != null && (oldSessionID == null || !oldSessionID.equals(currentSessionID))) {
            final DsfSession newSession = DsfSession.getSession(currentSessionID);
            if (newSession != null) {
                newSession.getExecutor().execute(new DsfRunnable() {
                    public void run() {
                        newSession.addServiceEventListener(SourceLineAddressColumn.this, null);
                    }
                });
            }
        }
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                redraw();
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.source.LineNumberRulerColumn#createDisplayString
     * (int)
     */
    @Override
    protected String createDisplayString(int line) {
        // Called by the base class for each visible line while painting, so it must return
        // quickly. Lookups only start here, and their results appear on a later redraw.
        String address = BLANK_ADDRESS;
		if (currentContainerContext != null && currentSessionID != null) {
            DsfSession session = DsfSession.getSession(currentSessionID);
            if (session != null) {
                final int gdbLineNo = line + 1;
				// The model of the current context. The tooltip and the download-complete handler
				// read this cached model, and the column is as wide as its target's largest address.
				currentSourceLineAddressModel = SourceLineAddressManager.getInstance().getSourceLineAddressModel(currentContainerContext);
				// A target with longer addresses widens the column. computeNumberOfDigits reads
				// the new value, and the layout and redraw apply it.
				if (maxAddressLengthForTarget != currentSourceLineAddressModel.getMaxAddressLengthForTarget()) {
					maxAddressLengthForTarget = currentSourceLineAddressModel.getMaxAddressLengthForTarget();
					updateNumberOfDigits();
					computeIndentations();
					layout(false);
					postRedraw();
				}
				EditorObject editorObject = currentSourceLineAddressModel.getEditor(editorName,
						currentContainerContext);
				if (editorObject != null) {
					if (editorObject.getAddress(gdbLineNo) == null) {
						// A lookup starts only when the call reports no job pending for this line,
						// so repeated paints before the answer arrives do not queue duplicates.
						// handleCompleted clears the flag whatever the outcome.
						if (!editorObject.testAndSetJobInProgress(gdbLineNo)) {
                            final DsfServicesTracker servicesTracker = new DsfServicesTracker(
                                    Activator.getBundleContext(), currentSessionID);
                            // Captured now because the field may change before the runnable
                            // executes on the DSF thread.
                            final IMIContainerDMContext containerContext = currentContainerContext;

                            DataRequestMonitor<String> drm = new DataRequestMonitor<String>(
                                    session.getExecutor(), null) {
                                @Override
                                protected void handleCompleted() {

                                    // Cancelled requests are not cached, so a later paint retries
                                    // them. Any other outcome is stored, with missing data stored
                                    // as BLANK_ADDRESS.
                                    if (getStatus().getSeverity() != IStatus.CANCEL) {
                                        String address = getData();
										if (address == null)
											address = BLANK_ADDRESS;
										editorObject.addAddress(gdbLineNo, address);
                                        Display.getDefault().asyncExec(new Runnable() {
                                            public void run() {
                                                redraw();
                                            }
                                        });
                                    }
                                    editorObject.clearSetJobInProgress(gdbLineNo);
                                }

                            };

                            // The service lookup and the request must run on the session's DSF
                            // executor thread. The tracker is disposed right after the request is
                            // made, and the context is the one the line's cache belongs to.
                            session.getExecutor().execute(new DsfRunnable() {
                                public void run() {

                                    IReverseLookup rLookup = servicesTracker
                                            .getService(IReverseLookup.class);
									if (rLookup != null && containerContext != null)
										rLookup.getLineStartAddress(containerContext, editorName, gdbLineNo, drm);
									else {
                                        // Completing with a CANCEL status makes handleCompleted
                                        // skip caching and only clear the in-progress flag.
                                        drm.cancel();
                                        drm.done(new Status(IStatus.CANCEL, Activator.PLUGIN_ID,
                                                "job not launched"));
                                    }
                                    servicesTracker.dispose();
                                }
                            });
                        }
                    }
					// On the first paint of a line this is usually still null, because the request
					// above completes asynchronously.
					address = editorObject.getAddress(gdbLineNo);

					if (address == null || BLANK_ADDRESS.equals(address)) {
						address = BLANK_ADDRESS;
					} else {
						// Drops everything up to the first 'x', so "0x1a2b" becomes "1a2b". A
						// string without 'x' gives index -1 + 1 = 0 and is kept whole.
						address = address.substring(address.indexOf('x') + 1);
                        // "123456789abc" (12 chars) keeps its last 7 chars from index 5, giving
                        // the ellipsis plus "6789abc", 8 chars in all. "1a2b" is padded to
                        // "00001a2b".
                        if (address.length() > DEFAULT_COLUMN_WIDTH) {
                            address = "\u2026"
                                    + address.substring(address.length() - DEFAULT_COLUMN_WIDTH + 1,
                                            address.length());
                        } else {
                            address = StringUtils.leftPad(address, DEFAULT_COLUMN_WIDTH, "0");
                        }
                    }
                }
            }
        }
        return address;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.source.LineNumberRulerColumn#paintLine(int, int,
     * int, org.eclipse.swt.graphics.GC,
     * org.eclipse.swt.widgets.Display)
     */
    @Override
    protected void paintLine(int line, int y, int lineheight, GC gc, Display display) {
		// Highlighted lines are drawn here with the highlight colours; the GC colours are then
		// restored. Every other line uses the base painting.
		if (isBreakpointHighlighEnabled()) {
			if (isBreakpointLine(line)) {
                int widgetLine = JFaceTextUtil.modelLineToWidgetLine(fCachedTextViewer, line);

                String s = createDisplayString(line);
				// Without the padding, a blank address would draw nothing and the breakpoint
				// highlight would not show.
				if (s.isEmpty())
					s = EMPTY_ADDRESS_STRING;
				int indentation = getIndentation(s);
                int baselineBias = getBaselineBias(gc, widgetLine);

                gc.setBackground(fHighlightBackground);
                gc.setForeground(fHighlightForeground);
                gc.drawString(s, indentation, y + baselineBias, false);
                gc.setBackground(fBackground);
                gc.setForeground(fForeground);
            } else
                super.paintLine(line, y, lineheight, gc, display);
        } else
            super.paintLine(line, y, lineheight, gc, display);

    }

    protected boolean isBreakpointHighlighEnabled() {
        return fBreakpointHighlightEnable;
    }

    /**
     * Right-aligns the text by measuring the missing characters as '9's. With 9 digits and an
     * 8-char string, one '9' width is returned. Display strings never exceed 8 chars and the digit
     * count is at least 9, so the count stays positive.
     */
    protected int getIndentation(String string) {
        int retVal = 0;
        if (getControl() != null && !getControl().isDisposed()) {
            GC gc = new GC(getControl());
            try {
                gc.setFont(getControl().getFont());
                int indentChars = computeNumberOfDigits() - string.length();
                char[] indentCharsCh = new char[indentChars];
                Arrays.fill(indentCharsCh, '9');
                String columnWidthString = new String(indentCharsCh);

                Point p = gc.stringExtent(columnWidthString);
                retVal = p.x;
            } finally {
                // cleanup the SWT resources
                gc.dispose();
            }
        }
        return retVal;
    }

    /**
     * Vertical offset that puts the column text on the editor line's baseline. It is clamped at
     * zero so text never moves above the line's top.
     */
    private int getBaselineBias(GC gc, int widgetLine) {
        int offset = fCachedTextViewer.getTextWidget().getOffsetAtLine(widgetLine);

        // ask the widget for the baseline
        int widgetBaseline = fCachedTextViewer.getTextWidget().getBaseline(offset);

        // get the baseline of the GC
        FontMetrics fm = gc.getFontMetrics();
        int fontBaseline = fm.getAscent() + fm.getLeading();

        int baselineBias = widgetBaseline - fontBaseline;
        return Math.max(0, baselineBias);
    }

    @Override
    public Control createControl(CompositeRuler parentRuler, Composite parentControl) {
        Control parent = super.createControl(parentRuler, parentControl);
        // Cached for paintLine, which needs the viewer to map lines and find baselines.
        fCachedTextViewer = parentRuler.getTextViewer();
        // Adds a tooltip for the column
        getControl().addMouseMoveListener(e -> {
            // Uses the line of the last mouse button activity on the ruler, not the line under the
            // moving pointer.
            int line = parentRuler.getLineOfLastMouseButtonActivity();
			if (currentSourceLineAddressModel != null && currentContainerContext != null) {
				EditorObject editorObject = currentSourceLineAddressModel.getEditor(editorName,
						currentContainerContext);
				// Cache keys are 1-based, like the lookups in createDisplayString.
				String address = editorObject.getAddress(line + 1);
                // The full address is only offered as a tooltip when it is longer than the shown
                // digits plus the "0x" prefix, which is when the display truncates it.
                if (address != null && address.length() > DEFAULT_COLUMN_WIDTH + 2) { // +2 for characters "0x"
                    getControl().setToolTipText(address);
                } else
                    getControl().setToolTipText(null);
            }
        });
        return parent;
    }

    /**
     * System list colours are set first as fallbacks; the editor preferences then override them.
     * Theme colours and the enable preference follow, each with a listener that redraws on change.
     */
    private void initBreakpointHighlight() {
        // Default background and foreground colors
        fBackground = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        fForeground = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_FOREGROUND);

        IPreferenceStore store = EditorsUI.getPreferenceStore();
        if (store != null) {
            updateForegroundColor(store);
            updateBackgroundColor(store);

            fEditorColorPrefListener = event -> {
                if (event.getProperty().equals(FG_COLOR_KEY)) {
                    updateForegroundColor(store);
                    redraw();
                } else if (event.getProperty().equals(BG_COLOR_KEY)
                        || event.getProperty().equals(USE_DEFAULT_BG_KEY)) {
                    updateBackgroundColor(store);
                    redraw();
                }
            };
            store.addPropertyChangeListener(fEditorColorPrefListener);
        }

        // Background and foreground for breakpoint highlighting from the current theme
        IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
        ITheme currentTheme = themeManager.getCurrentTheme();
        ColorRegistry colorRegistry = currentTheme.getColorRegistry();

        updateHighlightBackgroundColor(colorRegistry);
        updateHighlightForegroundColor(colorRegistry);

        fHighlighColorPrefListener = event -> {
            String prop = event.getProperty();
			if (HIGHLIGHT_BACKGROUND_COLOR_ID.equals(prop) || HIGHLIGHT_FOREGROUND_COLOR_ID.equals(prop)) {
                updateHighlightBackgroundColor(colorRegistry);
                updateHighlightForegroundColor(colorRegistry);
                redraw();
            }
        };
        themeManager.addPropertyChangeListener(fHighlighColorPrefListener);

        IEclipsePreferences fBreakpointHighlightPreferences = getBreakpointHighlightPreferences();
        fBreakpointHighlightPrefListener = event -> {
            // Preference values arrive as strings. Any other value, including null, leaves the
            // current setting unchanged.
            if (event.getKey().equals("com.velrator.cdt.debug.ui.breakpoint.breakpointHighlighEnableKey")) {
                Object value = event.getNewValue();
                if (value instanceof String) {
                    fBreakpointHighlightEnable = Boolean.parseBoolean((String) value);
                    redraw();
                }
            }
        };
        fBreakpointHighlightPreferences.addPreferenceChangeListener(fBreakpointHighlightPrefListener);

        // Read after the listener is added, so the stored value decides the initial state.
        fBreakpointHighlightEnable = fBreakpointHighlightPreferences
                .getBoolean("com.velrator.cdt.debug.ui.breakpoint.breakpointHighlighEnableKey", true);
    }

	private IEclipsePreferences getBreakpointHighlightPreferences() {
		return InstanceScope.INSTANCE.getNode("com.velrator.cdt.debug.ui.breakpoint");
	}

    /**
     * Unregisters the three listeners and disposes the owned default highlight colour. The theme
     * and system colours are not owned here and stay undisposed.
     */
    private void disposeBreakpointHighlight() {
        fDefaultHighlightBackground.dispose();
        EditorsUI.getPreferenceStore().removePropertyChangeListener(fEditorColorPrefListener);
		getBreakpointHighlightPreferences().removePreferenceChangeListener(fBreakpointHighlightPrefListener);
        PlatformUI.getWorkbench().getThemeManager().removePropertyChangeListener(fHighlighColorPrefListener);
    }

    /**
     * Check if the given line has a breakpoint on it.
     * 
     * @param inputline
     *            Line to check.
     * @return The line has an annotation attached to it.
     */
    private synchronized boolean isBreakpointLine(int inputline) {
        if (fAnnotationModel != null) {
            Iterator<Annotation> iterator = fAnnotationModel.getAnnotationIterator();
            while (iterator.hasNext()) {
                Object object = iterator.next();
                if (object instanceof SimpleMarkerAnnotation) {
                    SimpleMarkerAnnotation markerAnnotation = (SimpleMarkerAnnotation) object;
                    IMarker marker = markerAnnotation.getMarker();
                    try {
                        if (marker != null && marker.isSubtypeOf(IBreakpoint.BREAKPOINT_MARKER)) {
                            Position position = fAnnotationModel.getPosition(markerAnnotation);
                            int line = fDocument.getLineOfOffset(position.getOffset());
							if (line == inputline)
								return true;
						}
					} catch (CoreException e) {
						Activator.logException("Failed to get marker subtype.", e);
					} catch (BadLocationException e) {
						Activator.logException("Failed to get document location.", e);
					}
				}
			}

		} else
			return false;
		return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.text.source.LineNumberRulerColumn#computeNumberOfDigits
     * ()
     */
    protected int computeNumberOfDigits() {

        // One character wider than the longest address, with a minimum of 8. A length of 0 gives
        // 9, and 16 gives 17; the extra character is the gap to the left of the right-aligned
        // text.
        return Math.max(maxAddressLengthForTarget, DEFAULT_COLUMN_WIDTH) + 1;
    }

    /**
     * Runs on the DSF executor, as a service event handler, so the redraw is posted to the UI
     * thread.
     */
    @DsfServiceEventHandler
    public void handleEvent(final GdbCommandMonitor.ITargetDownloadCompleteDMEvent event) {
        // A completed target download invalidates this editor's cached addresses, so the next
        // paint looks them up again. A column that has not painted during a session has no model yet.
        if (currentSourceLineAddressModel != null)
            currentSourceLineAddressModel.clearAddresses(editorName);
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                redraw();
            }
        });
    }

    /**
     * Key for this editor's cache entries, also passed to the reverse lookup as the source file
     * name.
     */
    public void setEditor(String editorName) {
        this.editorName = editorName;
    }

    /**
     * Document used by isBreakpointLine to turn annotation offsets into lines.
     */
    public void setEditor(ITextEditor editor) {
        if (editor != null)
			fDocument = editor.getDocumentProvider().getDocument(editor.getEditorInput());
	}

    /**
     * When the system default is chosen, rgb stays null. A null colour from the shared colours
     * falls back to the list background, so fBackground is never null.
     */
    private void updateBackgroundColor(IPreferenceStore store) {
        RGB rgb;
        if (store.getBoolean(USE_DEFAULT_BG_KEY))
            rgb = null;
        else
            rgb = getColorFromStore(store, BG_COLOR_KEY);

        Color col = EditorsUI.getSharedTextColors().getColor(rgb);
        setBackground(col);
        if (col != null)
            fBackground = col;
        else
            fBackground = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    private void updateForegroundColor(IPreferenceStore store) {
        RGB rgb = getColorFromStore(store, FG_COLOR_KEY);
        // A missing preference gives black.
        if (rgb == null)
            rgb = new RGB(0, 0, 0);
        Color col = EditorsUI.getSharedTextColors().getColor(rgb);
        setForeground(col);
        if (col != null)
            fForeground = col;
        else
            fForeground = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    }

    /**
     * Returns null when the key is absent. Otherwise it returns the default value when the key
     * holds its default, and the user value when it does not.
     */
    private static RGB getColorFromStore(IPreferenceStore store, String key) {
        RGB rgb = null;
        if (store.contains(key)) {
            if (store.isDefault(key))
                rgb = PreferenceConverter.getDefaultColor(store, key);
            else
                rgb = PreferenceConverter.getColor(store, key);
        }
        return rgb;
    }

    private void updateHighlightForegroundColor(ColorRegistry colorRegistry) {
        Color color = colorRegistry.get(HIGHLIGHT_FOREGROUND_COLOR_ID);
        // Null or disposed theme colours fall back to the system selection text colour.
        if (color == null || color.isDisposed()) {
            fHighlightForeground = Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
        } else {
            fHighlightForeground = color;
        }
    }

    private void updateHighlightBackgroundColor(ColorRegistry colorRegistry) {
        Color color = colorRegistry.get(HIGHLIGHT_BACKGROUND_COLOR_ID);
        // Falls back to the owned default colour, which stays valid until this column is disposed.
        if (color == null || color.isDisposed()) {
            fHighlightBackground = fDefaultHighlightBackground;
        } else {
            fHighlightBackground = color;
        }
    }

    @Override
    public void modelChanged(IAnnotationModel model) {
		// Redraws on every change, also when the last annotation, such as a breakpoint, was removed.
		postRedraw();
	}

    @Override
    public void setModel(IAnnotationModel model) {
        super.setModel(model);
        // A null model is ignored, so the previous model and its listener stay in place.
        if (model != null) {
            fAnnotationModel = model;
            fAnnotationModel.addAnnotationModelListener(this);
        }
    }
}
