// Stand-in for the Auth0 SDK's request (e.b.a.j.b).
package e.b.a.j;

public interface b<T, U extends e.b.a.b> {
    void a(e.b.a.g.b<T, U> callback);
}
