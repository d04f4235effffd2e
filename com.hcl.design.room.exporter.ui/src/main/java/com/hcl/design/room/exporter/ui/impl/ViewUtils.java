package com.hcl.design.room.exporter.ui.impl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.gmf.runtime.diagram.core.listener.DiagramEventBroker;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramEditor;
import org.eclipse.gmf.runtime.diagram.ui.parts.DiagramEditorInput;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.NavigatorActionService;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.PropertyShowInContext;

/**
 * Saves and restores Project Explorer, Inheritance Explorer, Properties view and open diagram
 * editors around an operation that must run with them detached; saveStateAndCloseViews and
 * restoreViews are meant to be called as a pair.
 */
public class ViewUtils {
    private static final String WORKING_SET_NAME = "workingSetName"; //$NON-NLS-1$

    private static final String WORKING_SET_PREF = "org.eclipse.ui.navigator.resources.workingSets.showTopLevelWorkingSets"; //$NON-NLS-1$
    private static final int TOP_LEVEL_WORKINGSETS = 1;


    /**
     * State captured by saveStateAndCloseViews; an instance is only ever created there and is read
     * back by restoreViews.
     */
    static public class ViewsData {
        /** Whether or not Project Explorer was visible */
        boolean bShowProjectExplorer = false;
        /** Whether or not Inheritance Explorer was visible */
        boolean bShowInheritanceExplorer = false;
        /** Whether or not Properties View was visible */
        boolean bShowPropertiesView = false;
        /** Last input of Project Explorer before de-activating the view */
        Object peInput = null;
        /** Last selection of Project Explorer before de-activating the view */
        ISelection peSelection = null;
        /** Last working set of Project Explorer before de-activating the view */
        IMemento peMemento = null; // For working sets
        /** List of expanded elements */
        final List<WeakReference<Object>> peExpandedElements = new ArrayList<WeakReference<Object>>();
        /** Map of Editor inputs, and their associated IDs */
        Map<IEditorInput, String> inputToId = new HashMap<IEditorInput, String>();

    }

    /**
     * Returns null when there is no workbench or no active window, so callers must handle a null
     * page.
     */
    public static IWorkbenchPage getWorkbenchPage() {
        IWorkbench workbench = PlatformUI.getWorkbench();

        // If we are not running from the workbench, return
        if (null == workbench || null == workbench.getActiveWorkbenchWindow()) {
            return null;
        }

        // Return the active workbench page
        return workbench.getActiveWorkbenchWindow().getActivePage();
    }

    /**
     * Unlink the project explorer view and the diagram editor.
     * Also, close all diagram editors if asked.
     */
    public static ViewsData saveStateAndCloseViews(boolean bCloseEditors, boolean bRecordPEState, boolean bClosePEView) {
        // Created before the page check but dropped if there is no page, so the caller gets null,
        // which restoreViews takes as nothing to reopen.
        final ViewsData data = new ViewsData();

        // Get the active workbench page
        IWorkbenchPage page = getWorkbenchPage();
        if (null == page) {
            return null;
        }

        // Stop all diagram event listeners
        if (null != MEditingDomain.INSTANCE) {
            // Listening is stopped before views and editors close so their teardown raises no
            // diagram events; restoreViews restarts it only after everything is reopened.
            DiagramEventBroker.stopListening(MEditingDomain.INSTANCE);
        }

        // Determine if we have to close/reopen the views
        IViewPart projectExplorer = page.findView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
        IViewPart inheritanceExplorer = page
                .findView("com.ibm.xtools.modeler.ui.internal.ui.views.InheritanceExplorer"); //$NON-NLS-1$
        IViewPart propertiesView = page.findView("org.eclipse.ui.views.PropertySheet"); //$NON-NLS-1$

        // Store/close project explorer view
        if (projectExplorer instanceof CommonNavigator) {
            // Un-select all from the Properties view
            if (propertiesView instanceof PropertySheet) {
                ((PropertySheet) propertiesView).show(new PropertyShowInContext(projectExplorer, StructuredSelection.EMPTY));
            }

            // Unlink the viewer
            CommonViewer viewer = ((CommonNavigator) projectExplorer).getCommonViewer();

            // Record some data from PE if asked
            data.peInput = viewer.getInput();
            // Expanded elements are held weakly so this record does not keep model objects alive;
            // any that are collected are skipped on restore.
            if (bRecordPEState) {
                // Expanded elements
                for (Object expanded : viewer.getExpandedElements()) {
                    data.peExpandedElements.add(new WeakReference<Object>(expanded));
                }

                // Current workingset
                data.peMemento = XMLMemento.createWriteRoot(WORKING_SET_NAME);
                // The action service writes the working set state into this memento, which
                // restoreViews reads back under the same keys.
                viewer.getCommonNavigator().getNavigatorActionService().saveState(data.peMemento);

                // Current selection
                data.peSelection = viewer.getSelection();
            }

            // Unlink interactions
            viewer.setInput(new Object());
            // Replacing the input with a bare Object detaches the viewer from the model even when
            // the view stays open.
            if (bClosePEView) {
                page.hideView(projectExplorer);
            }
            // Set whenever the view is a CommonNavigator, even if it was not hidden, so restore
            // always reapplies the input.
            data.bShowProjectExplorer = true;
        }

        // Store inheritance explorer (remove from UI) and remember for later
        if (inheritanceExplorer != null) {
            page.hideView(inheritanceExplorer);
            data.bShowInheritanceExplorer = true;
        }

        // Store properties view (remove from UI) and remember for later
        if (propertiesView != null) {
            page.hideView(propertiesView);
            data.bShowPropertiesView = true;
        }

        // Close and store all open editors
        if (bCloseEditors) {
            // Reopening needs both input and editor id, so they are recorded before the editor
            // closes; if the input cannot be read the editor still closes but is not reopened.
            for (IEditorReference editor : page.getEditorReferences()) {
                IEditorPart part = editor.getEditor(false);
                // Do not close anything but DiagramEditors
                if (part instanceof DiagramEditor) {
                    try {
                        data.inputToId.put(editor.getEditorInput(), editor.getId());
                    } catch (PartInitException e) {
                        // Ignore
                    }
                    // Closing with save set to true may prompt the user to save each dirty
                    // diagram.
                    page.closeEditor(part, true);
                }
            }
        }

        return data;
    }

