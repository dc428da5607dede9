// Stand-in for the Auth0 SDK's credentials (e.b.a.k.a_2): a the access token, c the id token, d the refresh token.
package e.b.a.k;

public class a_2 {
    public final String a;
    public final String c;
    public final String d;

    public a_2(String accessToken, String idToken, String refreshToken) {
        a = accessToken;
        c = idToken;
        d = refreshToken;
    }
}
