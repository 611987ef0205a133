/*
 * Part of the stand-in server (StubServer): what it keeps in memory. Each area keeps its own
 * data here.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
	public final Accounts accounts = new Accounts();
	public final OldContent old = new OldContent();
	/** Verification codes issued, by the address or number that they were sent to. */
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	/** Files uploaded to the storage hosts, by key. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** Upload tokens given, with the "bucket/key" that each lets the upload host take. */
	public final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
	public final AtomicInteger ids = new AtomicInteger(100);
}