    /**
     * Restores the views in the proper state
     */
    public static void restoreViews(ViewsData data) {
        // Get the active workbench page
        IWorkbenchPage page = getWorkbenchPage();
        if (null == page || null == data) {
            // Nothing to reopen, but the diagram event listeners stopped on save still restart.
            if (null != MEditingDomain.INSTANCE) {
                DiagramEventBroker.startListening(MEditingDomain.INSTANCE);
            }
            return;
        }

        // Restore views
        if (data.bShowInheritanceExplorer) {

            try {
                page.showView("com.ibm.xtools.modeler.ui.internal.ui.views.InheritanceExplorer"); //$NON-NLS-1$
            } catch (PartInitException e) {
                // Ignore and hope for the best
            }
        }
        if (data.bShowPropertiesView) {

            try {
                page.showView("org.eclipse.ui.views.PropertySheet"); //$NON-NLS-1$
            } catch (PartInitException e) {
                // Ignore and hope for the best
            }
        }

        // Restore/reopen all editors
        for (IEditorInput input : data.inputToId.keySet()) {
            try {
                if (input instanceof DiagramEditorInput) {
                    Diagram d = ((DiagramEditorInput) input).getDiagram();

                    // Try to protect against editors that are no longer associated with a diagram
                    if ((null == d) || (null == d.eResource())) {
                        continue;
                    }

                    page.openEditor(input, data.inputToId.get(input));
                }
            } catch (PartInitException e) {
                // Thrown if the editor cannot be reopened; ignore
            }
        }

        if (data.bShowProjectExplorer) {

            try {
            IViewPart projectExplorer = page
                            .showView("org.eclipse.ui.navigator.ProjectExplorer"); //$NON-NLS-1$
            // When no input was recorded the view is shown but left as it is; working set,
            // expansion and selection are all skipped.
            if (projectExplorer instanceof CommonNavigator && data.peInput != null) {
                final CommonNavigator navigator = (CommonNavigator) projectExplorer;
                final CommonViewer viewer = navigator.getCommonViewer();

                    // First set input to match previous state
                    navigator.getCommonViewer().setInput(data.peInput);

                    // Working set
                    if (data.peMemento != null) {
                        // Restore working set
                        CommonNavigator cn = (CommonNavigator) projectExplorer;
                        NavigatorActionService navService = cn.getNavigatorActionService();
                        if (navService != null) {
                            navService.restoreState(data.peMemento);
                        }

                        // Restore the working set label when top level working sets are shown
                        Integer prefValue = data.peMemento.getInteger(WORKING_SET_PREF);
                        // The working set label is restored only in top-level working set mode,
                        // the value 1 stored under the preference key.
                        if (prefValue != null && prefValue == TOP_LEVEL_WORKINGSETS) {
                            String wsName = data.peMemento.getString(WORKING_SET_NAME);
                            if (wsName != null) {
                                cn.setWorkingSetLabel(wsName);
                            }
                        }
                    }

                    // Forget the previous selection
                    viewer.setSelection(new StructuredSelection());

                    // Restore expanded elements
                    if (data.peExpandedElements != null) {
                        List<Object> elementsToExpand = new ArrayList<Object>();
                        for (WeakReference<Object> ob : data.peExpandedElements) {
                            if (ob.get() != null) {
                                elementsToExpand.add(ob.get());
                            }
                        }
                        // Expansion is deferred to the UI queue so the tree can first build from
                        // the new input; only references still alive are passed.
                        viewer.getControl().getShell().getDisplay().asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                restoreExpandedElements(viewer, elementsToExpand);
                            }
                        });
                    }

                    // Restore previous selection
                    if (data.peSelection != null) {
                        viewer.setSelection(data.peSelection);
                    }
                }
            } catch (PartInitException e) {
                // Ignore and hope for the best
            }
        }

        // Here restart the event listeners
        if (null != MEditingDomain.INSTANCE) {
            // Restarted last so editors and views reopened above are in place before events flow.
            DiagramEventBroker.startListening(MEditingDomain.INSTANCE);
        }
    }

    /**
     * Restore Project Explorer expanded element.
     * 
     * @param currentViewer
     *            - the current CommonView for Project Explorer
     * @param expandedItems
     *            - elements, expanded previously
     */
    private static void restoreExpandedElements(CommonViewer currentViewer, Collection<Object> expandedItems) {
        if (currentViewer != null) {
            for (Object item : expandedItems) {
                currentViewer.expandToLevel(item, 1);
            }
        }
    }
}
