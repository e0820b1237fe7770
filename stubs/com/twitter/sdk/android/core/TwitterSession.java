// Stand-in for Twitter Kit's user session.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken token;
    private final long id;
    private final String name;

    /**
     * A null token is accepted here, while Twitter Kit's session rejects it.
     */
    public TwitterSession(TwitterAuthToken token, long id, String name) { this.token = token; this.id = id; this.name = name; }

    public TwitterAuthToken getAuthToken() { return token; }
    public long getUserId() { return id; }
    public String getUserName() { return name; }
}
