/* Part of the stand-in server (StubServer): one reply. */
package stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
	public final int status;
	public final String type;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<>();

	public Reply(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** A JSON object or array, or any text that is JSON. */
	public static Reply json(Object json) {
		return new Reply(200, "application/json; charset=utf-8", StubServer.utf8(String.valueOf(json)));
	}

	/** The newer API's answer: {"code": 0, "data": ...}. */
	public static Reply data(Object data) throws JSONException {
		return json(new JSONObject().put("code", 0).put("data", data));
	}

	/** The newer API's refusal: {"code": code, "msg": "error " + code}. */
	public static Reply error(int code) throws JSONException {
		return json(new JSONObject().put("code", code).put("msg", "error " + code));
	}

	/** The older API's refusal: {"code": code, "info": info}. */
	public static Reply error(int code, String info) throws JSONException {
		return json(new JSONObject().put("code", code).put("info", info));
	}

	public static Reply text(String text) {
		return new Reply(200, "text/plain; charset=utf-8", StubServer.utf8(text));
	}

	public static Reply html(String html) {
		return new Reply(200, "text/html; charset=utf-8", StubServer.utf8(html));
	}

	public static Reply bytes(String type, byte[] body) {
		return new Reply(200, type, body);
	}

	public static Reply status(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", StubServer.utf8(text));
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
