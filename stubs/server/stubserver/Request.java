/* Part of the stand-in server (StubServer): one request, with its parameters however they came. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class Request {
	public final String method;
	public final String host;
	/** The path with its leading slash, without the query. */
	public final String path;
	public final byte[] body;
	public final String contentType;
	public final Map<String, String> params = new HashMap<>();
	/** The files of a multipart body, by field name. */
	public final Map<String, byte[]> files = new HashMap<>();
	public final Map<String, String> fileNames = new HashMap<>();
	private final HttpExchange exchange;
	private Object json;
	private boolean jsonRead;

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		String h = header("Host");
		host = h == null ? "" : h.replaceFirst(":\\d+$", "");
		path = exchange.getRequestURI().getRawPath();
		contentType = header("Content-Type") == null ? "" : header("Content-Type");
		byte[] raw = read(exchange.getRequestBody());
		// WebUtils labels its rapi bodies gzip and then leaves them as they are (its own header
		// makes its GzipRequestInterceptor pass them on), so only a body in gzip form is unpacked.
		if ("gzip".equalsIgnoreCase(header("Content-Encoding")) && raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
			raw = read(new GZIPInputStream(new ByteArrayInputStream(raw)));
		}
		body = raw;
		parseForm(exchange.getRequestURI().getRawQuery());
		if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(text());
		else if (contentType.startsWith("multipart/form-data")) parseMultipart();
	}

	/** The part of the path after its last "/". */
	public String lastSegment() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public String text() {
		return new String(body, StandardCharsets.UTF_8);
	}

	/** The body as JSON (an object or an array), or null if it is none. */
	public Object json() {
		if (!jsonRead) {
			jsonRead = true;
			String t = text().trim();
			try {
				json = t.startsWith("[") ? new JSONArray(t) : t.startsWith("{") ? new JSONObject(t) : null;
			} catch (JSONException e) {
				json = null;
			}
		}
		return json;
	}

	/** A parameter from the query, the form, the multipart fields or a JSON object body; null if absent. */
	public String param(String name) {
		if (params.containsKey(name)) return params.get(name);
		Object j = json();
		if (j instanceof JSONObject && ((JSONObject) j).has(name) && !((JSONObject) j).isNull(name)) {
			return String.valueOf(((JSONObject) j).opt(name));
		}
		return null;
	}

	public String param(String name, String fallback) {
		String value = param(name);
		return value == null ? fallback : value;
	}

	public int intParam(String name, int fallback) {
		try {
			return Integer.parseInt(param(name));
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The value of a cookie sent with the request, or null. */
	public String cookie(String name) {
		String cookies = header("Cookie");
		if (cookies == null) return null;
		for (String part : cookies.split(";")) {
			String[] kv = part.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(name)) return kv[1];
		}
		return null;
	}

	private void parseForm(String form) throws IOException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
	}

	private void parseMultipart() {
		String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			String name = head.replaceFirst("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=\"")) {
				files.put(name, bytes);
				fileNames.put(name, head.replaceFirst("(?s).*filename=\"([^\"]*)\".*", "$1"));
			} else {
				params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
