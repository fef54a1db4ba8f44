package com.torvavel.driver.incoming;

/** Holds the newest push token, shared by the whole app. */
public final class PushTokenStore {
    public static PushTokenStore instance;

    public volatile String token;

    public void setToken(String token) {
        this.token = token;
    }
}
