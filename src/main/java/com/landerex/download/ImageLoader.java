/*
 * Wraps a Picasso request builder in a fluent chain. with or getInstance makes a new loader for a
 * context, load starts a request for a URL, and the other calls adjust that request before into or
 * getBitmap runs it.
 */
package com.landerex.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

public class ImageLoader {
    private final Picasso picasso;
    /**
     * Set by load and used by every later call, so load must come first; each load replaces the
     * previous request.
     */
    private RequestCreator request;

    private ImageLoader(Context context) {
        picasso = Picasso.with(context);
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public static ImageLoader getInstance(Context context) {
        return with(context);
    }

    public ImageLoader load(String url) {
        request = picasso.load(url);
        return this;
    }

    public ImageLoader transform(ThumbnailTransformation transformation) {
        request.transform(transformation);
        return this;
    }

    public ImageLoader fit() {
        request.fit();
        return this;
    }

    public ImageLoader dontAnimate() {
        request.noFade();
        return this;
    }

    public ImageLoader tag(Object tag) {
        request.tag(tag);
        return this;
    }

    public void into(ImageView view) {
        request.into(view);
    }

    public Bitmap getBitmap() throws IOException {
        return request.get();
    }
}
