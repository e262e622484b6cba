// Stand-in for the image viewer library com.stfalcon.imageviewer (no registry here serves it).
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {

    void loadImage(ImageView imageView, T image);
}
