/*
 * Evaluates a settings script with the Nashorn JavaScript engine, binding the given JSONExporter
 * as JE so the script can change it. An evaluation failure is written, with its stack trace, to
 * the exporter's log and is not thrown.
 */
package com.hcl.design.room.exporter.ui.impl;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class AdvancedSettings {

	final JSONExporter exporter;
	final String script;
	Invocable parsedScript;

	public AdvancedSettings(JSONExporter exporter, String script) {
		this.exporter = exporter;
		// Trimming makes a whitespace-only script count as empty, so apply skips it.
		this.script = script != null ? script.trim() : null;
	}

	public void apply() {
		try {
			if (script == null || exporter == null || script.isEmpty())
				return;
			ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
			Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
			bindings.put("JE", exporter);
			engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			engine.eval(script);
			this.parsedScript = (Invocable) engine;
		} catch (Exception e) {
			exporter.log("Failed to apply configuration: %s", script);
			e.printStackTrace(exporter.log);
		}
	}

}
