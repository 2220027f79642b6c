/*
 * Contributes the address column to an editor's ruler by forwarding every ruler call to a single
 * SourceLineAddressColumn. createControl first gives it the editor's file path and document, then
 * creates its control.
 */
package com.velrator.ui.workbench.texteditor.rulercolumns.ui;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.rulers.AbstractContributedRulerColumn;

/**
 * Contributed vertical ruler column that shows the start address of each
 * source line.
 *
 */
public class SourceLineAddressRulerColumn extends AbstractContributedRulerColumn {

	/**
	 * Created together with the contribution, so the delegate registers its debug listeners and
	 * reads the current debug context at that point.
	 */
	private SourceLineAddressColumn delegate = new SourceLineAddressColumn();

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.texteditor.rulers.AbstractCompositeRulerColumn#setModel(org
	 * .eclipse.jface.text.source.IAnnotationModel)
	 */
    @Override
    public void setModel(IAnnotationModel model) {
        delegate.setModel(model);
    }

    @Override
    public void redraw() {
        delegate.redraw();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.texteditor.rulers.IContributedRulerColumn#createControl(
     * org.eclipse.jface.text.source.CompositeRuler, org.eclipse.swt.widgets.Composite)
     */
    @Override
    public Control createControl(CompositeRuler parentRuler, Composite parentControl) {
        String filePath = getEditorFilePath();
        // Both setEditor calls must happen before the control paints: the path keys the address
        // cache and the lookups, and the document maps breakpoints to lines.
        delegate.setEditor(filePath);
        delegate.setEditor(getEditor());
        return delegate.createControl(parentRuler, parentControl);
    }

    /**
     * Linked files yield their absolute filesystem location. Other workspace files yield project
     * name plus relative path, so project "app" and file "src/main.c" give "app/src/main.c".
     * Inputs that are not files fall back to the editor title.
     */
    private String getEditorFilePath() {
        IEditorInput editorInput = getEditor().getEditorInput();
        if (editorInput instanceof FileEditorInput) {
            IFile file = ((FileEditorInput) editorInput).getFile();
            String filePath;
            if (file.isLinked(IResource.CHECK_ANCESTORS)) {
                filePath = file.getLocation().toPortableString();
            } else {
                filePath = new Path(file.getProject().getName()).addTrailingSeparator()
                        .append(file.getProjectRelativePath()).toPortableString();
            }
            return filePath;
        }
        return getEditor().getTitle();
    }

    /**
     * Returns the control of this column.
     *
     * @return the control of this column
     */
    @Override
    public Control getControl() {
        return delegate.getControl();
    }

    /**
     * @see org.eclipse.ui.texteditor.rulers.IContributedRulerColumn#getWidth()
     */
    @Override
    public int getWidth() {
        return delegate.getWidth();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.ui.texteditor.rulers.AbstractCompositeRulerColumn#setFont(org.
     * eclipse.swt.graphics.Font)
     */
    @Override
    public void setFont(Font font) {
        delegate.setFont(font);
    }
}
