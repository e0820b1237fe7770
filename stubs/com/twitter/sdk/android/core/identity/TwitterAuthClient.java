// Stand-in for Twitter Kit's login: asks the authorization screen for a result and reads the session from its extras.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final int REQUEST_CODE = 140;
    public static final String TOKEN = "tk", SECRET = "ts", USER_ID = "user_id", SCREEN_NAME = "screen_name";
    private Callback<TwitterSession> cb;

    public void authorize(Activity a, Callback<TwitterSession> c) {
        cb = c;
        // Starts an activity for this action and reads the session from its result, where Twitter
        // Kit runs its own app or web login.
        a.startActivityForResult(new Intent("com.twitter.sdk.android.AUTHORIZE").putExtra("consumer_key", Twitter.consumerKey), REQUEST_CODE);
    }

    public void cancelAuthorize() { cb = null; }

    public void onActivityResult(int requestCode, int resultCode, Intent d) {
        Callback<TwitterSession> c = cb;
        if (requestCode != REQUEST_CODE || c == null) return;
        cb = null;
        if (resultCode == Activity.RESULT_OK && d != null)
            c.success(new Result<>(new TwitterSession(new TwitterAuthToken(d.getStringExtra(TOKEN), d.getStringExtra(SECRET)), d.getLongExtra(USER_ID, 0), d.getStringExtra(SCREEN_NAME))));
        else c.failure(new TwitterException("Authorization failed, request was canceled."));
    }
}
