// Stand-in for the Auth0 SDK's sign-out callback (e.b.a.i.t).
package e.b.a.i;

public interface t extends e.b.a.g.b<Void, e.b.a.b> {
}
