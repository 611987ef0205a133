/* Part of the stand-in server (StubServer): dblogs, comments, favourites, key points, articles, upload tokens and the storage hosts. */
package stubserver;

final class DblogApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
