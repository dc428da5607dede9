// Stand-in for the Auth0 SDK's authentication API client (e.b.a.f.b).
package e.b.a.f;

public class b {
    public final e.b.a.a_2 a;

    public b(e.b.a.a_2 account) {
        a = account;
    }

    /** The request for the profile of the user that the access token was given to. */
    public e.b.a.j.b<e.b.a.k.b, c_2> b(String accessToken) {
        return new e.b.a.j.c.c_2(accessToken);
    }
}
