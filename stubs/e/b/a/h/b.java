// Stand-in for the Auth0 SDK's JWT claim (e.b.a.h.b).
package e.b.a.h;

public class b {
    private final Object value;

    b(Object value) {
        this.value = value;
    }

    /** The claim as text, null when it isn't text. */
    public String a() {
        return value instanceof String ? (String) value : null;
    }

    /** The claim as a number, null when it isn't one. */
    public Long b() {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
