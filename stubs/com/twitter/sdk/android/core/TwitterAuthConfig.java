// Stand-in for Twitter Kit's app credentials.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    final String key;

    /**
     * Drops the secret, which Twitter Kit keeps.
     */
    public TwitterAuthConfig(String key, String secret) { this.key = key; }
}
