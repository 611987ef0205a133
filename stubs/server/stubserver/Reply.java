/* Part of the stand-in server (StubServer): one reply. */
package stubserver;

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
