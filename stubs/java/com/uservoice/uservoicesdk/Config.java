/*
 * Stand-in for the UserVoice feedback SDK (com.uservoice.uservoicesdk), which is not rebuilt: holds
 * the feedback site address.
 */
package com.uservoice.uservoicesdk;

public class Config {
    final String url;

    public Config(String url) {
        this.url = url;
    }
}
