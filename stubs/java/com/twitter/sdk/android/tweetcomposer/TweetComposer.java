// Stand-in for Twitter Kit (com.twitter.sdk.android.tweetcomposer.TweetComposer): the kit the share
// screen starts with Fabric; the app calls none of its members.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
}
