// Stand-in for the Auth0 SDK's base error (e.b.a.b).
package e.b.a;

public class b extends RuntimeException {
    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
