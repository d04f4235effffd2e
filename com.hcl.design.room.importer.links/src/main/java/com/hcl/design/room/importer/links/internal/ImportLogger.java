/*
 * Writes import output to a log file and opens the finished file in an editor. If the requested
 * file cannot be opened, it falls back to a file in the workspace root. The constructor expands
 * ${workspace_loc}, can delete the old file, and opens a buffered stream that appends. Callers
 * write through getOutStream and then call close, which restores System.out and schedules the
 * editor on the UI thread. timePrefix and asText are static helpers that format time stamps and
 * exceptions as text.
 */
package com.hcl.design.room.importer.links.internal;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class ImportLogger {
  
  public static final String DEFAULT_FILE="dmimport.log";

  public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$

  String file;
  /**
   * Starts as System.out, and close compares against it to tell whether a file stream is still
   * open.
   */
  PrintStream out=System.out;
  
  public ImportLogger() throws IOException {
    this(ResourcesPlugin.getWorkspace().getRoot().getLocation().append(DEFAULT_FILE).toString(),
        true);
  }
  
  public ImportLogger(String file,boolean clearLog) throws IOException {
    try {
      // Replaces the variable with the workspace root's path, so ${workspace_loc}/logs/a.log
      // becomes a file under the workspace folder.
      file = file.replace("${workspace_loc}",ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
      if( clearLog ) clearLog(file);
      out = new PrintStream(
          new BufferedOutputStream(
              Files.newOutputStream(Paths.get(file), StandardOpenOption.APPEND, StandardOpenOption.CREATE)
          )
      );
      // The field is set only after the stream opens, so openLog later names the file that was
      // actually written.
      this.file=file;
    } catch( Exception e ) {
      DRImportLinksPlugin.log("Failed to open log file, using default file instead",e);
      String tmp = ResourcesPlugin.getWorkspace().getRoot().getLocation().append(DEFAULT_FILE).toString();
      // The fallback always clears the default file. If this second open fails, the IOException
      // reaches the caller.
      clearLog(tmp);
      out = new PrintStream(
          new BufferedOutputStream(
              Files.newOutputStream(Paths.get(tmp) )
          )
      );
      this.file=tmp;
    }
  }
  
  protected void clearLog(String tmp) throws IOException {
    Path p = Paths.get(tmp);
    // A file that does not exist is not an error: nothing is deleted.
    if( Files.exists(p) ) Files.delete(p);
  }

  public static String timePrefix() {
    Date date = new Date(System.currentTimeMillis());
    return TIME_FORMAT.format(date);
  }

  public PrintStream getOutStream() {
    return out;
  }
  
  public void openLog() {
    // Editors must be opened on the UI thread, so this runs later there. Failures are logged, not
    // thrown.
    Display.getDefault().asyncExec(()->{
      try {
        IFileStore fileStore = EFS.getLocalFileSystem().getStore(new org.eclipse.core.runtime.Path(this.file));
        IDE.openEditorOnFileStore( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), fileStore );
      } catch( Exception e) {
        DRImportLinksPlugin.log(e);
      }});
  }
  
  public void close() {
    // After the first call, out is System.out again, so further calls do nothing and the editor
    // opens only once.
    if( out!=System.out ) {
      out.close();
      out = System.out;
      openLog();
    }
  }
  
  public static String asText(Throwable e) {
    try(ByteArrayOutputStream out = new ByteArrayOutputStream()){
      PrintWriter pw = new PrintWriter(out);
      pw.println(e.getLocalizedMessage());
      e.printStackTrace(pw);
      pw.flush();
      pw.close();
      // The bytes are decoded with the platform default charset, the same one the PrintWriter used
      // to write them.
      return new String(out.toByteArray());
    } catch (Exception ex) {
      // Any failure while formatting yields an empty string rather than an exception.
      return ""; //$NON-NLS-1$
    }
  }



}
