package com.ibm.xtools.rmpx.common.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Stand-in for the host IDE's HTTP utilities: a JSON entity read as maps and lists.
 */
public class HttpUtils {
	public static <T> T retrieveObjectFromEntity(HttpEntity entity, Class<T> type) throws IOException {
		try (Reader reader = new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8)) {
			return type.cast(new JSONParser().parse(reader));
		} catch (ParseException e) {
			throw new IOException(e.toString(), e);
		}
	}
}
