// Stand-in for the Auth0 SDK's user profile (e.b.a.k.b): b the user's name.
package e.b.a.k;

public class b {
    public final String b;

    public b(String name) {
        b = name;
    }
}
