/*
 * Runs the example's Ant export target with a copied configuration whose output location is
 * redirected to a temporary folder. It then reads the JSON files written beside the zip and checks
 * the model classes, a stereotype application, a diagram and the project entry, plus the log line
 * for a filtered resource. The other tests make the build throw a CoreException, first with a
 * missing configuration file, then with an edited root element, then with a selection naming a
 * model that does not exist, and each time they check its message.
 */
package com.hcl.design.room.exporter.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example's Ant build exports to a folder.
 */
public class BatchExportTest {

	@TempDir
	Path out;

	static JSONArray readArray(Path file) throws Exception {
		try (Reader reader = Files.newBufferedReader(file)) {
			return (JSONArray) new JSONParser().parse(reader);
		}
	}

	/**
	 * Returns the first object whose value under the key equals the given one, or null; with a
	 * null result the next assertion fails on a NullPointerException rather than a message.
	 */
	static JSONObject find(List<JSONObject> objects, String key, Object value) {
		return objects.stream().filter(o -> value.equals(o.get(key))).findFirst().orElse(null);
	}

	@SuppressWarnings("unchecked")
	@Test
	void exportsTheExampleToTheFolder() throws Exception {
		// The copied configuration swaps the configured export location for this test's folder, so
		// the zip lands there.
		ExampleBuild.run("export", "-Dconfig=" + ExampleBuild.copy("export-config.xml", out, "file:/tmp/design-export", "file:" + out));

		Path zip;
		try (Stream<Path> files = Files.list(out)) {
			zip = files.filter(f -> f.toString().endsWith(".zip")).findFirst().orElse(null);
		}
		assertNotNull(zip);
		// The exported files are expected in a folder named like the zip without its extension.
		Path store = out.resolve(zip.getFileName().toString().replace(".zip", ""));
		List<JSONObject> models = readArray(store.resolve("models.00000000.json"));
		JSONObject customer = find(models, "name", "Customer");
		JSONObject order = find(models, "name", "Order");
		assertEquals("Class", customer.get("_eClass"));
		assertEquals("Class", order.get("_eClass"));
		assertNotNull(order.get("_id"));
		assertEquals("unknown", find(models, "name", "name").get("defaultValue"));
		// The first object that has a _stereotype is taken as the applied stereotype; its _base
		// must be the ID of the Customer class.
		JSONObject entity = models.stream().filter(o -> o.get("_stereotype") != null).findFirst().get();
		assertEquals(customer.get("_id"), entity.get("_base"));
		assertEquals("CUSTOMERS", entity.get("table"));

		JSONObject diagram = (JSONObject) readArray(store.resolve("diagrams.00000000.json")).get(0);
		assertEquals("Domain", diagram.get("name"));
		assertNotNull(diagram.get("_rawData"));

		JSONObject project = (JSONObject) readArray(store.resolve("projects.json")).get(0);
		assertEquals("Example", project.get("project"));
		// This compares equal because JSONArray is a List: roots must hold exactly the ID of the
		// one object whose _eClass is Model.
		assertEquals(List.of(find(models, "_eClass", "Model").get("_id")), project.get("roots"));

		String log = ExampleBuild.log();
		// The example's filter must have skipped the project's .epx file, and the export log says
		// so.
		assertTrue(log.contains("Skipping resource /Example/Example.epx because of filter"), log);
	}

	@Test
	void failsWithoutTheConfigurationFile() {
		CoreException e = assertThrows(CoreException.class, () -> ExampleBuild.run("export", "-Dconfig=" + out.resolve("missing.xml")));
		assertTrue(e.getMessage().contains("Cannot find file"), e.getMessage());
	}

	@Test
	void failsWhenTheConfigurationHasAnotherRoot() throws Exception {
		Path config = ExampleBuild.copy("export-config.xml", out, "drexport", "export");
		CoreException e = assertThrows(CoreException.class, () -> ExampleBuild.run("export", "-Dconfig=" + config));
		assertTrue(e.getMessage().contains("Loading configuration"), e.getMessage());
	}

	@Test
	void failsWhenNothingIsSelected() throws Exception {
		// Replacing the only selected model path with a missing one leaves nothing to export.
		Path config = ExampleBuild.copy("export-config.xml", out, "file:/tmp/design-export", "file:" + out,
				"path=\"/Example/Example.emx\"", "path=\"/Example/Missing.emx\"");
		CoreException e = assertThrows(CoreException.class, () -> ExampleBuild.run("export", "-Dconfig=" + config));
		assertTrue(e.getMessage().contains("Export failed, nothing exported"), e.getMessage());
	}
}
