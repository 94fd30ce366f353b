/*
 * Holds one photo attachment of a Post: its pid and the small and large image URLs.
 */
package com.calvetro.vkbadpsycho;

class PhotoAttachment {
    final Post post;

    int pid;

    String src;

    String srcBig;

    PhotoAttachment(Post post, int pid, String src, String srcBig) {
        this.post = post;
        this.pid = pid;
        this.src = src;
        this.srcBig = srcBig;
    }
}
