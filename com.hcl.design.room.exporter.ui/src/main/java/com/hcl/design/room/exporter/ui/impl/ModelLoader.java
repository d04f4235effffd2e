/*
 * Loads UML model files into the shared editing domain in the background, with a progress dialog
 * shown only for the loading phase. The public entry point first drops files whose resource is
 * already in the domain's resource set. If any files remain, it schedules a system job under a
 * shared rule, and that job schedules a UI job. The UI job drains pending display events for up to
 * one second, then schedules a job that takes the domain's exclusive lock and runs the load. It
 * waits half a second for a signal that the lock is held, then opens a dialog whose monitor
 * reaches the loader through a delegating monitor. On a timeout it retries one second later, up to
 * a fixed number of attempts.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.ibm.xtools.modeler.ui.UMLModeler;
import com.ibm.xtools.modeler.ui.internal.ModelerPlugin;
import com.ibm.xtools.modeler.ui.internal.commands.LoadModelsCommand;
import com.ibm.xtools.modeler.ui.internal.contenttype.ModelerContentTypes;
import com.ibm.xtools.uml.msl.internal.resources.LogicalUMLResourceProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.RefreshAction;
import org.eclipse.uml2.uml.Element;

public class ModelLoader {
	static final ILog log = ModelerPlugin.getInstance().getLog();

	/**
	 * The run method only schedules the UI job, so this job ends at once and its rule is released
	 * before any model loads.
	 */
	static final class LoadModelsJob extends Job {

		final List<IFile> modelFiles;

		/**
		 * Starting count for the UI job. Each timeout, from the event queue or from the lock wait,
		 * decrements it. The 50th consecutive timeout brings it to 0 and logs an error instead of
		 * rescheduling, so at most 50 runs happen.
		 */
		final int MAX_ATTEMPTS = 50;

		final Runnable onComplete;

		LoadModelsJob(List<IFile> modelFiles, Runnable onComplete) {
			super("Loading Models");
			this.modelFiles = modelFiles;
			this.onComplete = onComplete;
		}

		class UIAcquireJob extends Job {
			/**
			 * Kept across runs because the same instance is rescheduled after a failed attempt.
			 */
			int nAttempts;

			/**
			 * Both flags double as monitors. The lock flag is set and notified once the exclusive
			 * section is entered, and the done flag once loading has finished.
			 */
			final AtomicBoolean bObtainedDomainLock = new AtomicBoolean(false);
			final AtomicBoolean bLoadingDone = new AtomicBoolean(false);

			class DomainAcquireJob extends Job {
				/**
				 * Set by the UI job when it stops waiting. It is checked inside the exclusive
				 * section so that a lock obtained late neither sets the shared flags nor loads
				 * models.
				 */
				final AtomicBoolean canceled = new AtomicBoolean(false);
				final IProgressMonitor dialogProgressmonitor;
				final IShellProvider shellProvider;

				public DomainAcquireJob(IProgressMonitor dialogProgressmonitor, IShellProvider provider) {
					super("Loading Models");
					this.dialogProgressmonitor = dialogProgressmonitor;
					this.shellProvider = provider;
				}

				public void setCanceled() {
					canceled.set(true);
				}

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// Everything inside runs with exclusive access to the editing domain, so
						// the load cannot interleave with other exclusive users.
						MEditingDomain.getInstance().runExclusive(new Runnable() {
							@Override
							public void run() {
								if (!canceled.get()) {
									// The flag is set before notifying, so the UI job's check
									// after its timed wait sees true even if the notify came
									// before the wait began.
									bObtainedDomainLock.set(true);
									synchronized (bObtainedDomainLock) {
										bObtainedDomainLock.notifyAll();
									}

									if (shouldRefreshWorkspace()) {
										dialogProgressmonitor.beginTask("Refreshing workspace", 1);

										RefreshAction refresh = new RefreshAction(shellProvider);
										refresh.refreshAll();
										dialogProgressmonitor.worked(1);
									}
									// Progress reported before the UI job installs the dialog
									// monitor goes to the no-op monitor.
									loadModels(modelFiles, dialogProgressmonitor, onComplete);
									// Releases the dialog's runnable, which loops on this flag.
									// Setting it before notifyAll makes that loop's check see
									// true.
									bLoadingDone.set(true);
									synchronized (bLoadingDone) {
										bLoadingDone.notifyAll();
									}
								}

							}
						});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Returns OK even if interrupted or cancelled, because outcomes are reported
					// through the flags rather than the status.
					return Status.OK_STATUS;
				}
			}

			public UIAcquireJob(int nAttempts) {
				super("Showing progress for models load");
				this.nAttempts = nAttempts;
			}

			/**
			 * The purpose of this class is to support showing the progress dialog just for
			 * the loading models phase
			 */
			class DelegatingProgressMonitor implements IProgressMonitor {
				/**
				 * Starts as a no-op monitor so the loader can report before the dialog exists. The
				 * dialog's monitor replaces it once the dialog opens.
				 */
				IProgressMonitor delegate = new NullProgressMonitor();

				public void setDelegate(IProgressMonitor delegate) {
					this.delegate = delegate;
				}

				@Override
				public void beginTask(String name, int totalWork) {
					delegate.beginTask(name, totalWork);
				}

				@Override
				public void done() {
					delegate.done();
				}

				@Override
				public void internalWorked(double work) {
					delegate.internalWorked(work);
				}

				@Override
				public boolean isCanceled() {
					return delegate.isCanceled();
				}

				@Override
				public void setCanceled(boolean value) {
					delegate.setCanceled(value);
				}

				@Override
				public void setTaskName(String name) {
					delegate.setTaskName(name);
				}

				@Override
				public void subTask(String name) {
					delegate.subTask(name);
				}

				@Override
				public void worked(int work) {
					delegate.worked(work);
				}
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The whole attempt runs synchronously on the display thread, so this job's thread
				// blocks until the dialog closes or the attempt gives up.
				SyncUtils.syncExec(new Runnable() {

					@Override
					public void run() {
						DelegatingProgressMonitor dpm = new DelegatingProgressMonitor();

						IShellProvider provider = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						DomainAcquireJob acquireEditingDomainLock = new DomainAcquireJob(dpm, provider);

						// Reset for each attempt, since the same instance is rescheduled.
						bObtainedDomainLock.set(false);
						// Clear UI messages dispatch queue for maximum 1 second, otherwise retry later
						long startTime = System.nanoTime();
						boolean bTimeout = false;
						// readAndDispatch returns false once the queue is empty, which ends the
						// loop. Nanoseconds are divided by 1,000,000, so 1,200,000,000 ns gives
						// 1200 ms, which is over the limit and ends the attempt.
						while (Display.getCurrent().readAndDispatch()) {
							long currentTime = System.nanoTime();
							long elapsedTime = currentTime - startTime;
							long elapsedTimeMillis = elapsedTime / 1000000;
							if (elapsedTimeMillis > 1000) {
								bTimeout = true;
								break;
							}
						}
						// A timeout consumes one attempt.
						if (bTimeout) {
							// The UI had many messages on the queue, we don't have anything else
							// to do on the UI for now, we could try again
							if (--nAttempts > 0) {
								log.log(new Status(IStatus.INFO, ModelerPlugin.getPluginId(),
										"UI messsages queue has not been cleaned in 1 second. Rescheduling retry "
												+ nAttempts));
								// Rescheduling a job from inside its own run makes it run again
								// one second after the current run completes.
								schedule(1000);
							} else {
								log.log(new Status(IStatus.ERROR, ModelerPlugin.getPluginId(),
										"Failed not clear UI messsages queue in 50 retries"));
							}
							return;
						}
						// The lock attempt is scheduled only after the queue has drained.
						acquireEditingDomainLock.schedule();

						try {
							// Wait enough time for the lock to be acquired
							synchronized (bObtainedDomainLock) {
								// This is a single timed wait rather than a loop. The flag check
								// below decides the outcome, which covers a notify that arrived
								// early or a spurious wakeup.
								bObtainedDomainLock.wait(500);
							}
							if (bObtainedDomainLock.get()) {
								// Start the progress dialog reporting when the job is done
								ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(
										SyncUtils.getDisplay().getActiveShell());
								// With fork true, the waiting runnable runs on another thread
								// while the dialog keeps the display responsive. With cancelable
								// true, the dialog's cancel state reaches the loading command
								// through the delegating monitor.
								progressDialog.run(true, true, new IRunnableWithProgress() {
									@Override
									public void run(IProgressMonitor monitor)
											throws InvocationTargetException, InterruptedException {
										// From here on, the loader's beginTask, worked and
										// isCanceled calls reach the dialog.
										dpm.setDelegate(monitor);
										synchronized (bLoadingDone) {
											// Loops to guard against spurious wakeups, and the
											// dialog closes when this returns.
											while (!bLoadingDone.get()) {
												bLoadingDone.wait();
											}
										}
									}
								});
								// Once we have the lock, we can wait to finish the entire job and return
							} else {
								// We didn't manage to acquire the domain lock, we could reschedule
								acquireEditingDomainLock.setCanceled();
								// cancel only stops a job that has not started. The flag set above
								// covers a job that has already started and gets the lock later.
								acquireEditingDomainLock.cancel();
								if (--nAttempts > 0) {
									log.log(new Status(IStatus.INFO, ModelerPlugin.getPluginId(),
											"Domain lock has not been objtained in 0.5 second. Rescheduling retry "
													+ nAttempts));
									schedule(1000);
								} else {
									log.log(new Status(IStatus.ERROR, ModelerPlugin.getPluginId(),
											"Failed not clear UI messsages queue in 50 retries"));
								}
							}
						} catch (InterruptedException | InvocationTargetException e) {
							e.printStackTrace();
						}

					}
				});

				return Status.OK_STATUS;
			}

		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// A new UI job is created on each run, so each run starts with the full attempt count.
			Job uiJob = new UIAcquireJob(MAX_ATTEMPTS);
			uiJob.schedule();
			return Status.OK_STATUS;
		}
	}

	/**
	 * Each rule contains and conflicts only with itself, so jobs that share loadModelsRule run one
	 * at a time while other jobs are unaffected.
	 */
	static class LoadModelsRule implements ISchedulingRule {

		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}

	}

	public static final ISchedulingRule loadModelsRule = new LoadModelsRule();

	/**
	 * When nothing needs loading, onComplete runs synchronously on the caller's thread and no job
	 * is scheduled. For example, if both given files already have resources in the set, the
	 * filtered list is empty and the method returns at once.
	 */
	public static void loadModels(List<IFile> modelFiles, Runnable onComplete) {
		// Avoid unnecessary jobs being scheduled by early picking what to load, we
		// have the jobs rule conflict anyway
		ResourceSet rs = UMLModeler.getEditingDomain().getResourceSet();
		List<IFile> filtered = modelFiles.stream().filter(file -> {
			// The lookup uses the platform URI of the file's full workspace path. Passing false
			// finds only a resource already in the set and never loads one.
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);

			if (rs.getResource(uri, false) == null) {
				return true;
			}
			return false;
		}).collect(Collectors.toList());

		if (filtered.isEmpty()) {
			onComplete.run();
			return;
		}

		Job loader = new LoadModelsJob(modelFiles, onComplete);
		loader.setSystem(true);
		loader.setRule(loadModelsRule);
		loader.schedule();
	}

	/**
	 * Fills modelRoots through the load command using the given monitor. It returns null after
	 * logging a command failure, or on cancellation, and in both cases onComplete is not run.
	 */
	protected static List<Element> loadModels(List<IFile> selectedModels, IProgressMonitor monitor,
			Runnable onComplete) {
		List<Element> modelRoots = new ArrayList<Element>(selectedModels.size());

		LoadModelsCommand loadRootsCommand = new LoadModelsCommand(MEditingDomain.getInstance(),
				"Loading Model Roots", Collections.emptyList(), selectedModels, modelRoots);

		try {
			loadRootsCommand.execute(monitor, null);
		} catch (ExecutionException e1) {
			Status status = new Status(IStatus.ERROR, ModelerPlugin.getPluginId(), e1.getMessage());
			logStatus(status);
			return null;
		}

		if (monitor.isCanceled()) {
			return null;
		}

		// onComplete runs on a job thread one second later, not on the caller's thread, and the
		// returned list does not wait for it.
		Job ecoreJob = new Job("onComplete") {
			protected IStatus run(IProgressMonitor monitor) {
				onComplete.run();
				return Status.OK_STATUS;
			}
		};

		ecoreJob.setPriority(Job.LONG);
		ecoreJob.setUser(false);
		ecoreJob.schedule(1000);

		return modelRoots;

	}

	protected static void logException(Exception e) {
		Status status = getErrorStatus(e);
		logStatus(status);
	}

	static void logStatus(IStatus status) {
		ModelerPlugin.getInstance().getLog().log(status);
	}

	static Status getErrorStatus(Exception e) {
		return new Status(IStatus.ERROR, ModelerPlugin.getPluginId(), e.getMessage(), e);
	}

	static boolean shouldRefreshWorkspace() {
		return false;
	}

	/**
	 * Loads directly on the caller's thread, without jobs or a dialog. It returns the roots if the
	 * command status is OK, and null if the status is not OK or if execution throws, in which case
	 * the error is logged.
	 */
	public static List<Element> loadUMLModels(List<IFile> selectedResources, IProgressMonitor monitor) {
		List<Element> modelRoots = new ArrayList<Element>(selectedResources.size());
		LoadModelsCommand cmd = new LoadModelsCommand(MEditingDomain.getInstance(), "Load UML Models",
				Collections.emptyList(), selectedResources, modelRoots);
		try {
			return cmd.execute(monitor, null).isOK() ? modelRoots : null;
		} catch (ExecutionException e) {
			Status status = new Status(IStatus.ERROR, ModelerPlugin.getPluginId(), e.getMessage());
			logStatus(status);
		}
		return null;
	}

	/**
	 * Recursively walks accessible resources and adds each file of the UML model content type
	 * whose logical resource exists but is not loaded. An inaccessible resource is skipped along
	 * with its subtree. A container whose members cannot be listed is logged and skipped, and its
	 * siblings are still visited.
	 */
	public static void getUnloadedModelFiles(IResource member, Collection<IFile> files) {
		if (member.isAccessible()) {
			if (member instanceof IContainer) {
				IContainer container = (IContainer) member;
				try {
					for (IResource res : container.members()) {
						getUnloadedModelFiles(res, files);
					}
				} catch (CoreException e) {
					Status status = new Status(IStatus.ERROR, ModelerPlugin.getPluginId(), e.getMessage());
					logStatus(status);
				}
			} else if (member instanceof IFile && ModelerContentTypes.isResourceOfType((IFile) member,
					"com.ibm.xtools.uml.msl.umlModelContentType")) {
				IFile file = (IFile) member;
				Resource modelResource = LogicalUMLResourceProvider.getResource(file);
				if (modelResource != null && !modelResource.isLoaded()) {
					files.add((IFile) member);
				}
			}
		}
	}
}
