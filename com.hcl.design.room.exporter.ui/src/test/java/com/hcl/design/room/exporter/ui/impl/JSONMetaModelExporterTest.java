/*
 * Exports the metamodel for the UML namespace plus one unknown namespace URI to a JSON file, then
 * reads the file back. Only the known package appears. Its Class entry must list only non-derived
 * features, and each featureID must equal EMF's feature ID on the UML Class. Its superTypes must
 * equal the names of all its supertypes in EMF's order, and the unknown URI only yields a log
 * line.
 */
package com.hcl.design.room.exporter.ui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.uml2.uml.UMLPackage;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class JSONMetaModelExporterTest {

	@TempDir
	Path folder;

	@SuppressWarnings("unchecked")
	@Test
	void describesTheRegisteredPackagesAndLogsUnknownOnes() throws Exception {
		Path file = folder.resolve("uml.json");
		// The log is captured in memory with autoflush, so its text is complete when call returns.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		new JSONMetaModelExporter().setNSUries(new String[] { UMLPackage.eNS_URI, "http://example.com/none" })
				.setFileName(file.toString()).setLog(new PrintStream(log, true)).call();

		JSONArray packages;
		try (Reader reader = Files.newBufferedReader(file)) {
			packages = (JSONArray) new JSONParser().parse(reader);
		}
		// One entry, not two: the URI that cannot be resolved adds nothing to the file.
		assertEquals(1, packages.size());
		JSONObject uml = (JSONObject) packages.get(0);
		assertEquals(UMLPackage.eNS_URI, uml.get("_ns"));
		JSONObject umlClass = ((List<JSONObject>) uml.get("eClassifiers")).stream().filter(c -> "Class".equals(c.get("name")))
				.findFirst().get();
		List<String> features = ((List<JSONObject>) umlClass.get("features")).stream().map(f -> (String) f.get("name"))
				.collect(Collectors.toList());
		assertTrue(features.contains("ownedAttribute"));
		assertFalse(features.contains("superClass"), "derived features are left out");
		// Class inherits from more than one supertype; each ID is the index in its own feature list.
		for (JSONObject feature : (List<JSONObject>) umlClass.get("features")) {
			// Each exported feature is looked up by name on the UML Class and its EMF ID compared,
			// with the name as the failure message.
			assertEquals(UMLPackage.Literals.CLASS.getFeatureID(UMLPackage.Literals.CLASS.getEStructuralFeature((String) feature.get("name"))),
					((Number) feature.get("featureID")).intValue(), (String) feature.get("name"));
		}
		// getEAllSuperTypes also yields indirect supertypes, so the exported list must carry the
		// whole hierarchy in that order.
		assertEquals(UMLPackage.Literals.CLASS.getEAllSuperTypes().stream().map(EClass::getName).collect(Collectors.toList()),
				umlClass.get("superTypes"));
		assertTrue(log.toString().contains("Failed to find http://example.com/none"));
	}
}
