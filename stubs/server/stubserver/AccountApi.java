/* Part of the stand-in server (StubServer): the newer account API: sign in, register, reset, bind, verification codes. */
package stubserver;

final class AccountApi implements StubServer.Api {
	@Override
	public void register(StubServer server) {
	}
}
