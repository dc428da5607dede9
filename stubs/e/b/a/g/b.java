// Stand-in for the Auth0 SDK's callback (e.b.a.g.b).
package e.b.a.g;

public interface b<T, U extends e.b.a.b> {
    void onSuccess(T payload);

    void onFailure(U error);
}
