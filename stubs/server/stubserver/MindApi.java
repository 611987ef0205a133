/* Part of the stand-in server (StubServer): relations, brains, coins, private messages, mind maps, recommendations. */
package stubserver;

final class MindApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
