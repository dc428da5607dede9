// Stand-in for the Auth0 SDK's JWT claim.
package com.auth0.android.jwt;

public class Claim {
    private final Object value;

    Claim(Object value) {
        this.value = value;
    }

    /** The claim as text, null when it isn't text. */
    public String asString() {
        return value instanceof String ? (String) value : null;
    }

    /** The claim as a number, null when it isn't one. */
    public Long asLong() {
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
}
