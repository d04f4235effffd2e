/*
 * Provides a two-page Eclipse import wizard that signs in to a server and imports links for chosen
 * projects. The login page builds an OAuthCommunicator from the typed credentials and treats a GET
 * on the server's apiversion segment as the login check. The selection page then uses that
 * communicator to list one project per group and record which projects were picked. Finish
 * schedules a WorkspaceJob that hands the communicator, projects, URL and user to Importer. Both
 * pages share the wizard's fields, and any edit on the login page clears the login flag and the
 * project choice, so a new login is needed.
 */
package com.hcl.design.room.importer.links.wizard;

import com.hcl.design.room.importer.links.i18n.Messages;
import com.hcl.design.room.importer.links.internal.DRImportLinksPlugin;
import com.hcl.design.room.importer.links.internal.ImportLogger;
import com.hcl.design.room.importer.links.internal.Importer;
import com.ibm.xtools.rmpc.groups.IGroupData;
import com.ibm.xtools.rmpc.groups.IProjectData;
import com.ibm.xtools.rmpc.groups.RmpsGroupsServiceFactory;
import com.ibm.xtools.rmpx.common.util.UriUtils;
import com.ibm.xtools.rmpx.oauth.IUserCredentials;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicator;
import com.ibm.xtools.rmpx.oauth.OAuthCommunicatorException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class DMLinkImportWizard extends Wizard implements IImportWizard {

	/**
	 * Names both the dialog settings section and the secure preferences node, so loading and
	 * saving must use this same key.
	 */
	static final String SETTINGS_SECTION = "DMLinkImportWizard";
	static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";

	/**
	 * The page is complete only after a successful login, and it becomes incomplete again on any
	 * edit to the server, user or password.
	 */
	class DMLoginPage extends WizardPage implements IWizardPage {

		Combo serverCombo;
		Text userText;
		Text passwdText;
		Text loginInfo;
		Button loginButton;

		DMLoginPage() {
			super(Messages.wzLoginPage);
			setTitle(Messages.wzLogin);
			setDescription(Messages.wzDescription);
		}

		final ModifyListener loginEnabler = new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				serverURL = normalizeURL(serverCombo.getText());
				user = userText.getText();
				clearLoginState();
				setPageComplete(false);
				updateLoginEnabled();
			}
		};

		@Override
		public void createControl(final Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
			setControl(composite);
			GridData gridData = GridDataFactory.fillDefaults().grab(true, false).create();

			new Label(composite, SWT.NONE).setText(Messages.wzServer);
			serverCombo = new Combo(composite, SWT.BORDER);
			serverCombo.setLayoutData(gridData);
			// The saved URL is loaded by init before this page is built, and it can be null if it
			// was never saved.
			if (serverURL != null && serverURL.length() > 0) {
				serverCombo.setText(serverURL);
			}

			new Label(composite, SWT.NONE).setText(Messages.wzUser);
			userText = new Text(composite, SWT.BORDER);
			userText.setLayoutData(GridDataFactory.fillDefaults().create());
			userText.setText(user);

			new Label(composite, SWT.NONE).setText(Messages.wzPassword);
			passwdText = new Text(composite, SWT.PASSWORD | SWT.BORDER);
			passwdText.setLayoutData(GridDataFactory.fillDefaults().create());
			passwdText.addModifyListener(loginEnabler);

			loginButton = new Button(composite, SWT.PUSH);
			loginButton.setText(Messages.wzLogin);
			loginButton.setLayoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.BEGINNING).create());
			loginButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(final SelectionEvent e) {
				}

				@Override
				public void widgetSelected(final SelectionEvent e) {
					try {
						// Runs on the UI thread (fork false) and cannot be cancelled, so login()
						// can write into loginInfo directly.
						getWizard().getContainer().run(false, false, new IRunnableWithProgress() {

							@Override
							public void run(final IProgressMonitor monitor)
									throws InvocationTargetException, InterruptedException {
								login();
							}
						});

					} catch (InvocationTargetException | InterruptedException e1) {
						DRImportLinksPlugin.log(e1);
					}
					// On failure login() has already put the error text into loginInfo, so only
					// success is reported here.
					if (loggedIn.get()) {
						loginInfo.setText(MessageFormat.format(Messages.wzLoggedIn, user, serverURL));
					}
					setPageComplete(loggedIn.get());
				}
			});
			loginInfo = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL);
			loginInfo.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
			loginInfo.setText(Messages.wzLoggedOut);
			// These listeners are added after the saved URL and user are filled in, so the prefill
			// does not clear state or fire the listener.
			serverCombo.addModifyListener(loginEnabler);
			userText.addModifyListener(loginEnabler);
			setPageComplete(false);
		}

		/**
		 * The button is enabled only when all three fields are non-empty; whitespace counts as
		 * content.
		 */
		void updateLoginEnabled() {
			boolean enabled = !serverCombo.getText().isEmpty() && !userText.getText().isEmpty()
					&& !passwdText.getText().isEmpty();
			loginButton.setEnabled(enabled);
		}

		/**
		 * Captures the field text at call time, so later edits are not seen by the returned
		 * credentials.
		 */
		public IUserCredentials getUserCredentials() {
			final String user = userText.getText();
			final String passwd = passwdText.getText();
			return new IUserCredentials() {

				@Override
				public String getUserId() {
					return user;
				}

				@Override
				public String getPassword() {
					return passwd;
				}
			};

		}

		boolean login() {
			// Any field edit clears loggedIn, so an early return here means the credentials have
			// not changed since the last success.
			if (loggedIn.get()) {
				// already logged in
				return true;
			}
			// Logs out the previous session before it is replaced, so only one communicator is
			// live.
			if (communicator != null) {
				communicator.logout();
				communicator = null;
			}
			final String user = userText.getText();
			final String passwd = passwdText.getText();
			communicator = new OAuthCommunicator(new IUserCredentials() {

				@Override
				public String getUserId() {
					return user;
				}

				@Override
				public String getPassword() {
					return passwd;
				}
			});
			try {
				// Builds the probe URL from the raw combo text by appending the apiversion
				// segment. Success is decided only by execute returning without an
				// OAuthCommunicatorException.
				String versionUrl = serverCombo.getText();
				versionUrl = UriUtils.appendSegmentToUrl(versionUrl, "apiversion", false);
				HttpGet versionGet = new HttpGet(versionUrl);
				HttpResponse response = communicator.execute(versionGet);
				// The response body is not needed, so the connection is released at once.
				communicator.cleanupConnections(response);
				loggedIn.set(true);
				return true;

			} catch (OAuthCommunicatorException e) {

				// Shows the error on the page and discards the communicator, so the next attempt
				// starts with a fresh one.
				loginInfo.setText(ImportLogger.asText(e));
				DRImportLinksPlugin.log("Failed to login to RSA-DM", e);
				clearLoginState();
				communicator = null;
			}
			return false;
		}
	}

	class SelectionPage extends WizardPage {

		TableViewer viewer;
		/**
		 * Holds the array last given to the viewer; Select All uses it as the chosen projects.
		 */
		IProjectData[] currentInput;

		SelectionPage() {
			super(Messages.wzSelectionPage);
			setTitle(Messages.wzProjectSelection);
			setDescription(Messages.wzDescription2);
			setPageComplete(false);
		}

		@Override
		public void createControl(final Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).equalWidth(false).create());
			setControl(composite);

			viewer = new TableViewer(composite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			viewer.getTable().setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
			viewer.setContentProvider(new IStructuredContentProvider() {

				@Override
				public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

				}

				@Override
				public void dispose() {

				}

				@Override
				public Object[] getElements(final Object inputElement) {
					return (Object[]) inputElement;
				}
			});
			viewer.setLabelProvider(new LabelProvider() {

				@Override
				public String getText(final Object element) {
					if (element instanceof IProjectData) {
						return ((IProjectData) element).getProjectName();
					}
					return null;
				}
			});
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(final SelectionChangedEvent event) {
					// getProjects returns null for an empty selection, so the page is complete
					// only while at least one row is selected.
					projectData = getProjects();
					setPageComplete(projectData != null);
				}
			});
			Composite buttonsGroup = new Composite(composite, SWT.NONE);
			GridLayoutFactory.fillDefaults().applyTo(buttonsGroup);
			GridDataFactory.fillDefaults().grab(false, true).align(SWT.END, SWT.FILL).applyTo(buttonsGroup);
			Button selectAll = new Button(buttonsGroup, SWT.PUSH);
			selectAll.setText(Messages.wzSelectAll);
			selectAll.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {
					viewer.getTable().selectAll();
					// Uses the whole input array instead of reading back the selection. An empty
					// or null list keeps the page incomplete.
					projectData = currentInput;
					setPageComplete(projectData != null && projectData.length > 0);
				}
			});
			Button deselectAll = new Button(buttonsGroup, SWT.PUSH);
			deselectAll.setText(Messages.wzDeselectAll);
			deselectAll.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {
					viewer.getTable().deselectAll();
					projectData = null;
					setPageComplete(false);
				}
			});
			GridDataFactory.fillDefaults().grab(true, false).applyTo(selectAll);
			GridDataFactory.fillDefaults().grab(true, false).applyTo(deselectAll);

			Button reportMode = new Button(composite, SWT.CHECK);
			reportMode.setText(Messages.wzReportMode);

			reportMode.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(final SelectionEvent e) {
					// Qualified with the outer class because the local button named reportMode
					// hides the wizard field.
					DMLinkImportWizard.this.reportMode = reportMode.getSelection();
				}
			});
			GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(reportMode);
		}

		@Override
		public void setVisible(final boolean visible) {
			super.setVisible(visible);
			if (!visible) {
				viewer.setInput(null);
				return;
			}
			try {
				getContainer().run(false, false, new IRunnableWithProgress() {

					@Override
					public void run(final IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException {
						updateProjects();
					}
				});

			} catch (Exception e) {
				DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
			}

		}

		/**
		 * Takes only the first project of each group and skips groups with a null or empty project
		 * list. Example: groups A(p1,p2), B(), C(p3) give [p1, p3]. A fetch failure leaves the
		 * list empty, and in both cases the page stays incomplete until the user selects again.
		 */
		void updateProjects() {
			try {
				IGroupData[] groups = RmpsGroupsServiceFactory.create().getAllGroups(communicator, serverURL);
				List<IProjectData> projects = new ArrayList<IProjectData>();
				for (int i = 0; i < groups.length; i++) {
					if (groups[i].getProjects() == null || groups[i].getProjects().length == 0) {
						continue;
					}
					projects.add(groups[i].getProjects()[0]);
				}
				viewer.setInput(currentInput = projects.toArray(new IProjectData[0]));

			} catch (OAuthCommunicatorException e) {
				DRImportLinksPlugin.log("Failed to fetch information from RSA-DM Server", e);
				viewer.setInput(currentInput = null);
			}
			setPageComplete(false);
		}

		/**
		 * Only the first selected element's type is checked before the whole selection is turned
		 * into an IProjectData array.
		 */
		IProjectData[] getProjects() {

			if (viewer.getSelection() == null || viewer.getSelection().isEmpty()) {
				return null;
			}
			IStructuredSelection ss = (IStructuredSelection) viewer.getSelection();
			if (ss.getFirstElement() instanceof IProjectData) {
				return (IProjectData[]) ss.toList().toArray(new IProjectData[0]);
			}
			return null;
		}
	}

	IWorkbench workbench;
	IStructuredSelection initialSelection;
	DMLoginPage page1;
	SelectionPage page2;

	@Override
	public void init(final IWorkbench wb, final IStructuredSelection sel) {
		workbench = wb;
		initialSelection = sel;
		setWindowTitle(Messages.wzTitle);
		setNeedsProgressMonitor(true);
		initDialogSettings(createDialogSettings());
	}

	/**
	 * The user comes from secure storage with "" as the default, and the URL comes from plain
	 * dialog settings. On any exception the error is logged and the field defaults are kept.
	 */
	void initDialogSettings(final IDialogSettings settings) {
		try {
			ISecurePreferences securePref = SecurePreferencesFactory.getDefault().node(SETTINGS_SECTION);
			user = securePref.get("dm.user", "");
			serverURL = settings.get("serverURL");
		} catch (Exception e) {
			DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Stores the user (encrypt flag false) and the URL; the password is never saved.
	 */
	void saveSettings() {
		try {
			IDialogSettings settings = getDialogSettings();
			ISecurePreferences securePref = SecurePreferencesFactory.getDefault().node(SETTINGS_SECTION);
			securePref.put("dm.user", user, false);
			settings.put("serverURL", serverURL);
		} catch (Exception e) {
			DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Gets or creates the wizard's section and installs it, so that getDialogSettings in
	 * saveSettings returns this same section.
	 */
	public IDialogSettings createDialogSettings() {
		IDialogSettings settings = DRImportLinksPlugin.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(SETTINGS_SECTION);
		if (section == null) {
			section = settings.addNewSection(SETTINGS_SECTION);
		}
		setDialogSettings(section);
		return section;
	}

	@Override
	public boolean performFinish() {
		saveSettings();
		try {
			// A one-element array lets the anonymous job read a value that is set after the array
			// is declared.
			final Path[] repoFile = new Path[1];
			if (reportMode) {
				FileDialog dlg = new FileDialog(getShell());
				dlg.setFileName("report.csv");
				dlg.setText(Messages.wzReportPath);
				dlg.setOverwrite(true);
				// Cancelling the dialog gives null, and that null is passed on to setReportMode.
				String result = dlg.open();
				repoFile[0] = result != null ? Paths.get(result) : null;
			}

			WorkspaceJob ws = new WorkspaceJob(Messages.wzJobTitle) {

				@Override
				public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
					try {
						new Importer(communicator, projectData, serverURL, user).setReportMode(repoFile[0]).call();
					} catch (IOException e) {
						DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
						// The job reports the failure, so the user is told the import did not run.
						return new Status(IStatus.ERROR, DRImportLinksPlugin.PLUGIN_ID, e.getLocalizedMessage(), e);
					}
					return Status.OK_STATUS;
				}
			};

			ws.schedule();
		} catch (Exception e) {
			DRImportLinksPlugin.log(e.getLocalizedMessage(), e);
		}
		return true;
	}

	@Override
	public void addPages() {
		super.addPages();
		page1 = new DMLoginPage();
		page2 = new SelectionPage();
		addPage(page1);
		addPage(page2);
	}

	/**
	 * Dropping projectData as well as the flag keeps a project choice from an old login from
	 * reaching Importer.
	 */
	void clearLoginState() {
		loggedIn.set(false);
		projectData = null;
	}

	String normalizeURL(String url) {
		if (url == null) {
			return url;
		}
		url = url.trim();
		if (url.endsWith("/")) {
			// drop a single trailing '/'
			return url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Both start as "" so the Text fields never receive null from these defaults.
	 */
	String serverURL = "";
	String user = "";
	/**
	 * A mutable flag that the anonymous listeners and both pages read and write.
	 */
	final AtomicBoolean loggedIn = new AtomicBoolean(false);
	/**
	 * Created by login(), then used by updateProjects and passed to Importer. It is replaced on
	 * each new login.
	 */
	OAuthCommunicator communicator;
	/**
	 * Projects passed to Importer. Null when nothing is selected or after the login state is
	 * cleared.
	 */
	IProjectData[] projectData;
	boolean reportMode = false;
}
