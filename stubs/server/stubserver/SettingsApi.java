/* Part of the stand-in server (StubServer): the profile and avatar settings. */
package stubserver;

final class SettingsApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
