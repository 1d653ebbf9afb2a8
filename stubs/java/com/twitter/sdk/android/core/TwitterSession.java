// Stand-in for Twitter Kit (com.twitter.sdk.android.core.TwitterSession): a signed-in user.
package com.twitter.sdk.android.core;

/**
 * Holds no token, user id or name, unlike Twitter Kit's session.
 */
public class TwitterSession {
}
