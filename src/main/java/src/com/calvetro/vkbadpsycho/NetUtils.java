/*
 * Static helpers for the network and image code. decodeFile and decodeStream first read only an
 * image's bounds and get a subsample factor from calculateInSampleSize. They then decode at that
 * factor, or decode the delete_icon drawable when the estimated full-size bitmap exceeds free
 * memory. readString and copyStream drain streams, findGroup pulls one regex group, and postForm
 * sends a URL-encoded POST and returns the body as text.
 */
package com.calvetro.vkbadpsycho;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetUtils {

    /**
     * Needs options already filled by a bounds-only decode. Returns 1 when the image fits.
     * Otherwise it returns the smaller rounded ratio, so both sides stay near or above the
     * request: a 3000x1000 image with a 500x500 request gives ratios 6 and 2, so 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Any IOException, including a missing file, is swallowed and yields null. The photo loaders
     * rely on that null to start a download.
     */
    public static Bitmap decodeFile(File imageFile, int reqWidth, int reqHeight, Resources resources) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imageFile);
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // Free memory is estimated as the heap limit minus allocated native heap.
            long freeMem = Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
            // Four bytes per pixel at full size, before subsampling: a 2000x1500 image needs
            // 12,000,000 bytes.
            long needMem = options.outWidth * options.outHeight * 4;
            if (freeMem < needMem) {
                // The fallback drawable is decoded unscaled. The outWidth and outHeight left from
                // measuring no longer apply to it.
                options.inSampleSize = 1;
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.delete_icon, options);
            } else {
                options.inJustDecodeBounds = false;
                FileInputStream imageStream = new FileInputStream(imageFile);
                bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                imageStream.close();
            }

        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * The stream is not closed here; the caller owns it.
     */
    public static Bitmap decodeStream(InputStream stream, int reqWidth, int reqHeight, Resources resources) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // remember the start so the image can be read again after measuring it
        if (stream != null && stream.markSupported()) {
            stream.mark(Integer.MAX_VALUE);
        }
        BitmapFactory.decodeStream(stream, null, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        long freeMem = Runtime.getRuntime().maxMemory() - Debug.getNativeHeapAllocatedSize();
        long needMem = options.outWidth * options.outHeight * 4;
        if (freeMem < needMem) {
            options.inSampleSize = 1;
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.delete_icon, options);
        } else {
            options.inJustDecodeBounds = false;
            if (stream != null && stream.markSupported()) {
                try {
                    // A failed reset is only printed, and the second decode still reads from the
                    // stream.
                    stream.reset();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        return bitmap;
    }

    /**
     * Decodes with the platform default charset in 1024-char chunks. The stream is closed even
     * when a read throws.
     */
    public static String readString(InputStream stream) throws IOException {
        InputStreamReader reader = new InputStreamReader(stream);
        StringWriter writer = new StringWriter();
        char[] buf = new char[1024];
        int read;
        try {
            while ((read = reader.read(buf)) != -1) {
                writer.write(buf, 0, read);
            }
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }

    /**
     * Only the first match counts. The pattern is compiled on every call, and the group may be
     * empty if the pattern allows it. findGroup("a=1&b=2", "b=(\\d*)") returns "2".
     */
    public static String findGroup(String s, String reg) {
        Matcher matcher = Pattern.compile(reg).matcher(s);
        if (!matcher.find()) {
            return null;
        }
        return matcher.toMatchResult().group(1);
    }

    /**
     * Never throws. Any failure is printed and the literal "error" is returned. Otherwise the body
     * is returned whatever the HTTP status, so callers test the text itself.
     */
    public static String postForm(String url, List<NameValuePair> form) {
        // A new client is created for every call.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(form));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the request is still sent with no body.
            e.printStackTrace();
        }
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String result = "error";
        try {
            if (response != null) {
                result = NetUtils.readString(response.getEntity().getContent());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies until end of stream. A read or write error is thrown to the caller, which then holds
     * partial output. Neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (; ; ) {
            // Only -1 ends the loop; a read of zero bytes just writes nothing.
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }
}
