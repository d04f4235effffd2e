/*
 * Sends an export's manifest file and zip archive to a server URL as one multipart POST through
 * the given DRHttpClientContext and token. The outcome is reported into the JSONExporter: messages
 * go to its log, and failures also become ERROR statuses. The constructor sets every field once
 * and upload only reads them. The request runs inside a progress task that the finally block ends,
 * whether the request succeeds or fails.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.hcl.design.room.keycloak.common.DRHttpClientContext;

import java.io.File;
import java.nio.file.Path;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Uploads the manifest and the zip of an export to the server.
 */
public class Uploader {

	final JSONExporter exporter;
	final File manifest;
	final Path zip;
	final String url;
	final DRHttpClientContext httpClientContext;
	final String token;

	public Uploader(JSONExporter exporter, File manifest, Path zip, String url, DRHttpClientContext httpClientContext,
			String token) {
		this.exporter = exporter;
		this.manifest = manifest;
		this.zip = zip;
		this.url = url;
		this.httpClientContext = httpClientContext;
		this.token = token;
	}

	/**
	 * Posts the manifest and the zip as one multipart request. An answer other than 2xx, or a failed
	 * request, is an error of the export.
	 */
	public void upload(IProgressMonitor monitor) {
		monitor.beginTask("Uploading " + zip.getFileName(), IProgressMonitor.UNKNOWN);
		exporter.log("Uploading %s to %s", zip, url);
		try {
			// Each part carries its own content type and its file name; the manifest goes in the
			// part named manifest and the archive in the part named file.
			HttpEntity entity = MultipartEntityBuilder.create()
					.addBinaryBody("manifest", manifest, ContentType.APPLICATION_JSON, manifest.getName())
					.addBinaryBody("file", zip.toFile(), ContentType.create("application/zip"), zip.getFileName().toString())
					.build();
			HttpResponse response = httpClientContext.post(url, entity, token);
			int status = response.getStatusLine().getStatusCode();
			// The body is read on every answer so that a failure message can quote it; a response
			// without an entity gives an empty text.
			String answer = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
			// Integer division keeps the hundreds digit: 201 gives 2 and counts as done, while 404
			// gives 4 and is reported.
			if (status / 100 != 2) {
				String msg = "Upload to " + url + " failed: " + response.getStatusLine() + " " + answer;
				exporter.addStatus(IStatus.ERROR, msg, null);
				exporter.log(msg);
			} else {
				exporter.log("Upload completed");
			}
		} catch (Exception e) {
			// Any exception from building, sending or reading lands here; it is recorded with its
			// cause, and its stack trace goes into the export log.
			exporter.addStatus(IStatus.ERROR, "Upload to " + url + " failed: " + e.getLocalizedMessage(), e);
			exporter.log("Upload to %s failed", url);
			e.printStackTrace(exporter.log);
		} finally {
			monitor.done();
		}
	}
}
