/*
 * Stand-in for the app's own servers (its API hosts, the image and upload hosts and the pages
 * that it reads), which cannot be had here. A small HTTP server of the JDK, in memory: each
 * endpoint that the app calls does its real work on what was sent before (no canned answers).
 * It listens on port 80, and on 443 with the self-signed certificate that the build makes; the
 * JVM setting -Djdk.net.hosts.file=stubs/hosts sends the host names that the code names here.
 * Replies are routed by host and path; each area of the app adds its endpoints in a class of
 * its own, listed in APIS.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	/** One endpoint: computes the reply to a request. */
	public interface Endpoint {
		Reply handle(Request request) throws Exception;
	}

	/** An area's endpoints. */
	public interface Api {
		void register(StubServer server) throws Exception;
	}

	/** The areas whose endpoints this server serves. */
	private static final Api[] APIS = {new FrameApi(), new StartApi(), new AccountApi(), new OldAccountApi(), new DblogApi(), new MindApi(), new SettingsApi(),
			new TagApi(), new CloudApi(), new ContentApi(), new PeopleApi(), new TagListApi()};

	private final Map<String, Endpoint> routes = new ConcurrentHashMap<>();
	public final Store store = new Store();

	/** Serves until the process ends. */
	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer();
		for (Api api : APIS) api.register(server);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		http.createContext("/", server::serve);
		http.setExecutor(Executors.newCachedThreadPool());
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext("/", server::serve);
		https.setExecutor(Executors.newCachedThreadPool());
		http.start();
		https.start();
		System.out.println("stand-in server listening on 127.0.0.1:80 and :443");
	}

	/**
	 * Starts the server in a process of its own, with the class path of this JVM, unless one
	 * listens already; it ends with this JVM. What it prints goes to target/stub-server.log (a
	 * test JVM's own output is its channel to Maven). (Its own process keeps it clear of what a test
	 * host changes in the JVM, such as its security providers.)
	 */
	public static synchronized void start() throws Exception {
		if (listening()) return;
		String java = System.getProperty("java.home") + "/bin/java";
		final Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dstub.keystore=" + System.getProperty("stub.keystore", "target/stub-server.jks"), StubServer.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new java.io.File(System.getProperty("stub.log", "target/stub-server.log")))).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 300 && !listening(); i++) {
			if (!process.isAlive()) throw new IllegalStateException("the stand-in server did not start");
			Thread.sleep(50);
		}
	}

	private static boolean listening() {
		try (java.net.Socket socket = new java.net.Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS", "SUN");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/**
	 * Adds an endpoint. The key is "METHOD host/path"; "*" as the host serves every host, and a
	 * path ending in "/*" serves every path below it.
	 */
	public void on(String method, String hostAndPath, Endpoint endpoint) {
		routes.put(method + " " + hostAndPath, endpoint);
	}

	private Endpoint find(String method, String host, String path) {
		for (String h : new String[] {host, "*"}) {
			Endpoint e = routes.get(method + " " + h + path);
			if (e == null) e = routes.get("ANY " + h + path);
			if (e != null) return e;
		}
		for (String p = path; p.lastIndexOf('/') >= 0; ) {
			p = p.substring(0, p.lastIndexOf('/'));
			for (String h : new String[] {host, "*"}) {
				Endpoint e = routes.get(method + " " + h + p + "/*");
				if (e == null) e = routes.get("ANY " + h + p + "/*");
				if (e != null) return e;
			}
		}
		return null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange);
			Endpoint endpoint = find(request.method, request.host, request.path);
			reply = endpoint == null ? Reply.status(404, "no such endpoint: " + request.host + request.path)
					: endpoint.handle(request);
			if (request.host.equals("rapi.example")) reply = notify(request, reply);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		for (Map.Entry<String, String> header : reply.headers.entrySet()) {
			exchange.getResponseHeaders().add(header.getKey(), header.getValue());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** The reply, with the "notify" of what its signed-in user has not yet been told of, if any. */
	private Reply notify(Request request, Reply reply) throws Exception {
		Accounts.User me = store.accounts.bySession(request);
		if (me == null || !store.notices.containsKey(me.id)) return reply;
		String body = new String(reply.body, StandardCharsets.UTF_8);
		if (!body.startsWith("{")) return reply;
		org.json.JSONObject json = new org.json.JSONObject(body).put("notify", store.notices.remove(me.id));
		Reply told = Reply.json(json);
		told.headers.putAll(reply.headers);
		return told;
	}

	/** Serves the frame's own endpoints: what the store holds for tests to read. */
	static final class FrameApi implements Api {
		@Override
		public void register(StubServer server) {
			// The verification codes that the server issued, as if read from the SMS or mail.
			server.on("GET", "stub.example/codes", request ->
					Reply.text(String.valueOf(server.store.codes.get(request.param("to", "")))));
			// A user made directly, for tests that start signed in: {"id", "session", "token"}.
			server.on("POST", "stub.example/users", request -> {
				Accounts.User user = server.store.accounts.create(request.param("email"), request.param("mobile"),
						request.param("nick"), request.param("password"));
				return Reply.json(new org.json.JSONObject().put("id", user.id)
						.put("session", server.store.accounts.newSession(user))
						.put("token", server.store.accounts.newToken(user)));
			});
			// An older tag written directly, for tests that need more than one (JSON body as OldContent
			// keeps it, with "uid" its author's id): the tag with its new "_id".
			server.on("POST", "stub.example/old/tags", request -> {
				org.json.JSONObject tag = (org.json.JSONObject) request.json();
				Accounts.User author = server.store.accounts.byId(tag.getInt("uid"));
				tag.put("_id", server.store.old.newId()).put("auth", OldContent.auth(author))
						.put("time", tag.optString("time", OldContent.now()));
				server.store.old.tags.put(tag.getString("_id"), tag);
				return Reply.json(tag);
			});
		}
	}

	static byte[] utf8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
