/* Part of the stand-in server (StubServer): the older people, relations, messages, private messages. */
package stubserver;

final class PeopleApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
