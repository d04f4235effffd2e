/*
 * Runs a three-page export wizard whose pages write user edits straight into fields of the
 * enclosing wizard, so the pages share one state instead of passing values to each other. init()
 * loads that state from the dialog settings section and, when credentials are remembered, from
 * secure storage, and records resources from the workbench selection. addPages() then builds the
 * server, selection and advanced pages in that order, and the selection page keeps the resources
 * set and the working-set map in step with its checkbox tree. On finish, the state goes to an
 * optional configuration file and to the settings, the server version is compared, and a
 * JSONExporter is configured from the fields and called.
 */
package com.hcl.design.room.exporter.ui.wizard;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;
import com.hcl.design.room.exporter.ui.i18n.DRExporterMessages;
import com.hcl.design.room.exporter.ui.impl.Configuration;
import com.hcl.design.room.exporter.ui.impl.ExporterVersion;
import com.hcl.design.room.exporter.ui.impl.HashUtils;
import com.hcl.design.room.exporter.ui.impl.JSONExporter;
import com.hcl.design.room.exporter.ui.impl.ServerInfo;
import com.hcl.design.room.exporter.ui.impl.TextUtils;
import com.hcl.design.room.exporter.ui.impl.VersionChecker;
import com.ibm.xtools.common.ui.navigator.viewers.NavigatorCheckboxTreeViewer;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IAggregateWorkingSet;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;
import org.eclipse.ui.dialogs.IWorkingSetSelectionDialog;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.ui.internal.dialogs.WorkingSetLabelProvider;

/**
 * 
 * Wizard to export a Design from DR models. It collects the server, selection
 * and advanced settings and hands them to the JSON exporter. As an
 * IExportWizard it can be started from the workbench export UI.
 *
 */
public class DesignExportWizard extends Wizard implements IExportWizard {
	/**
	 * Third page: browser, log, cache and free-text settings, plus a button that writes the
	 * current configuration to a file on demand. Its widgets take their first values from the
	 * wizard fields in createControl(); refresh() later resyncs only the free-text box.
	 */
	class AdvancedSettings extends WizardPage {
		/**
		 * Kept as a field so refresh() can rewrite it, which requires createControl() to have
		 * built it first.
		 */
		Text extra;

		protected AdvancedSettings() {
			super(DRExporterMessages.advancedSettings);
			setTitle(DRExporterMessages.wizardPageTitle);
			setMessage(DRExporterMessages.step3Description);
		}

		@Override
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NULL);
			setControl(container);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

			GridLayout topLayout = new GridLayout();
			topLayout.marginHeight = 0;
			topLayout.marginWidth = 0;
			topLayout.verticalSpacing = 4;
			topLayout.horizontalSpacing = 0;
			container.setLayout(topLayout);

