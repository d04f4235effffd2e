package com.hcl.design.room.exporter.ui.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers for export filters, names and logs.
 */
public class TextUtils {

	/**
	 * Characters that design and configuration names on the server must not contain.
	 */
	static final String CLM_UNSUPPORTED_CHARS = "\\/:*?\"<>|&#%";

	/**
	 * Compiled export filter: one glob per line of the filter text.
	 */
	public static class Filter {
		final List<Pattern> patterns;

		Filter(List<Pattern> patterns) {
			this.patterns = patterns;
		}

		/**
		 * True when one of the globs matches the whole text, which means the text is skipped.
		 */
		public boolean match(String text) {
			// matches() needs the whole text to fit, so "*.emx" skips "a.emx" but not "a.emx.bak".
			// A filter with no globs matches nothing.
			return patterns.stream().anyMatch(pattern -> pattern.matcher(text).matches());
		}
	}

	/**
	 * A glob as a regular expression: with wildcards, * stands for any run of characters and ? for
	 * one character; every other character stands for itself. For example "/p/*.emx" matches
	 * "/p/a.emx" and "/p/f/b.emx".
	 */
	public static String asRegex(boolean wildcards, String glob) {
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (wildcards && c == '*') {
				// The run may cross '/', so one * spans any number of folder levels.
				regex.append(".*");
			} else if (wildcards && c == '?') {
				regex.append('.');
			} else {
				// Each literal character is quoted on its own, so regex signs like '.' or '['
				// match only themselves. For example, "a.b" matches "a.b" but not "axb".
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/**
	 * Blank lines are ignored, so an empty or null text matches nothing.
	 */
	public static Filter createFilter(String text) {
		List<Pattern> patterns = new ArrayList<>();
		// \R splits on any line break, \r\n included. Lines are trimmed, so "  *.emx " becomes the
		// glob "*.emx".
		for (String line : text != null ? text.split("\\R") : new String[0]) {
			if (!line.trim().isEmpty()) {
				patterns.add(Pattern.compile(asRegex(true, line.trim())));
			}
		}
		return new Filter(patterns);
	}

	public static boolean hasCLMUnsupportedChars(String text) {
		// Null has no unsupported characters. Otherwise every character of the text is looked up
		// in the list.
		return text != null && text.chars().anyMatch(c -> CLM_UNSUPPORTED_CHARS.indexOf(c) >= 0);
	}

	public static String getCLMUnsupportedChars() {
		return CLM_UNSUPPORTED_CHARS;
	}

	/**
	 * The message of the throwable followed by its stack trace.
	 */
	public static String asString(Throwable e) {
		StringWriter text = new StringWriter();
		PrintWriter out = new PrintWriter(text);
		// A throwable without a message prints the line "null" before its stack trace.
		out.println(e.getLocalizedMessage());
		e.printStackTrace(out);
		out.flush();
		return text.toString();
	}
}
