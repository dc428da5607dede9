// Stand-in for the Auth0 SDK's credentials error (e.b.a.f.f.a_2).
package e.b.a.f.f;

public class a_2 extends e.b.a.b {
    public a_2(String message) {
        super(message, null);
    }
}
