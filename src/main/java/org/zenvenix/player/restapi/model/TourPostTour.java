package org.zenvenix.player.restapi.model;

import java.io.Serializable;
import java.util.List;

/**
 * A tour as fetched on its own: the listed tour plus its publish state and media.
 */
public class TourPostTour extends Tour {
    public String is_published;
    public List<MediaFile> media_files;

    public static class MediaFile implements Serializable {
        public String video;
    }
}
