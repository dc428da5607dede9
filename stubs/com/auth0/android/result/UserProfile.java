// Stand-in for the Auth0 SDK's user profile: the user's name.
package com.auth0.android.result;

public class UserProfile {
    public final String name;

    public UserProfile(String name) {
        this.name = name;
    }
}
