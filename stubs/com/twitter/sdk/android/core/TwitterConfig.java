// Stand-in for Twitter Kit's configuration.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    final String key;

    TwitterConfig(String k) { key = k; }

    public static class Builder {
        private String k;

        /**
         * The context is ignored here, while Twitter Kit keeps it and rejects null.
         */
        public Builder(Context c) {}

        public Builder twitterAuthConfig(TwitterAuthConfig a) { k = a.key; return this; }

        public TwitterConfig build() { return new TwitterConfig(k); }
    }
}
