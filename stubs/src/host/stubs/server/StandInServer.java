package host.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the servers the plug-ins talk to: the DR design server, its Keycloak sign-in server
 * (realm under /realms/{realm}) and the design management (DM) server (under /dm). One small
 * program, plain HTTP on 127.0.0.1, with its data (users and passwords, the internal version,
 * whether sign-in is on, the DM projects and their links) from a JSON file:
 *
 * <pre>
 * java -cp json-simple-1.1.1.jar StandInServer.java {port} {data.json} [{folder for uploads}]
 * </pre>
 *
 * It issues RS256-signed tokens to the users of the data file, checks Bearer tokens, keeps each
 * uploaded zip in the upload folder and lists the designs of the uploaded manifests. The DM server
 * asks for Basic authentication, lists groups with projects, and serves each project's recent
 * links and each link subject (as Turtle: its title, model file and element id).
 */
@SuppressWarnings("unchecked")
public class StandInServer {
	static final String KEY_ID = "stand-in";

	final JSONObject data;
	final String base;
	final String realm;
	final String issuer;
	final Path store;
	final HttpServer server;
	final KeyPair keys;
	/** refresh token to user and session */
	final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
	/** authorization code to user */
	final Map<String, String> codes = new ConcurrentHashMap<>();
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	final Map<String, JSONObject> designs = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		Path store = args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("uploads");
		StandInServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), store);
		System.out.println("Stand-in servers on " + server.base + ", uploads in " + store);
	}

	public static StandInServer start(int port, Path dataFile, Path store) throws Exception {
		try (Reader reader = Files.newBufferedReader(dataFile)) {
			return new StandInServer(port, (JSONObject) new JSONParser().parse(reader), store);
		}
	}

	StandInServer(int port, JSONObject data, Path store) throws Exception {
		this.data = data;
		this.store = Files.createDirectories(store);
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.base = "http://127.0.0.1:" + server.getAddress().getPort();
		this.realm = (String) data.get("realm");
		this.issuer = base + "/realms/" + realm;
		// The signing key pair is made anew at each start, so tokens issued in an earlier run fail
		// the signature check in signedIn; Keycloak keeps its realm keys across restarts.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		this.keys = generator.generateKeyPair();
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseURL() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String oidc = "/realms/" + realm + "/protocol/openid-connect/";
			if (path.equals("/auth")) {
				answer(exchange, 200, object("auth_enabled", signIn() ? "keycloak" : "none", "properties",
						object("realm", realm, "auth-server-url", base, "resource", data.get("clientId"), "public-client",
								true, "ssl-required", "none")));
			} else if (path.equals("/dr/api/version")) {
				answer(exchange, 200, object("internalVersion", data.get("internalVersion")));
			} else if (path.equals("/dr/api/designs")) {
				synchronized (designs) {
					JSONArray list = new JSONArray();
					list.addAll(designs.values());
					answer(exchange, 200, object("designs", list));
				}
			} else if (path.startsWith("/dr/api/designs/") && path.endsWith("/canwrite")) {
				boolean canWrite = signedIn(exchange);
				answer(exchange, canWrite ? 200 : 401, object("canWrite", canWrite));
			} else if (path.equals("/dr/api/import/upload")) {
				upload(exchange);
			} else if (path.equals("/realms/" + realm + "/.well-known/openid-configuration")) {
				answer(exchange, 200, object("issuer", issuer, "authorization_endpoint", base + oidc + "auth",
						"token_endpoint", base + oidc + "token", "end_session_endpoint", base + oidc + "logout",
						"jwks_uri", base + oidc + "certs"));
			} else if (path.equals(oidc + "certs")) {
				RSAPublicKey key = (RSAPublicKey) keys.getPublic();
				JSONArray list = new JSONArray();
				list.add(object("kid", KEY_ID, "kty", "RSA", "alg", "RS256", "use", "sig", "n", base64(key.getModulus()),
						"e", base64(key.getPublicExponent())));
				answer(exchange, 200, object("keys", list));
			} else if (path.equals(oidc + "auth")) {
				authorize(exchange);
			} else if (path.equals(oidc + "token")) {
				token(exchange);
			} else if (path.equals(oidc + "logout")) {
				logout(exchange);
			} else if (path.startsWith("/dm/")) {
				designManagement(exchange, path.substring(4));
			} else {
				answer(exchange, 404, object("error", "not found: " + path));
			}
		} catch (Exception e) {
			answer(exchange, 500, object("error", e.toString()));
		} finally {
			exchange.close();
		}
	}

	boolean signIn() {
		return Boolean.TRUE.equals(data.get("signIn"));
	}

	boolean validUser(String user, String password) {
		return user != null && password != null && password.equals(((Map<String, Object>) data.get("users")).get(user));
	}

	/**
	 * Without sign-in every request may write; with it, only requests with a valid access token of
	 * an open session.
	 */
	boolean signedIn(HttpExchange exchange) throws Exception {
		if (!signIn()) {
			return true;
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Bearer ")) {
			return false;
		}
		String[] parts = header.substring(7).split("\\.");
		if (parts.length != 3) {
			return false;
		}
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
		if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
			return false;
		}
		JSONObject claims = (JSONObject) new JSONParser()
				.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		return "Bearer".equals(claims.get("typ")) && ((Number) claims.get("exp")).longValue() > now()
				&& sessions.contains(claims.get("sid"));
	}

	/**
	 * The browser's login: a known user given with Basic authentication is sent back to the
	 * redirect URI with a code; anyone else is asked to log in.
	 */
	void authorize(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String[] credentials = basicCredentials(exchange);
		// Keycloak's authorization endpoint shows its own login form; this one takes the user from
		// a Basic Authorization header and otherwise answers 401 with a Basic challenge.
		if (credentials == null || !validUser(credentials[0], credentials[1])) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
			answer(exchange, 401, object("error", "login required"));
			return;
		}
		String code = UUID.randomUUID().toString();
		codes.put(code, credentials[0]);
		// client_id, response_type and scope are ignored and redirect_uri is used as given, where
		// Keycloak checks them against the client's settings and refuses an unregistered redirect
		// URI.
		String redirect = query.get("redirect_uri") + (query.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code
				+ (query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8) : "");
		exchange.getResponseHeaders().set("Location", redirect);
		exchange.sendResponseHeaders(302, -1);
	}

	void token(HttpExchange exchange) throws Exception {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grant = String.valueOf(form.get("grant_type"));
		String user = null;
		String session = UUID.randomUUID().toString();
		if (grant.equals("password") && validUser(form.get("username"), form.get("password"))) {
			user = form.get("username");
		} else if (grant.equals("authorization_code") && form.get("code") != null) {
			// A code works once, as in Keycloak, but is not tied to a client or redirect URI and
			// does not expire, unlike Keycloak's short-lived codes; client_id is not checked for
			// any grant.
			user = codes.remove(form.get("code"));
		} else if (grant.equals("refresh_token") && form.get("refresh_token") != null) {
			// Refresh tokens here are random strings that work once and never expire, although
			// refresh_expires_in reports 1800 seconds; Keycloak's refresh tokens are signed tokens
			// that are refused after that time.
			String[] refreshed = refreshTokens.remove(form.get("refresh_token"));
			if (refreshed != null && sessions.contains(refreshed[1])) {
				user = refreshed[0];
				session = refreshed[1];
			}
		}
		if (user == null) {
			answer(exchange, grant.equals("password") ? 401 : 400,
					object("error", "invalid_grant", "error_description", "Invalid user credentials"));
			return;
		}
		sessions.add(session);
		String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, new String[] { user, session });
		answer(exchange, 200, object("access_token", jwt(user, session, "Bearer"), "id_token", jwt(user, session, "ID"),
				"refresh_token", refreshToken, "token_type", "Bearer", "expires_in", 300, "refresh_expires_in", 1800,
				"session_state", session, "scope", "openid"));
	}

	/**
	 * A POST with a refresh token ends its session; the browser's GET gets a page.
	 */
	void logout(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String[] refreshed = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
			if (refreshed != null) {
				sessions.remove(refreshed[1]);
			}
			exchange.sendResponseHeaders(refreshed != null ? 204 : 400, -1);
		} else {
			answer(exchange, 200, object("message", "You are logged out."));
		}
	}

	/**
	 * The multipart parts "manifest" (the export's manifest) and "file" (its zip).
	 */
	void upload(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange)) {
			answer(exchange, 401, object("error", "not signed in"));
			return;
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> parts = new LinkedHashMap<>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			int nameStart = part.indexOf("name=\"");
			if (headersEnd > 0 && nameStart > 0 && nameStart < headersEnd) {
				String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
				parts.put(name, part.substring(headersEnd + 4, part.length() - 2));
			}
		}
		JSONObject manifest = (JSONObject) new JSONParser()
				.parse(new String(parts.get("manifest").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		String design = (String) manifest.get("design");
		Files.write(store.resolve(design + ".zip"), parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
		JSONObject entry = object("name", design);
		if (manifest.get("localConfiguration") != null) {
			entry.put("localConfiguration", manifest.get("localConfiguration"));
		}
		synchronized (designs) {
			designs.put(design, entry);
		}
		answer(exchange, 200, object("imported", design));
	}

	void designManagement(HttpExchange exchange, String path) throws IOException {
		String[] credentials = basicCredentials(exchange);
		if (credentials == null || !validUser(credentials[0], credentials[1])) {
			answer(exchange, 401, object("error", "not authorized"));
			return;
		}
		JSONObject dm = (JSONObject) data.get("dm");
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		if (path.equals("apiversion")) {
			answer(exchange, 200, object("version", "1"));
		} else if (path.equals("groups")) {
			JSONArray groups = new JSONArray();
			for (Object group : (JSONArray) dm.get("groups")) {
				JSONArray projects = new JSONArray();
				for (Object project : (JSONArray) ((JSONObject) group).get("projects")) {
					String id = (String) ((JSONObject) project).get("id");
					projects.add(object("name", ((JSONObject) project).get("name"), "id", id, "uri", base + "/dm/projects/" + id));
				}
				groups.add(object("name", ((JSONObject) group).get("name"), "projects", projects));
			}
			answer(exchange, groups);
		} else if (path.startsWith("projects/") && path.endsWith("/streams/default")) {
			answer(exchange, 200, object("uri", base + "/dm/" + path));
		} else if (path.equals("links/recent")) {
			JSONArray entries = new JSONArray();
			for (Object link : (JSONArray) ((JSONObject) dm.get("links")).get(query.get("projectId"))) {
				JSONObject values = (JSONObject) link;
				JSONObject content = object("rdf:subject", list(object("rdf:resource", base + "/dm/resources/" + values.get("subject"))),
						"rdf:predicate", list(object("rdf:resource", values.get("predicate"))), "rdf:object",
						list(object("rdf:resource", values.get("object"))), "rdfs:label", list(object("value", values.get("label"))));
				entries.add(object("content", list(object("oslc_am:Link", list(content)))));
			}
			String self = base + "/dm/links/recent?projectUri=" + URLEncoder.encode(query.get("projectUri"), StandardCharsets.UTF_8)
					+ "&projectId=" + query.get("projectId");
			answer(exchange, 200, object("link", list(object("href", self)), "entry", entries));
		} else if (path.startsWith("resources/")) {
			for (Object links : ((JSONObject) dm.get("links")).values()) {
				for (Object link : (JSONArray) links) {
					JSONObject values = (JSONObject) link;
					if (path.equals("resources/" + values.get("subject"))) {
						String turtle = "<" + base + "/dm/" + path + "> <http://purl.org/dc/terms/title> \"" + values.get("title")
								+ "\" ;\n  <http://purl.org/dc/terms/source> <" + values.get("source")
								+ "> ;\n  <http://xmlns.com/foaf/0.1/nick> \"" + values.get("nick") + "\" .\n";
						write(exchange, 200, "text/turtle", turtle);
						return;
					}
				}
			}
			answer(exchange, 404, object("error", "no resource " + path));
		} else {
			answer(exchange, 404, object("error", "not found: " + path));
		}
	}

	String jwt(String user, String session, String type) throws Exception {
		long now = now();
		JSONObject claims = object("iss", issuer, "sub", user, "aud", data.get("clientId"), "azp", data.get("clientId"), "typ",
				type, "iat", now, "exp", now + 300, "jti", UUID.randomUUID().toString(), "sid", session, "session_state",
				session, "preferred_username", user, "scope", "openid");
		String signed = encode(object("alg", "RS256", "typ", "JWT", "kid", KEY_ID).toJSONString()) + "."
				+ encode(claims.toJSONString());
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(signed.getBytes(StandardCharsets.US_ASCII));
		return signed + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String encode(String text) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static String base64(BigInteger value) {
		byte[] bytes = value.toByteArray();
		int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
		return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(bytes, start, bytes.length));
	}

	static String[] basicCredentials(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 ? pair : null;
	}

	static Map<String, String> form(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String pair : text != null && !text.isEmpty() ? text.split("&") : new String[0]) {
			String[] nameValue = pair.split("=", 2);
			result.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return result;
	}

	static JSONObject object(Object... namesAndValues) {
		JSONObject result = new JSONObject();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			result.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return result;
	}

	static JSONArray list(Object element) {
		JSONArray result = new JSONArray();
		result.add(element);
		return result;
	}

	static void answer(HttpExchange exchange, JSONArray json) throws IOException {
		write(exchange, 200, "application/json", json.toJSONString());
	}

	static void answer(HttpExchange exchange, int status, JSONObject json) throws IOException {
		write(exchange, status, "application/json", json.toJSONString());
	}

	static void write(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
