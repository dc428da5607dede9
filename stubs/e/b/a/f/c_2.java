// Stand-in for the Auth0 SDK's authentication error (e.b.a.f.c_2).
package e.b.a.f;

public class c_2 extends e.b.a.b {
    public c_2(String code, String description) {
        super(code + ": " + description, null);
    }
}
