/* Part of the stand-in server (StubServer): the older tag clouds, discovery, search, match, favourites lists. */
package stubserver;

final class CloudApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
