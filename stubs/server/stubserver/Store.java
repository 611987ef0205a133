/*
 * Part of the stand-in server (StubServer): what it keeps in memory. Each area keeps its own
 * data here.
 */
package stubserver;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
	public final Accounts accounts = new Accounts();
	public final OldContent old = new OldContent();
	/** Verification codes issued, by the address or number that they were sent to. */
	public final Map<String, String> codes = new ConcurrentHashMap<>();
	/** Files uploaded to the storage hosts, by key. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	public final AtomicInteger ids = new AtomicInteger(100);
	/**
	 * What users are told of, unread until the screen that shows it marks it read: a mention
	 * ("at"), forward ("fwd"), comment ("cms"), new follower ("fans") or private message ("sms").
	 * The older API's message/check counts the unread ones.
	 */
	public final List<Notice> notices = new CopyOnWriteArrayList<>();

	public static final class Notice {
		public final int to;
		public final String kind;
		public volatile boolean read;

		public Notice(int to, String kind) {
			this.to = to;
			this.kind = kind;
		}
	}
}
