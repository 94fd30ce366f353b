/*
 * Holds one link attachment parsed by Post: the owning post, plus the url, title, description and
 * image source read from its JSON.
 */
package com.calvetro.vkbadpsycho;

class LinkAttachment {
    final Post post;

    String url;

    String title;

    String description;

    String imageSrc;

    LinkAttachment(Post post, String url, String title, String description, String imageSrc) {
        this.post = post;
        this.url = url;
        this.title = title;
        this.description = description;
        this.imageSrc = imageSrc;
    }
}
