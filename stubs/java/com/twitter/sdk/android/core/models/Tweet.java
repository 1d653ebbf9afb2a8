// Stand-in for Twitter Kit (com.twitter.sdk.android.core.models.Tweet): a posted status, as the
// Twitter API answers it in JSON.
package com.twitter.sdk.android.core.models;

/**
 * No fields, unlike Twitter Kit's Tweet, which maps the status JSON.
 */
public class Tweet {
}
