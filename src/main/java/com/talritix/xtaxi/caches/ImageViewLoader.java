/*
 * Puts images from URLs into ImageViews. A cached file under md5(url) is used when allowed;
 * otherwise Cache downloads the image and the finished file is decoded into a Drawable.
 */
package com.talritix.xtaxi.caches;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows images from URLs in ImageViews, through the cache.
 */
public class ImageViewLoader
{
    private Cache cache;

    public ImageViewLoader(Cache cache)
    {
        this.cache = cache;
    }

    /**
     * With useCache a cached copy is shown without downloading; otherwise the image is downloaded
     * (and cached) first. A failed download leaves the view as it is.
     */
    public void load(final ImageView view, String url, boolean useCache)
    {
        // The lookup runs even when useCache is false. A null url gives a null key and so no
        // cached file, and downloadFile then reports failure.
        File cached = cache.get(Cache.md5(url));
        if (useCache && cached != null)
        {
            show(view, cached);
            return;
        }
        cache.downloadFile(url, new Cache.DownloadListener()
        {
            @Override
            public void onFileDownloadFinish(String url, File downloadedFile)
            {
                if (downloadedFile != null)
                    show(view, downloadedFile);
            }
        });
    }

    private void show(ImageView view, File file)
    {
        // createFromPath returns null for a file it cannot decode, leaving the view unchanged.
        Drawable drawable = Drawable.createFromPath(file.getPath());
        if (drawable != null)
            view.setImageDrawable(drawable);
    }
}
