/*
 * Stores each entry as a file named by its key directly in the app's cache directory. put writes
 * any object as Gson JSON and getJsonSerializableData reads it back. downloadFile streams a URL's
 * body through the shared RequestQueue into the file named md5(url), the same name ImageViewLoader
 * looks up. contain, get and getTimestamp only ask the file system and never parse an entry.
 */
package com.talritix.xtaxi.caches;

import android.content.Context;

import com.bravalin.httprequests.HttpRequest;
import com.bravalin.httprequests.user_interfaces.CompleteCallback;
import com.bravalin.httprequests.user_interfaces.SimpleCallback;
import com.bravalin.httprequests.user_interfaces.StreamCallback;
import com.google.gson.Gson;
import com.talritix.xtaxi.api.RequestQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A file cache in the app's cache dir: one file per key. Downloaded files are kept under the md5
 * of their URL, other data as JSON.
 */
public class Cache
{
    public interface DownloadListener
    {
        /**
         * Called on the main thread; downloadedFile is null when the download failed.
         */
        void onFileDownloadFinish(String url, File downloadedFile);
    }

    /**
     * Holds both entries and download temp files; Android may clear its cache directory when
     * storage runs low, so any entry can vanish between calls.
     */
    private File dir;
    private RequestQueue queue;
    private Gson serializer = new Gson();

    public Cache(Context context, RequestQueue queue)
    {
        this.dir = context.getCacheDir();
        this.queue = queue;
    }

    /**
     * Lowercase hex md5 of the string, or null for null.
     */
    public static String md5(String s)
    {
        if (s == null)
            return null;
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // %032x keeps the name at 32 digits: a digest starting with byte 0x00 makes a
            // BigInteger with at most 30 hex digits, and the format pads it back with zeros.
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException | IOException e)
        {
            // Every Java platform must provide MD5 and UTF-8, so this only wraps checked
            // exceptions that are not expected.
            throw new RuntimeException(e);
        }
    }

    public boolean contain(String key)
    {
        // A null key counts as absent rather than throwing, which also makes get and getTimestamp
        // accept null.
        return key != null && file(key).exists();
    }

    /**
     * The file stored under key, or null when there is none.
     */
    public File get(String key)
    {
        return contain(key) ? file(key) : null;
    }

    /**
     * When the entry was last written, in ms; 0 when there is none.
     */
    public long getTimestamp(String key)
    {
        return contain(key) ? file(key).lastModified() : 0;
    }

    public void put(String key, Object data)
    {
        // FileOutputStream truncates, so put replaces the whole entry. A null key throws
        // NullPointerException in file, while I/O errors are printed and not passed on.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file(key)), "UTF-8"))
        {
            serializer.toJson(data, writer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Null when the entry is missing or unreadable.
     */
    public <T> T getJsonSerializableData(String key, Class<T> classType)
    {
        if (!contain(key))
            return null;
        try (Reader reader = new InputStreamReader(new FileInputStream(file(key)), "UTF-8"))
        {
            // Gson returns null for an empty file, and malformed JSON throws JsonSyntaxException,
            // which the catch below turns into null.
            return serializer.fromJson(reader, classType);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Queues a GET of url and stores the body under md5(url). A null or malformed url fails at
     * once.
     */
    public void downloadFile(final String url, final DownloadListener listener)
    {
        HttpRequest request;
        try
        {
            request = new HttpRequest().url(url);
        }
        catch (RuntimeException e)
        {
            // The failure is reported synchronously on the caller's thread, before anything is
            // queued.
            listener.onFileDownloadFinish(url, null);
            return;
        }
        // Computed once and shared by both callbacks, so call reports exactly the file that
        // callInBackground renamed into place.
        final File target = file(md5(url));
        request.method(HttpRequest.Method.GET)
                .success(new StreamCallback()
                {
                    // Written by callInBackground and read later by call; it stays false when
                    // writing or renaming fails.
                    private boolean saved = false;

                    @Override
                    public void callInBackground(InputStream is, int code)
                    {
                        // Written to a temp file first, so a broken download never replaces a
                        // good entry and parallel downloads of one URL don't mix.
                        File tmp = null;
                        try
                        {
                            // The temp file lives in the same directory as target, so renameTo
                            // moves it within one file system instead of copying.
                            tmp = File.createTempFile("download", null, dir);
                            try (OutputStream os = new FileOutputStream(tmp))
                            {
                                byte[] buff = new byte[16 * 1024];
                                int len;
                                while ((len = is.read(buff)) != -1)
                                    os.write(buff, 0, len);
                            }
                            // renameTo returns false instead of throwing; on Android it replaces
                            // an existing target.
                            saved = tmp.renameTo(target);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // Removes the temp file whenever the body did not reach target, including
                        // after an IOException mid-copy.
                        if (!saved && tmp != null)
                            tmp.delete();
                    }

                    @Override
                    public void call(int code)
                    {
                        listener.onFileDownloadFinish(url, saved ? target : null);
                    }
                })
                .error(new SimpleCallback()
                {
                    @Override
                    public void call(String response, int code)
                    {
                        listener.onFileDownloadFinish(url, null);
                    }
                })
                // The queue calls the complete callback without a null check.
                .complete(new CompleteCallback()
                {
                    @Override
                    public void call(int code) {}
                });
        // Nothing is sent here; the queue runs the request and both callbacks fire later.
        queue.add(request);
    }

    private File file(String key)
    {
        return new File(dir, key);
    }
}
