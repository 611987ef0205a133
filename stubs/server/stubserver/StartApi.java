/* Part of the stand-in server (StubServer): the start: update check, selectors, message check. */
package stubserver;

final class StartApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
