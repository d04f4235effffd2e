package com.hcl.design.room.exporter.ui.svggen;

import com.hcl.design.room.exporter.ui.impl.JSONExporter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Stand-in for the host's diagram renderer, which is not rebuilt here: the SVG image it writes has
 * one rectangle per notation node with bounds, labelled with the name of the node's element.
 */
public class Utils {

	public static void generateSVGForDiagram(Diagram diagram, IPath file, IProgressMonitor monitor,
			PreferencesHint preferencesHint, String id, JSONExporter exporter) throws IOException {
		StringBuilder shapes = new StringBuilder();
		int width = 0;
		int height = 0;
		for (Iterator<EObject> it = diagram.eAllContents(); it.hasNext();) {
			EObject next = it.next();
			if (next instanceof Node && ((Node) next).getLayoutConstraint() instanceof Bounds) {
				Bounds bounds = (Bounds) ((Node) next).getLayoutConstraint();
				int w = bounds.getWidth() > 0 ? bounds.getWidth() : 100;
				int h = bounds.getHeight() > 0 ? bounds.getHeight() : 60;
				EObject element = ((Node) next).getElement();
				String label = element instanceof NamedElement ? ((NamedElement) element).getName() : ((Node) next).getType();
				shapes.append(String.format(
						"<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"white\" stroke=\"black\"/>%n"
								+ "<text x=\"%d\" y=\"%d\">%s</text>%n",
						bounds.getX(), bounds.getY(), w, h, bounds.getX() + 5, bounds.getY() + 15, escape(label)));
				width = Math.max(width, bounds.getX() + w);
				height = Math.max(height, bounds.getY() + h);
			}
		}
		String svg = String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\">%n%s</svg>%n",
				width + 10, height + 10, shapes);
		Files.write(file.toFile().toPath(), svg.getBytes(StandardCharsets.UTF_8));
		monitor.done();
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
