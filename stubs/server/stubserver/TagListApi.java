/* Part of the stand-in server (StubServer): the older tag lists, related tags, @-lists and profile edits. */
package stubserver;

final class TagListApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
