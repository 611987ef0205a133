/* Part of the stand-in server (StubServer): the older contents, comments, replies, forwards. */
package stubserver;

final class ContentApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
