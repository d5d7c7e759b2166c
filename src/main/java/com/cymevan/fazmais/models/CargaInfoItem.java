package com.cymevan.fazmais.models;

/**
 * One manual of a carga: the text shown in the info list and the link it opens.
 */
public class CargaInfoItem {
    private String description;
    private String link;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
