package org.fenrovik.expreslib.model;

import java.util.Date;
import java.util.List;

/**
 * One row of a news or contest feed, built from a {@link Feed}: its title, text, date, link and the
 * image chosen for the list, with all of the feed's images and its AMP page link set afterwards.
 */
public class News {
    private final String title;
    private final String content;
    private final Date date;
    private final String url;
    private final String image;
    private List<Image> images;
    private String amphtml;

    public News(String title, String content, Date date, String url, String image) {
        this.title = title;
        this.content = content;
        this.date = date;
        this.url = url;
        this.image = image;
    }

    public String getTitle() { return title; }

    public String getContent() { return content; }

    public Date getDate() { return date; }

    public String getUrl() { return url; }

    public String getImage() { return image; }

    public List<Image> getImages() { return images; }

    public void setImages(List<Image> images) { this.images = images; }

    public String getAmphtml() { return amphtml; }

    public void setAmphtml(String amphtml) { this.amphtml = amphtml; }
}
