/*
 * Writes a JSON array describing each registered EMF package named by the configured namespace
 * URIs. Each package entry lists its classes with name, instance class, classifier id, persisted
 * features and the names of all supertypes. The fluent setters must supply the URIs and the file
 * name before `call` runs. Unknown URIs and errors are reported on the log stream instead of being
 * thrown.
 */
package com.hcl.design.room.exporter.ui.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

public class JSONMetaModelExporter {

	/**
	 * Array order gives the order of package objects in the output.
	 */
	String[] nsURI;
	PrintStream log = System.out;
	String fileName;
	final JsonFactory factory = new JsonFactory();

	public JSONMetaModelExporter setNSUries(String[] uris) {
		this.nsURI = uris;
		return this;
	}

	public JSONMetaModelExporter setFileName(String name) {
		this.fileName = name;
		return this;
	}

	public JSONMetaModelExporter setLog(PrintStream log) {
		this.log = log;
		return this;
	}

	public void call() {
		try {
			Path file = Paths.get(fileName);
			try (OutputStream fout = Files.newOutputStream(file);
					JsonGenerator out = factory.createGenerator(fout)) {
				out.writeStartArray();
				for (String uri : nsURI) {
					// Only packages already in the global registry are found; others are logged
					// and skipped.
					EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(uri);
					if (ePackage != null) {
						out.writeStartObject();
						out.useDefaultPrettyPrinter();
						out.writeStringField("_ns", uri);
						out.writeStringField("_nsPrefix", ePackage.getNsPrefix());
						out.writeStringField("name", ePackage.getName());
						out.writeArrayFieldStart("eClassifiers");
						for (EClassifier eClassifier : ePackage.getEClassifiers()) {
							// Data types and enums are left out; only classes are written.
							if (eClassifier instanceof EClass) {
								EClass eClass = (EClass) eClassifier;

								out.writeStartObject();

								out.writeStringField("name", eClassifier.getName());
								out.writeStringField("instanceClassName", eClassifier.getInstanceClassName());
								out.writeNumberField("classifierID", eClass.getClassifierID());
								out.writeArrayFieldStart("features");
								// The full feature list, inherited features included, is passed so
								// that feature ids match positions in that list.
								writeFeatures(out, eClass.getEAllStructuralFeatures());
								out.writeEndArray();

								out.writeArrayFieldStart("superTypes");
								for (EClass parent : eClass.getEAllSuperTypes()) {
									out.writeString(parent.getName());
								}
								out.writeEndArray();
								out.writeEndObject();
							}
						}
						out.writeEndArray();
						out.writeEndObject();
					} else {
						log.println("Failed to find " + uri);
					}
				}
				out.writeEndArray();
			}
		} catch (Exception e) {
			e.printStackTrace(log);;
		}
	}

	/**
	 * `featureID` is the index in the full list, counted before transient and derived features are
	 * skipped, so ids can have gaps. Example: features [a, b(transient), c] give a=0 and c=2.
	 */
	protected void writeFeatures(JsonGenerator out, EList<? extends EStructuralFeature> features) throws IOException {
		for (EStructuralFeature feature : features) {
			if (feature.isTransient() || feature.isDerived()) {
				continue;
			}
			out.writeStartObject();
			out.writeStringField("name", feature.getName());
			out.writeNumberField("featureID", features.indexOf(feature));
			out.writeBooleanField("isMany", feature.isMany());
			out.writeStringField("type", feature.getEType().getName());
			if (feature.getDefaultValueLiteral() != null) {
				out.writeStringField("defaultValue", feature.getDefaultValueLiteral());
			}
			if (feature instanceof EReference) {
				out.writeBooleanField("isAttribute", false);
				out.writeBooleanField("isReference", true);
				// References set at most one of the two flags and omit the other, while attributes
				// always carry all four flags.
				if (((EReference) feature).isContainment()) {
					out.writeBooleanField("isContainment", true);
				} else if (((EReference) feature).isContainer()) {
					out.writeBooleanField("isContainer", true);
				}
			} else {
				out.writeBooleanField("isAttribute", true);
				out.writeBooleanField("isReference", false);
				out.writeBooleanField("isContainment", false);
				out.writeBooleanField("isContainer", false);
			}
			out.writeEndObject();
		}
	}

	/**
	 * Use like this:
	 * 
	 * <pre>
	 * exporter.log(&quot;Failed to run %s&quot;, task);
	 * </pre>
	 * 
	 * @param msg  the log message following the java.util.Formatter syntax
	 * @param args the arguments
	 */
	public void log(String msg, Object... args) {
		log.print(ExportLogger.timePrefix());
		log.print(" : ");
		// Formatting runs only when arguments are given, so a message containing a percent sign
		// and no arguments prints literally.
		if (args != null && args.length > 0) {
			log.println(String.format(msg, args));
		} else {
			log.println(msg);
		}
	}

}
