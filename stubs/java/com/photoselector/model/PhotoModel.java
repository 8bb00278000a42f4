package com.photoselector.model;

import java.io.Serializable;

/**
 * Stand-in for the PhotoSelector library module (not served by any registry): one picked photo,
 * passed back as a list in the result extra "photos".
 */
public class PhotoModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String originalPath;

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }
}
