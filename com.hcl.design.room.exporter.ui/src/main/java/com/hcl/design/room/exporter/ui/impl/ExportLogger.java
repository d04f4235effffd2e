/*
 * Writes export progress to a UTF-8 log file and shows that file in a workbench text editor. The
 * constructor replaces the workspace variable in the given path, can delete the old file, and
 * opens an autoflushing append stream. If any of those steps fails, it falls back to the last log
 * file if that file is still writable, or else to a new file in the workspace root. Callers write
 * through getOutStream and then call close, which restores System.out and opens the log in an
 * editor scrolled to its end. All instances share the static prevLogFile.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.exporter.ui.ExporterUIPlugin;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.IStorageDocumentProvider;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class ExportLogger {

	public final static String DEFAULT_FILE = "drexport.log";

	/**
	 * One formatter shared by every timePrefix call, giving output such as 14:05:09.
	 */
	public final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

	String file;

	/**
	 * Stays System.out until a file stream opens, and close sets it back; close uses this to tell
	 * whether a file is open.
	 */
	PrintStream out = System.out;

	/**
	 * Last log path opened by any instance; newDefaultFile returns it again while it is writable.
	 */
	static Path prevLogFile;

	static Path newDefaultFile() {
		// Re-use the previous log if it is still writable
		if (prevLogFile != null && Files.isWritable(prevLogFile)) {
			return prevLogFile;
		}
		// Name is drexport- followed by the current epoch milliseconds, and the file is placed in
		// the workspace root directory.
		String name = String.format("drexport-%s", String.valueOf(System.currentTimeMillis()));
		IPath tmp = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(name);
		prevLogFile = tmp.toFile().toPath();
		return prevLogFile;
	}

	public ExportLogger(String file, boolean clearLog) throws IOException {
		try {
			/*
			 * The following code gets rid of any ${workspace_loc} variables in the
			 * variable.
			 */
			file = file.replace("${workspace_loc}",
					ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
			// Deleting first makes the APPEND open below start an empty file; without clearLog,
			// output builds up across runs.
			if (clearLog) {
				clearLog(file);
			}

			// Autoflush is on, so each println pushes through the buffer to the file; wrap lets
			// subclasses decorate the raw stream.
			this.out = new PrintStream(
					new BufferedOutputStream(
							wrap(Files.newOutputStream(Paths.get(file), StandardOpenOption.APPEND, StandardOpenOption.CREATE))),
					Boolean.TRUE, "UTF-8");

			this.file = file;
			// Recorded so that a later instance whose open fails falls back to this same file.
			ExportLogger.prevLogFile = Paths.get(file);

		} catch (Exception e) {

			// Any failure above lands here, whether from the path, the delete or the open.
			Path log = newDefaultFile();
			String msg = new StringBuilder().append("Failed to open log file, using ").append(log)
					.append(" as log file").toString();

			ExporterUIPlugin.log(msg, e);
			this.logInitializationIssue(msg);

			clearLog(log.toString());
			// With no open options the fallback file is created or truncated; an IOException here
			// escapes the constructor.
			this.out = new PrintStream(new BufferedOutputStream(wrap(Files.newOutputStream(log))),
					Boolean.TRUE,
					"UTF-8");
			this.file = log.toString();
		}
	}

	/**
	 * Hook for subclasses to decorate the raw file stream; the default returns it unchanged.
	 */
	protected OutputStream wrap(OutputStream s) {
		return s;
	}

	/**
	 * A missing file is not an error; a failed delete throws IOException to the caller.
	 */
	protected void clearLog(String tmp) throws IOException {
		Path p = Paths.get(tmp);
		if (Files.exists(p)) {
			Files.delete(p);
		}
	}

	/**
	 * Finds the open editor whose FileStoreEditorInput URI equals the log file's URI and closes
	 * only that first match, saving it. Editors whose input cannot be restored are skipped.
	 */
	public void closeLogEditor() {
		org.eclipse.core.runtime.Path logPath = new org.eclipse.core.runtime.Path(file);
		final URI logURI = logPath.toFile().toURI();
		IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		for (IEditorReference editorRef : page.getEditorReferences()) {
			IEditorInput editorInput = null;
			try {
				editorInput = editorRef.getEditorInput();
			} catch (PartInitException e) {

			}
			if (editorInput instanceof FileStoreEditorInput) {
				if (logURI.equals(((FileStoreEditorInput) editorInput).getURI())) {
					page.closeEditor(editorRef.getEditor(false), true);
					return;
				}
			}

		}

	}

	public static String timePrefix() {
		Date date = new Date(System.currentTimeMillis());
		return TIME_FORMAT.format(date);
	}

	public PrintStream getOutStream() {
		return out;
	}

	/**
	 * Runs later on the UI thread through asyncExec. It forces utf-8 decoding, reloads the
	 * document from disk and moves the caret to the end so the newest lines show. Errors go to the
	 * plugin log and are not thrown.
	 */
	public void openLog() {
		Display.getDefault().asyncExec(() -> {
			try {
				org.eclipse.core.runtime.Path logPath = new org.eclipse.core.runtime.Path(file);
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(logPath);
				IEditorPart editor = IDE.openEditorOnFileStore(PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage(), fileStore);
				if (editor instanceof ITextEditor) {
					ITextEditor txtEditor = (ITextEditor) editor;
					IDocumentProvider documentProvider = txtEditor.getDocumentProvider();
					IEditorInput input = editor.getEditorInput();
					if (documentProvider instanceof IStorageDocumentProvider) {
						((IStorageDocumentProvider) documentProvider).setEncoding(input, "utf-8");
						txtEditor.doRevertToSaved();
					}
					IDocument doc = txtEditor.getDocumentProvider().getDocument(editor.getEditorInput());
					txtEditor.selectAndReveal(doc.getLength(), 0);
				}

			} catch (Exception e) {
				ExporterUIPlugin.log(e);
			}
		});

	}

	protected void logInitializationIssue(String msg) {
		System.out.println(msg);
	}

	/**
	 * Acts only once: after the first call out is System.out again, so repeat calls neither close
	 * System.out nor reopen the editor.
	 */
	public void close() {
		if (this.out != System.out) {
			this.out.close();
			this.out = System.out;
			openLog();
		}
	}
}
