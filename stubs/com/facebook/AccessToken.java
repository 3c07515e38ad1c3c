// Stand-in for the Facebook SDK's AccessToken (sign-in service, not served here): the signed-in token with the profile (id, name, verified, friend count) that the login result carried.
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final Set<String> permissions;
    final String userId;
    final String name;
    final boolean verified;
    final int friendCount;

    public AccessToken(String token, Set<String> permissions, String userId, String name, boolean verified, int friendCount) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.userId = userId;
        this.name = name;
        this.verified = verified;
        this.friendCount = friendCount;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    @Override
    public String toString() {
        return "AccessToken{userId=" + userId + ", permissions=" + permissions + "}";
    }
}
