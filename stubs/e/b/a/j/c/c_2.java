// Stand-in for the Auth0 SDK's request (e.b.a.j.c.c_2), and for the tenant's userinfo answer: the profile
// is named by the access token's "name" claim.
package e.b.a.j.c;

import e.b.a.h.e_2;

public class c_2 implements e.b.a.j.b<e.b.a.k.b, e.b.a.f.c_2> {
    private final String accessToken;

    public c_2(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void a(e.b.a.g.b<e.b.a.k.b, e.b.a.f.c_2> callback) {
        e.b.a.h.b name;
        try {
            name = new e_2(accessToken).d.f.get("name");
        } catch (e.b.a.b e) {
            callback.onFailure(new e.b.a.f.c_2("invalid_token", e.getMessage()));
            return;
        }
        callback.onSuccess(new e.b.a.k.b(name == null ? null : name.a()));
    }
}
