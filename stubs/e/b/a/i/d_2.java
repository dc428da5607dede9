// Stand-in for the Auth0 SDK's sign-in callback (e.b.a.i.d_2).
package e.b.a.i;

public interface d_2 {
    void onSuccess(e.b.a.k.a_2 credentials);

    void onFailure(e.b.a.f.c_2 error);
}