			Button openWB = new Button(container, SWT.CHECK);
			openWB.setText(DRExporterMessages.openWebBrowser);
			// The checkbox starts from the value loaded by initDialogSettings(), and both listener
			// callbacks copy the selection back, so the field is right whichever selection event
			// arrives.
			openWB.setSelection(openWebBrowser);
			openWB.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					openWebBrowser = openWB.getSelection();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					openWebBrowser = openWB.getSelection();
				}
			});

			Composite logGroup = new Composite(container, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(logGroup);
			// Two columns, a label and a stretching text, with the 1-pixel side margin from
			// newContainerLayout().
			logGroup.setLayout(newContainerLayout(2));

			Label lbl1 = new Label(logGroup, SWT.NULL);
			lbl1.setText(DRExporterMessages.wzLogFile);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).grab(false, false).applyTo(lbl1);

			final Text logFileText = new Text(logGroup, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(logFileText);
			// logFile has a value here because initDialogSettings() falls back to a default path
			// when none is stored; Text.setText does not accept null.
			logFileText.setText(logFile);
			logFileText.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					logFile = logFileText.getText();
				}
			});

			// The listeners write through DesignExportWizard.this because the local buttons
			// clearCache and clearLog shadow the wizard fields of the same name.
			final Button clearCache = new Button(container, SWT.CHECK);
			clearCache.setText(DRExporterMessages.clearCache);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(clearCache);
			clearCache.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DesignExportWizard.this.clearCache = clearCache.getSelection();
				}
			});

			// Set after the listener is attached; setSelection() does not fire a selection event,
			// so this only shows the loaded value.
			clearCache.setSelection(DesignExportWizard.this.clearCache);

			final Button clearLog = new Button(container, SWT.CHECK);
			clearLog.setText(DRExporterMessages.clearLog);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(clearLog);
			clearLog.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					DesignExportWizard.this.clearLog = clearLog.getSelection();
				}
			});
			clearLog.setSelection(DesignExportWizard.this.clearLog);

			Group extraProps = new Group(container, SWT.NULL);
			extraProps.setText(DRExporterMessages.advancedSettings);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(extraProps);
			extraProps.setLayout(newContainerLayout(1));
			// extraSettings is null when nothing was stored, so the text is only set when a value
			// exists.
			extra = new Text(extraProps, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			if (extraSettings != null) {
				extra.setText(extraSettings);
			}
			// The shared scrollBarListener shows each scroll bar only while the content is larger
			// than the box; both Resize and Modify are hooked because either the box or its text
			// can change size.
			extra.addListener(SWT.Resize, scrollBarListener);
			extra.addListener(SWT.Modify, scrollBarListener);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(extra);

			extra.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					extraSettings = extra.getText();
				}
			});

			Composite exportGroup = new Composite(container, SWT.NONE);
			// Three columns in one row: save button, path text, browse button, with 1-pixel
			// horizontal spacing.
			GridLayoutFactory.fillDefaults().numColumns(3).equalWidth(false).margins(0, 0).spacing(1, 0)
					.applyTo(exportGroup);

			GridDataFactory.fillDefaults().grab(true, false).applyTo(exportGroup);
			createSaveConfigSection(exportGroup);
		}

		/**
		 * Builds the save-to-file row. The push button saves only when saveConfigTo is non-empty
		 * and shows a confirmation only when saveConfiguration() reports that the file was
		 * written.
		 */
		void createSaveConfigSection(Composite exportGroup) {

			final Button label = new Button(exportGroup, SWT.PUSH);
			label.setText(DRExporterMessages.wzSaveConfigTo);
			label.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (saveConfigTo != null && saveConfigTo.length() > 0) {
						try {
							if (saveConfiguration())
								MessageDialog.openInformation(getShell(), DRExporterMessages.wzSaveConfig,
										DRExporterMessages.wzConfigSavedTo + " " + saveConfigTo);
						} catch (Exception ex) {
							// saveConfiguration() already shows and logs its own errors, so
							// anything caught here is only logged.
							ExporterUIPlugin.log(ex);
						}
					}
				}
			});
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(label);

			final Text text = new Text(exportGroup, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(text);
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// The path is trimmed before it is stored, so text of only spaces counts as
					// empty and disables the save button.
					saveConfigTo = text.getText().trim();
					label.setEnabled(saveConfigTo.length() > 0);
				}
			});

			final Button browse = new Button(exportGroup, SWT.PUSH);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(browse);
			browse.setText(DRExporterMessages.browse);
			browse.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dlg = new FileDialog(getShell(), SWT.SAVE);
					// Proposes config.xml and lets the native dialog confirm overwriting; a
					// cancelled dialog returns null and leaves the path unchanged.
					dlg.setFileName("config.xml");
					dlg.setOverwrite(true);
					String file = dlg.open();
					if (file != null) {
						saveConfigTo = Configuration.fixPath(file);
						// Setting the text fires the modify listener above, which stores the
						// trimmed text again and enables the save button.
						text.setText(saveConfigTo);
					}
				}
			});

			// Filled last so the modify listener runs and sets the save button state from the
			// stored path.
			if (saveConfigTo != null) {
				text.setText(saveConfigTo);
			}
		}

		void refresh() {
			// Null is shown as empty; the modify listener then stores the box text back into
			// extraSettings.
			extra.setText(extraSettings != null ? extraSettings : "");
		}
	}

	/**
	 * Page selecting the workspace resources and working sets to export. Only
	 * files accepted by isValidResource() are shown and collected.
	 */
	class SelectionSettings extends WizardPage {
		/**
		 * Checkbox tree over the workspace root; its checks are mirrored into the wizard's
		 * resources set through forceSetItemChecked() and the check listener.
		 */
		NavigatorCheckboxTreeViewer viewer;
		Text filterText;
		private Group workingSets;
		/**
		 * Lists the working sets picked in the last working-set dialog; what they resolve to is
		 * kept in workingSetMap.
		 */
		private TableViewer wsList;

		protected SelectionSettings() {
			super(DRExporterMessages.selectionSettings);
			setTitle(DRExporterMessages.wizardPageTitle);
			setMessage(DRExporterMessages.step2Description);
		}

		/**
		 * Stacks the tree, the working-set list and the filter box in a vertical sash, checks the
		 * initial selection, and leaves the page incomplete until at least one valid file is in
		 * resources.
		 */
		public void createControl(Composite parent) {
			SashForm container = new SashForm(parent, SWT.VERTICAL);
			setControl(container);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

			GridLayout topLayout = new GridLayout(1, false);
			topLayout.marginHeight = 0;
			topLayout.marginWidth = 0;
			topLayout.verticalSpacing = 4;
			topLayout.horizontalSpacing = 0;
			container.setLayout(topLayout);

			Composite treeGroup = new Composite(container, SWT.NULL);
			treeGroup.setLayout(newContainerLayout(2));

			GridDataFactory.fillDefaults().grab(true, true).applyTo(treeGroup);

			viewer = new NavigatorCheckboxTreeViewer(treeGroup, SWT.BORDER);
			// Hash lookup lets the many setChecked and setGrayChecked calls find items by element
			// quickly; JFace requires it to be set before setInput().
			viewer.setUseHashlookup(true);
			GridDataFactory.fillDefaults().grab(true, true).hint(-1, 300).applyTo(viewer.getControl());
			viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());

			// Only the standard resource content extension named by getContentProviders() is
			// enabled, so the tree shows projects, folders and files.
			viewer.enableCommonNavigatorContentProvider(getContentProviders());

			// Hides files whose extension isValidResource() rejects; folders and projects pass, so
			// one without model files still appears.
			viewer.setFilters(new ViewerFilter[] { createFilter() });

			viewer.addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					// Checking or unchecking a container cascades to all its members, which adds
					// or removes their valid files too; checking first clears the grayed state so
					// the node shows as fully checked.
					if (event.getElement() instanceof IContainer) {
						if (event.getChecked()) {
							viewer.setGrayed(event.getElement(), false);
						}
						forceSetItemChecked(viewer, (IContainer) event.getElement(), event.getChecked(), true);
					} else if (event.getElement() instanceof IFile) {
						// A single file toggles only its own membership; unchecking it marks each
						// ancestor gray-checked to show a partial selection.
						IResource resource = (IResource) event.getElement();
						updateResource(resource, event.getChecked());
						updateContainerCheckStatus(resource, event.getChecked());
					}
					// Recomputed after each change so the wizard buttons follow whether any valid
					// file is selected.
					updateComplete();
				}
			});

			createButtons(treeGroup);

			workingSets = new Group(container, SWT.NONE);
			workingSets.setText(DRExporterMessages.wzWorkingSets);
			workingSets.setLayout(newContainerLayout(1));
			GridDataFactory.fillDefaults().grab(true, true).minSize(-1, -1).applyTo(workingSets);

			wsList = new TableViewer(workingSets);
			wsList.setContentProvider(new ArrayContentProvider());
			wsList.setLabelProvider(new WorkingSetLabelProvider());
			GridDataFactory.fillDefaults().grab(true, true).applyTo(wsList.getControl());

			Group filterGroup = new Group(container, SWT.NULL);
			filterGroup.setLayout(newContainerLayout(1));
			filterGroup.setText(DRExporterMessages.filter);
			GridDataFactory.fillDefaults().grab(true, true).minSize(-1, -1).applyTo(filterGroup);

			filterText = new Text(filterGroup, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			filterText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					filter = filterText.getText();
				}
			});
			filterText.addListener(SWT.Resize, scrollBarListener);
			filterText.addListener(SWT.Modify, scrollBarListener);
			if (filter != null) {
				filterText.setText(filter);
			}

			GridDataFactory.fillDefaults().grab(true, true).applyTo(filterText);
			// Weights follow the three children in creation order: tree group 60, working-set
			// group 20, filter group 20.
			container.setWeights(new int[] { 60, 20, 20 });

			// initView() runs before the completeness check, so a workbench selection that already
			// holds valid files completes the page at once.
			initView();

			setPageComplete(false);
			updateComplete();
		}

		/**
		 * Acts only on uncheck: every ancestor up the parent chain is set gray-checked. Checking a
		 * file leaves its parents as they are.
		 */
		void updateContainerCheckStatus(IResource resource, boolean checked) {
			if (checked) {
				return;
			}
			for (IContainer tmp = resource.getParent(); tmp != null; tmp = tmp.getParent()) {
				viewer.setGrayChecked(tmp, true);
			}
		}

		/**
		 * Resets the page to the initial workbench selection: unchecks everything, empties
		 * resources, re-checks initialSelection and reloads the stored filter text.
		 */
		void refresh() {
			selectAll(viewer, false);

			resources.clear();
			initView();
			filterText.setText(filter != null ? filter : "");

			updateComplete();
		}

		void initView() {
			// Each initially selected resource is checked with its whole subtree, so selecting a
			// project collects every valid file under it.
			for (IResource res : initialSelection) {
				forceSetItemChecked(viewer, res, true, true);
			}
		}

		void updateComplete() {
			// Only the resources set counts here; files recorded just in workingSetMap do not
			// complete the page.
			setPageComplete(resources.size() > 0);
		}

		void createButtons(Composite container) {
			Composite bc = new Composite(container, SWT.NONE);
			GridDataFactory.fillDefaults().grab(false, true).applyTo(bc);
			bc.setLayout(newContainerLayout(1));

			Button selectAll = new Button(bc, SWT.PUSH);
			selectAll.setText(DRExporterMessages.wzSelectAll);
			selectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Cascades through every project in the workspace, including members the
					// filter hides, but only files with a valid extension reach resources.
					selectAll(viewer, true);
					updateComplete();
				}
			});
			GridDataFactory.fillDefaults().grab(true, false).applyTo(selectAll);

			Button deselectAll = new Button(bc, SWT.PUSH);
			deselectAll.setText(DRExporterMessages.wzDeselectAll);
			deselectAll.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					selectAll(viewer, false);
					updateComplete();
				}
			});
			GridDataFactory.fillDefaults().grab(true, false).applyTo(deselectAll);

			Button workingSets = new Button(bc, SWT.PUSH);
			workingSets.setText(DRExporterMessages.wzWorkingSets2);
			workingSets.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The working-set choice replaces the tree selection, so completeness is
					// checked again afterwards.
					openSelectWorkingSets(getShell());
					updateComplete();
				}
			});
			GridDataFactory.fillDefaults().grab(true, false).applyTo(workingSets);
		}

		/**
		 * Multi-select working-set dialog. On OK the table shows the chosen sets and
		 * selectWorkingSets() rebuilds the tree checks and workingSetMap from them; Cancel changes
		 * nothing.
		 */
		void openSelectWorkingSets(Shell shell) {
			IWorkingSetManager manager = PlatformUI.getWorkbench().getWorkingSetManager();
			IWorkingSetSelectionDialog dialog = manager.createWorkingSetSelectionDialog(shell, true);
			if (dialog.open() == Window.OK) {
				IWorkingSet[] result = dialog.getSelection();
				if (result != null && result.length > 0) {
					wsList.setInput(Arrays.asList(result));
				} else {
					wsList.setInput(Collections.emptyList());
				}
				selectWorkingSets(result);
			}
		}

		/**
		 * Pairs a working-set element with the non-aggregate set it came from, so the queue can
		 * tell elements from sets and file results are filed under the right set.
		 */
		class WSEntry {
			final IWorkingSet ws;
			final IAdaptable item;

			WSEntry(IWorkingSet ws, IAdaptable item) {
				this.ws = ws;
				this.item = item;
			}
		}

		/**
		 * Breadth-first walk over the chosen sets: aggregate sets expand into their components,
		 * other sets into WSEntry items. Everything is unchecked and the map cleared first, so the
		 * result reflects only this choice.
		 */
		void selectWorkingSets(IWorkingSet[] result) {
			selectAll(viewer, false);
			DesignExportWizard.this.workingSetMap.clear();

			Deque<Object> deque = new ArrayDeque<>();
			deque.addAll(Arrays.asList(result));
			while (!deque.isEmpty()) {
				// poll() takes from the head and addAll() appends, so sets are handled in
				// selection order and nested components after the sets already queued.
				Object curr = deque.poll();
				if (curr instanceof IWorkingSet) {
					IWorkingSet ws = (IWorkingSet) curr;
					if (ws.isAggregateWorkingSet()) {
						IAggregateWorkingSet aws = (IAggregateWorkingSet) ws;
						IWorkingSet[] nested = aws.getComponents();
						if (nested != null && nested.length != 0) {
							deque.addAll(Arrays.asList(nested));
						}
						// An aggregate set contributes no entries of its own, only through its
						// components.
						continue;
					}
					// For example, a set holding two projects queues two WSEntry items tagged with
					// that set.
					Arrays.asList(ws.getElements()).forEach(item -> deque.add(new WSEntry(ws, item)));

				} else if (curr instanceof WSEntry) {
					WSEntry entry = (WSEntry) curr;

					// Elements that do not adapt to IResource give null and fail both instanceof
					// tests below, so they are skipped.
					IResource res = (IResource) entry.item.getAdapter(IResource.class);
					if (res instanceof IProject) {
						IProject proj = (IProject) res;
						// A project is checked with its whole subtree, which adds its valid files
						// to resources, and is also recorded under its set.
						forceSetItemChecked(viewer, res, true, true);
						DesignExportWizard.this.workingSetMap
								.computeIfAbsent(entry.ws, k -> new LinkedHashSet<IResource>()).add(proj);
					} else if (res instanceof IFile && res.getLocationURI() != null) {
						// A file with a location is recorded under its set but not checked in the
						// tree, so it enters workingSetMap only; folders match neither branch and
						// are ignored. Each set keeps one insertion-ordered LinkedHashSet, so
						// duplicates collapse.
						Set<IResource> resources = DesignExportWizard.this.workingSetMap.get(entry.ws);
						if (resources == null) {
							resources = new LinkedHashSet<IResource>();
							DesignExportWizard.this.workingSetMap.put(entry.ws, resources);
						}
						resources.add(res);
					}
				}
			}
		}

		void selectAll(CheckboxTreeViewer viewer, boolean status) {
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				forceSetItemChecked(viewer, project, status, true);
			}
		}

		/**
		 * Adds or removes item in resources (addResource() keeps only valid files), sets its
		 * check, and with processNested recurses depth-first into members(). A failure listing
		 * members is logged and that subtree skipped; the rest is still updated.
		 */
		void forceSetItemChecked(CheckboxTreeViewer viewer, IResource item, boolean status, boolean processNested) {
			if (status) {
				addResource(item);
			} else {
				removeResource(item);
			}
			viewer.setChecked(item, status);
			if (processNested && item instanceof IContainer) {
				try {
					for (IResource nested : ((IContainer) item).members()) {
						forceSetItemChecked(viewer, nested, status, processNested);
					}
				} catch (CoreException e) {
					ExporterUIPlugin.log(e);
				}

			}
		}

		ViewerFilter createFilter() {
			return new ViewerFilter() {
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					if (element instanceof IFile) {
						return isValidResource(element);
					}
					return true;
				}
			};
		}
	}

	/**
	 * First page: server URL, insecure flag, design name and optional local configuration name.
	 * The page is complete only with a non-empty URL and, while local configuration export is on,
	 * a non-empty configuration name.
	 */
	class ServerSettings extends WizardPage {
		Label urlInfo;
		Text url;
		Button insecChk;
		Text passwordText;
		Text designNameText;
		Button browseButton;
		private Button exportLocalConfigurationCheck;
		private Text localConfigurationText;

		protected ServerSettings() {
			super(DRExporterMessages.serverSettings);
			setTitle(DRExporterMessages.wizardPageTitle);
			setMessage(DRExporterMessages.step1Description);
		}

		/**
		 * updateButtons() runs once after all widgets exist, setting the first enabled states and
		 * completion from the loaded settings.
		 */
		public void createControl(Composite parent) {
			Composite container = new Composite(parent, SWT.NULL);
			setControl(container);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(container);

			GridLayout topLayout = new GridLayout();
			topLayout.marginHeight = 0;
			topLayout.marginWidth = 0;
			topLayout.verticalSpacing = 4;
			topLayout.horizontalSpacing = 0;
			container.setLayout(topLayout);

			// server section
			createServerSection(container);

			// Design section
			Composite designNameGroup = new Composite(container, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(designNameGroup);
			designNameGroup.setLayout(newContainerLayout(3));

			Label lbl1 = new Label(designNameGroup, SWT.NULL);
			lbl1.setText(DRExporterMessages.designName);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(lbl1);
			designNameText = new Text(designNameGroup, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, true).applyTo(designNameText);
			// designName has a value here because initDialogSettings() defaults it through or().
			designNameText.setText(designName);
			designNameText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// An emptied box stores the default instead of an empty string, e.g. clearing
					// the field sets designName to Design while the box stays blank. Each edit
					// re-arms the one-time character check run on focus loss.
					designName = or(designNameText.getText(), "Design");
					checkDesignName = true;
				}
			});

			designNameText.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					// Checks the stored name, not the box text, so an emptied box is checked as
					// the default name.
					checkDesignName(designName);
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});

			browseButton = new Button(designNameGroup, SWT.PUSH);
			browseButton.setText(DRExporterMessages.browse);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(browseButton);
			browseButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					getDesignFromServer();
				}
			});

			createLocalConfigurationSection(container);

			updateButtons();
		}

		void createLocalConfigurationSection(Composite container) {
			Group localConfigurationGroup = new Group(container, SWT.SHADOW_NONE);
			localConfigurationGroup.setText(DRExporterMessages.localConfiguration);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(localConfigurationGroup);
			localConfigurationGroup.setLayout(GridLayoutFactory.swtDefaults().numColumns(2).create());
			exportLocalConfigurationCheck = new Button(localConfigurationGroup, SWT.CHECK);
			exportLocalConfigurationCheck.setText(DRExporterMessages.exportLocalConfiguration);
			exportLocalConfigurationCheck.setSelection(exportLocalConfiguration);
			GridDataFactory.swtDefaults().span(2, 1).applyTo(exportLocalConfigurationCheck);
			Label localConfigurationLabel = new Label(localConfigurationGroup, SWT.NULL);
			localConfigurationLabel.setText(DRExporterMessages.localConfigurationLabel);
			localConfigurationText = new Text(localConfigurationGroup, SWT.SINGLE | SWT.BORDER);
			if (localConfiguration != null) {
				localConfigurationText.setText(localConfiguration);
			}
			// The name is editable only while the export checkbox is ticked; the checkbox listener
			// keeps the two in step.
			localConfigurationText.setEnabled(exportLocalConfigurationCheck.getSelection());
			GridDataFactory.fillDefaults().grab(true, false).applyTo(localConfigurationText);

			exportLocalConfigurationCheck.addListener(SWT.Selection, e -> {
				// The assignment inside the call stores the flag and enables the text at once;
				// updateButtons() then re-evaluates completion, since an empty name blocks the
				// page only while this flag is set.
				localConfigurationText.setEnabled(exportLocalConfiguration = exportLocalConfigurationCheck.getSelection());
				updateButtons();
			});

			localConfigurationText.addListener(SWT.Modify, e -> {
				localConfiguration = localConfigurationText.getText();
				updateButtons();
				// Re-armed after updateButtons(), so the character warning waits for focus loss
				// instead of firing on each keystroke; the first updateButtons() in
				// createControl() consumes the initial true.
				checkLocalConfigName = true;
			});

			localConfigurationText.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					checkLocalConfigurationName(localConfigurationText.getText());
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
		}

		/**
		 * Builds user, password and remember-credentials controls bound to the wizard fields.
		 * Typing a user name looks up that user's stored password and fills the password box when
		 * one exists; an unknown user leaves the box as it was.
		 */
		void createUserCredentialSection(Composite container) {
			Group auth = new Group(container, SWT.NONE);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(auth);
			auth.setText(DRExporterMessages.authentication);
			auth.setLayout(newContainerLayout(2, 4));

			// user name
			Label userID = new Label(auth, SWT.NULL);
			userID.setText(DRExporterMessages.userID);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(userID);
			final Text userIDText = new Text(auth, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, true).applyTo(userIDText);
			if (user != null) {
				userIDText.setText(user);
			}

			userIDText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					user = userIDText.getText();
					// getPassword() returns an empty array for an empty name or a lookup failure,
					// so the length test covers every miss.
					byte[] hint = getPassword(user);
					if (hint.length > 0) {
						passwordText.setText(new String(hint));
					}
				}
			});

			// user password
			Label passwordLabel = new Label(auth, SWT.NULL);
			passwordLabel.setText(DRExporterMessages.password);
			GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.TOP).applyTo(passwordLabel);
			passwordText = new Text(auth, SWT.PASSWORD | SWT.BORDER);
			GridDataFactory.fillDefaults().align(SWT.FILL, SWT.TOP).grab(true, true).applyTo(passwordText);
			if (password != null) {
				passwordText.setText(new String(password));
			}

			passwordText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// Stored as bytes in the platform default charset; new String() reads them
					// back in the same charset.
					password = passwordText.getText().getBytes();
				}
			});

			// remember creds
			final Button rcred = new Button(auth, SWT.CHECK);
			rcred.setText(DRExporterMessages.rememberCred);
			rcred.setSelection(rememberCred);
			rcred.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					rememberCred = rcred.getSelection();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		void refresh() {
			// Requires createControl() to have run and serverURL to be non-null, since
			// Text.setText does not accept null. Setting the text fires the modify listener, which
			// calls updateButtons() too.
			url.setText(serverURL);
			url.update();
			updateButtons();
		}

		void createServerSection(Composite container) {
			Group server = new Group(container, SWT.NULL);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(server);
			server.setText(DRExporterMessages.serverURLGroup);
			server.setLayout(newContainerLayout(1, 4));

			Composite urlGroup = new Composite(server, SWT.NONE);
			urlGroup.setLayout(newContainerLayout(1));
			GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(urlGroup);

			url = new Text(urlGroup, SWT.SINGLE | SWT.BORDER);
			GridDataFactory.fillDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(url);
			url.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					serverURL = url.getText();
					updateButtons();
				}
			});

			// A null URL leaves the box empty, and the page stays incomplete until a URL is typed.
			if (serverURL != null) {
				url.setText(serverURL);
			}

			urlInfo = new Label(urlGroup, SWT.WRAP);
			urlInfo.setText(DRExporterMessages.wzNoConnection);
			GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(urlInfo);

			insecChk = new Button(urlGroup, SWT.CHECK);
			insecChk.setText(DRExporterMessages.wzInsecure);
			insecChk.setSelection(insecure);

			insecChk.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					insecure = insecChk.getSelection();
				}

				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
		}

		/**
		 * Design name controls are enabled only with a URL, because browsing fetches designs from
		 * it. The null checks matter because url's modify listener fires from
		 * createServerSection() before these widgets exist. For example, URL set with export off
		 * completes the page; URL set, export on and an empty name does not.
		 */
		void updateButtons() {
			boolean bIsServerURLCorrect = isServerURLCorrect();

			if (browseButton != null) {
				browseButton.setEnabled(bIsServerURLCorrect);
			}

			if (designNameText != null) {
				designNameText.setEnabled(bIsServerURLCorrect);
			}

			// Both checks are one-shot: they only warn when an edit re-armed their flag, and they
			// clear it.
			checkDesignName(designName);
			checkLocalConfigurationName(localConfiguration);

			setPageComplete(bIsServerURLCorrect
					&& (!exportLocalConfiguration || localConfiguration != null && !localConfiguration.isEmpty()));
		}

		/**
		 * The flag is cleared before the test, so the same text is not reported again until it is
		 * edited. Ampersands in the character list are doubled because SWT labels treat a single
		 * one as a mnemonic marker.
		 */
		void checkLocalConfigurationName(String text) {
			if (!checkLocalConfigName) {
				return;
			}
			checkLocalConfigName = false;
			if (TextUtils.hasCLMUnsupportedChars(text)) {
				MessageDialog.openWarning(getShell(), DRExporterMessages.wzCheckGCNameTitle,
						NLS.bind(DRExporterMessages.wzInvalidCharsInGC, TextUtils.getCLMUnsupportedChars().replaceAll("&", "&&")));
			}
		}

		/**
		 * Same one-shot rule as checkLocalConfigurationName(), applied to the design name.
		 */
		void checkDesignName(String text) {
			if (!checkDesignName) {
				return;
			}
			checkDesignName = false;
			if (TextUtils.hasCLMUnsupportedChars(text)) {
				MessageDialog.openWarning(getShell(), DRExporterMessages.wzCheckDesignNameTitle,
						NLS.bind(DRExporterMessages.wzInvalidCharsInDesignName, TextUtils.getCLMUnsupportedChars().replaceAll("&", "&&")));
			}
		}

		/**
		 * Only checks that the string is non-empty; its form is not validated here.
		 */
		boolean isServerURLCorrect() {
			if (serverURL == null || serverURL.length() == 0) {
				return false;
			}
			return true;
		}

		/**
		 * Opens a filtering list of design names fetched from serverURL with the current insecure
		 * flag. On OK the picked name replaces designName and the text box, whose modify listener
		 * stores it again and re-arms the name check.
		 */
		protected void getDesignFromServer() {
			FilteredItemsSelectionDialog dlg = new FilteredItemsSelectionDialog(Display.getDefault().getActiveShell(), true) {
				{
					setMessage("Select existing design");
					setTitle("Select existing design");
					setListLabelProvider(new LabelProvider());
					setDetailsLabelProvider(new LabelProvider());
				}

				@Override
				protected IStatus validateItem(Object item) {
					// Every listed name is accepted as it is.
					return Status.OK_STATUS;
				}

				@Override
				protected Comparator<String> getItemsComparator() {
					return new Comparator<String>() {
						@Override
						public int compare(String o1, String o2) {
							// Plain String order, so names sort case-sensitively, e.g. Zeta before
							// alpha.
							return o1.compareTo(o2);
						}
					};
				}

				@Override
				public String getElementName(Object item) {
					return (String) item;
				}

				@Override
				protected IDialogSettings getDialogSettings() {
					return ExporterUIPlugin.getDefault().getDialogSettings();
				}

				@Override
				protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
						IProgressMonitor progressMonitor) throws CoreException {
					// -1 is the monitor's unknown amount of work, so progress shows as
					// indeterminate while designs are fetched.
					progressMonitor.beginTask("Fetching design", -1);
					try {
						new ServerInfo().setURL(serverURL, insecure).fetch(progressMonitor).getDesigns()
								.forEach(design -> contentProvider.add(design, itemsFilter));
					} catch (Exception e) {
						// Any fetch failure is wrapped in an error CoreException so the dialog can
						// report it.
						throw new CoreException(new Status(IStatus.ERROR, ExporterUIPlugin.PLUGIN_ID, e.getLocalizedMessage(), e));
					}
					progressMonitor.done();
				}

				@Override
				protected ItemsFilter createFilter() {
					return new ItemsFilter() {
						{
							// Combines several match rules, including case-sensitive matching; the
							// pattern comes from the dialog's pattern box when it has text.
							SearchPattern searchPattern = new SearchPattern(SearchPattern.RULE_PATTERN_MATCH | SearchPattern.RULE_EXACT_MATCH
									| SearchPattern.RULE_PREFIX_MATCH | SearchPattern.RULE_CAMELCASE_MATCH
									| SearchPattern.RULE_CASE_SENSITIVE | SearchPattern.RULE_BLANK_MATCH);
							patternMatcher = searchPattern;

							String stringPattern = "";
							if (((Text) getPatternControl()).getText() != null) {
								stringPattern = ((Text) getPatternControl()).getText();
							}
							patternMatcher.setPattern(stringPattern);
						}

						@Override
						public boolean matchItem(Object item) {
							// Null, empty or * patterns match everything, so the initial * lists
							// every design.
							if (getPattern() == null || getPattern().equals("*") || getPattern().length() == 0) {
								return true;
							}
							return matches(getElementName(item));
						}

						@Override
						public boolean isConsistentItem(Object item) {
							return true;
						}
					};
				}

				@Override
				protected Control createExtendedContentArea(Composite parent) {
					return null;
				}

			};

			// FULL_SELECTION selects the whole initial * so typing replaces it.
			dlg.setInitialPattern("*", FilteredItemsSelectionDialog.FULL_SELECTION);
			if (dlg.open() == Window.OK) {
				designName = (String) dlg.getFirstResult();
				designNameText.setText(designName);

			}
		}
	}

	/**
	 * Names both the dialog settings section and the secure storage node, so plain settings and
	 * credentials sit under the same key.
	 */
	static final String SETTINGS_SECTION = "DesignExportWizard";
	static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";
	ServerSettings page1;
	SelectionSettings page2;
	AdvancedSettings page3;

	IWorkbench workbench;
	IStructuredSelection selection;
	String designName;
	String serverURL;
	boolean insecure;
	String user;
	String logFile;
	/**
	 * Each assignment in this class stores a non-null array, so new String(password) in
	 * performFinish() has a value.
	 */
	byte[] password = new byte[0];
	boolean rememberCred;

	/**
	 * Returns true without contacting anything when no URL is set or it does not start with http.
	 * Otherwise it asks the server for its internal version and needs an exact string match with
	 * ExporterVersion.getNum(), e.g. server 12 and local 12 pass, 12 and 13 fail. An empty server
	 * version gets the generic incompatibility message, any other mismatch the one naming both
	 * numbers.
	 */
	boolean isVersionCorrect() {
		if (serverURL == null) {
			return true;
		}
		if (!serverURL.trim().startsWith("http")) {
			// non-HTTP targets skip the version check
			return true;
		}
		VersionChecker checker = new VersionChecker().setURL(serverURL, insecure).fetch(new NullProgressMonitor());
		boolean verdict = checker.getInternalVersion().equals(String.valueOf(ExporterVersion.getNum()));
		if (!verdict) {
			if (checker.getInternalVersion().length() == 0) {
				MessageDialog.openError(getShell(), DRExporterMessages.wizardTitle, DRExporterMessages.wzIncompatibleVersions2);
			} else {
				MessageDialog.openError(getShell(), DRExporterMessages.wizardTitle,
						NLS.bind(DRExporterMessages.wzIncompatibleVersions, checker.getInternalVersion(), ExporterVersion.getNum()));
			}
		}
		return verdict;
	}

	/**
	 * Valid files checked in the tree, in insertion order; this set goes to both the exporter and
	 * the saved configuration.
	 */
	final Set<IResource> resources = new LinkedHashSet<>();
	/**
	 * Resources from the workbench selection given to init(); SelectionSettings re-checks them in
	 * initView() and refresh().
	 */
	final Set<IResource> initialSelection = new HashSet<>();
	/**
	 * Maps each non-aggregate working set to its projects and files in the order found; rebuilt
	 * from scratch on each working-set choice.
	 */
	final Map<IWorkingSet, Set<IResource>> workingSetMap = new LinkedHashMap<>();

	String filter;
	boolean clearLog;

	boolean clearCache;
	String extraSettings;
	String saveConfigTo;
	String localConfiguration;
	boolean exportLocalConfiguration;
	boolean openWebBrowser;
	/**
	 * Start true so the first validation pass runs once; edits set them again and each check
	 * clears its own.
	 */
	boolean checkDesignName = true;
	boolean checkLocalConfigName = true;

	@Override
	public void init(IWorkbench w, IStructuredSelection s) {
		workbench = w;
		selection = s;
		setWindowTitle(DRExporterMessages.wizardTitle);
		setNeedsProgressMonitor(false);
		initDialogSettings(createDialogSettings());
		setInitialSelection();
	}

	void setInitialSelection() {
		// instanceof also rejects null, so a missing selection adds nothing.
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Iterator<?> it = ss.iterator(); it.hasNext();) {
				Object next = it.next();
				// Only elements that are IResource instances are taken; other selected objects are
				// ignored.
				if (next instanceof IResource) {
					initialSelection.add((IResource) next);
				}
			}
		}
	}

	/**
	 * Returns v2 when v1 is null or its string form is empty, e.g. or("", "Design") gives Design
	 * and or("X", "Design") gives X.
	 */
	static <T> T or(T v1, T v2) {
		return v1 == null || v1.toString().length() <= 0 ? v2 : v1;
	}

	void initDialogSettings(IDialogSettings settings) {
		try {
			// getBoolean() gives false for a missing key and get() gives null, which the pages
			// treat as empty or unset.
			rememberCred = settings.getBoolean("rememberCred");
			serverURL = settings.get("serverURL");
			insecure = settings.getBoolean("insecure");
			designName = or(settings.get("designName"), "Design");
			logFile = or(settings.get("logFile"), "${workspace_loc}/drexport.log");
			clearLog = settings.getBoolean("clearLog");
			clearCache = settings.getBoolean("clearCache");
			extraSettings = settings.get("extraSettings");
			filter = settings.get("filter");
			saveConfigTo = settings.get("saveConfigTo");
			exportLocalConfiguration = settings.getBoolean("exportLocalConfiguration");
			localConfiguration = settings.get("localConfiguration");
			openWebBrowser = settings.getBoolean("openWebBrowser");
			// Secure storage is read last, so the settings above are kept when it fails.
			ISecurePreferences securePref = SecurePreferencesFactory.getDefault().node(SETTINGS_SECTION);
			// Credentials are read only when rememberCred was stored as true; otherwise both are
			// cleared.
			user = rememberCred ? securePref.get("user", "") : "";
			password = rememberCred ? getPassword(user) : new byte[0];
		} catch (Exception e) {
			ExporterUIPlugin.getDefault().getLog()
					.log(new Status(IStatus.ERROR, ExporterUIPlugin.PLUGIN_ID, e.getLocalizedMessage(), e));
		}

	}

	/**
	 * Reads the byte array stored under the HashUtils.sha1 key of the user name in the wizard's
	 * secure node. A null or empty name and any storage failure give an empty array, never null.
	 */
	byte[] getPassword(String user) {
		if (user != null && user.length() > 0) {
			try {
				ISecurePreferences securePref = SecurePreferencesFactory.getDefault().node(SETTINGS_SECTION);
				String key = HashUtils.sha1(user);
				return securePref.getByteArray(key, new byte[0]);
			} catch (Exception e) {

			}
		}
		return new byte[0];
	}

	public void addPages() {
		// The order of the addPage() calls fixes the page order.
		super.addPages();
		page1 = new ServerSettings();
		page2 = new SelectionSettings();
		page3 = new AdvancedSettings();

		addPage(page1);
		addPage(page2);
		addPage(page3);
	}

	/**
	 * Writes the fields back under the keys initDialogSettings() reads. localConfiguration and
	 * saveConfigTo are written only when in use, so an earlier stored value survives otherwise.
	 * Credentials, with the password encrypted, are written only with rememberCred; unticking it
	 * stops loading them but leaves stored ones in place.
	 */
	void saveSettings() {
		getDialogSettings().put("serverURL", serverURL);
		getDialogSettings().put("insecure", insecure);
		getDialogSettings().put("designName", designName);
		getDialogSettings().put("logFile", logFile);
		getDialogSettings().put("clearLog", clearLog);
		getDialogSettings().put("clearCache", clearCache);
		getDialogSettings().put("extraSettings", extraSettings);
		getDialogSettings().put("filter", filter);
		getDialogSettings().put("rememberCred", rememberCred);
		getDialogSettings().put("exportLocalConfiguration", exportLocalConfiguration);
		getDialogSettings().put("openWebBrowser", openWebBrowser);

		if (exportLocalConfiguration) {
			getDialogSettings().put("localConfiguration", localConfiguration);
		}

		if (saveConfigTo != null) {
			getDialogSettings().put("saveConfigTo", saveConfigTo);
		}
		try {
			if (rememberCred) {
				ISecurePreferences securePref = SecurePreferencesFactory.getDefault().node(SETTINGS_SECTION);
				if (user != null) {
					securePref.put("user", user, false);
				}
				if (password != null && user != null) {
					securePref.putByteArray(HashUtils.sha1(user), password, true);
				}
				// flush() persists the secure node to its backing store.
				securePref.flush();
			}
		} catch (Exception e) {
			ExporterUIPlugin.getDefault().getLog()
					.log(new Status(IStatus.ERROR, ExporterUIPlugin.PLUGIN_ID, e.getLocalizedMessage(), e));
		}
	}

	@Override
	public boolean canFinish() {
		return super.canFinish();
	}

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

	/**
	 * Saves the configuration file and settings before the version check, so they are kept even
	 * when the check fails and the wizard stays open. On success it configures JSONExporter from
	 * the shared fields, passing the local configuration name only when its export is on, and
	 * returns true after call().
	 */
	public boolean performFinish() {
		saveConfiguration();
		saveSettings();
		if (!isVersionCorrect()) {
			return false;
		}
		new JSONExporter()
				.setTargetURL(serverURL).setInsecure(insecure).setDesignName(designName).setUser(user, new String(password))
				.setResources(resources).setLogFile(logFile).setClearCache(clearCache).setClearLog(clearLog)
				.setExtraSettings(extraSettings).setFilter(filter)
				.setWorkingSets(Configuration.convert(workingSetMap))
				.setLocalConfiguration(exportLocalConfiguration ? localConfiguration : null)
				.setCompletionCallback(new JSONExporter.CompletionCallback() {
					@Override
					public void done(JSONExporter exporter) {
						// Does nothing unless the browser option was ticked; a report whose status
						// is not OK also skips the browser.
						if (openWebBrowser) {
							JSONExporter.Report report = exporter.getReport();
							if (!report.status.isOK()) {
								return;
							}
							IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
							try {
								String url = exporter.getDesignURL();
								support.createBrowser(url).openURL(new URL(url));
							} catch (PartInitException | MalformedURLException | UnsupportedEncodingException e) {
								// Failures building or opening the URL are logged, not shown.
								ExporterUIPlugin.getDefault().getLog()
										.log(new Status(IStatus.ERROR, ExporterUIPlugin.PLUGIN_ID, e.getLocalizedMessage(), e));
							}
						}
					}
				}).call();
		return true;
	}

	/**
	 * Gets or creates the wizard's own section in the plugin settings and installs it as this
	 * wizard's dialog settings, so saveSettings() writes to the same section init() reads.
	 */
	public IDialogSettings createDialogSettings() {
		IDialogSettings settings = ExporterUIPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(SETTINGS_SECTION);
		if (section == null) {
			section = settings.addNewSection(SETTINGS_SECTION);
		}
		setDialogSettings(section);
		return section;
	}

	/**
	 * Columns are not forced to equal width; the side margin is 1 pixel.
	 */
	static GridLayout newContainerLayout(int cols) {
		GridLayout result = new GridLayout(cols, false);
		result.marginWidth = 1;
		return result;
	}

	static GridLayout newContainerLayout(int cols, int mw) {
		GridLayout result = new GridLayout(cols, false);
		result.marginWidth = mw;
		return result;
	}

	static List getContentProviders() {
		return Collections.singletonList("org.eclipse.ui.navigator.resourceContent");
	}

	/**
	 * Accepts only files whose extension matches one of four model types, ignoring case, e.g.
	 * Model.EMX passes while Model.txt or any folder fails. getFileExtension() gives null for
	 * names without a dot, which matches none.
	 */
	static boolean isValidResource(Object element) {
		if (element instanceof IFile) {
			String ext = ((IFile) element).getFileExtension();
			if ("emx".equalsIgnoreCase(ext) || "bpx".equalsIgnoreCase(ext) || "topology".equalsIgnoreCase(ext)
					|| "topologyv".equalsIgnoreCase(ext)) {
				return true;
			}
		}
		return false;
	}

	void addResource(IResource resource) {
		// Other resources are ignored, so cascading over folders adds only model files; the set
		// keeps first-insertion order and drops duplicates.
		if (isValidResource(resource)) {
			this.resources.add(resource);
		}
	}

	void removeResource(IResource resource) {
		// Removing something absent changes nothing, so unchecking folders or already removed
		// files is harmless.
		this.resources.remove(resource);
	}

	void updateResource(IResource resource, boolean status) {
		if (status) {
			addResource(resource);
		} else {
			removeResource(resource);
		}
	}

	/**
	 * Does nothing when no path is set. Failures are shown in a dialog and logged rather than
	 * thrown, so performFinish() continues even if this save fails; the result tells whether the
	 * file was written.
	 */
	boolean saveConfiguration() {
		try {
			if (saveConfigTo == null || saveConfigTo.length() == 0) {
				return false;
			}
			// Built from the same fields performFinish() uses; user name and password are not part
			// of the saved configuration.
			new Configuration()
					.setDesignName(designName).setExtraSettings(extraSettings).setFilter(filter)
					.setServerURL(serverURL).setLogFile(logFile).addResources(resources).addWorkingSets(workingSetMap)
					.setInsecure(insecure).setLocalConfiguration(localConfiguration).save(saveConfigTo);
			return true;
		} catch (Exception e) {
			MessageDialog.openError(getShell(), "Saving export configuration",
					"Failed to save configuration. See error log for details");
			ExporterUIPlugin.log(e);
		}
		return false;
	}

	/**
	 * Shared by the multi-line boxes: compares the box's outer size with the size its content
	 * needs and shows a bar only when the content does not fit, e.g. a 300-pixel-wide box holding
	 * a line that needs 400 pixels gets a horizontal bar. On Modify it also lays out the parent
	 * again and scrolls to the caret so typing stays visible.
	 */
	final Listener scrollBarListener = new Listener() {
		public void handleEvent(Event event) {
			Text t = (Text) event.widget;
			Rectangle r1 = t.getClientArea();
			Rectangle r2 = t.computeTrim(r1.x, r1.y, r1.width, r1.height);
			Point p = t.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
			t.getHorizontalBar().setVisible(r2.width <= p.x);
			t.getVerticalBar().setVisible(r2.height <= p.y);
			if (event.type == SWT.Modify) {
				t.getParent().layout(true);
				t.showSelection();
			}
		}
	};
}
