/*
 * Stand-in for the PDF417 barcode scanning SDK, which no reachable registry serves: only the types
 * and members this project calls. Its licence check stays in force.
 */
package com.microblink.metadata;

import com.microblink.image.Image;

/**
 * A frame the view hands over, such as the frame of a successful scan.
 */
public class ImageMetadata extends Metadata {
    private final Image image;

    public ImageMetadata(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
