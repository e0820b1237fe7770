// Stand-in for Twitter Kit's entry point: remembers the consumer key.
package com.twitter.sdk.android.core;

public class Twitter {
    public static String consumerKey;

    public static void initialize(TwitterConfig c) { consumerKey = c.key; }
}
