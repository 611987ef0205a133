/* Part of the stand-in server (StubServer): the older account API: sign in, token refresh, registration, password, image upload. */
package stubserver;

final class OldAccountApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
