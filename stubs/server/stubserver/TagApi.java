/* Part of the stand-in server (StubServer): the older tags: write, edit, offline upload, image upload host. */
package stubserver;

final class TagApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
