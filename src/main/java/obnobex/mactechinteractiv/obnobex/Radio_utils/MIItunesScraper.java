package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Looks up the large artwork of the first iTunes search result for a term, in the constructor.
 */
public class MIItunesScraper {
    private static final String TAG = MIItunesScraper.class.getSimpleName();

    private Bitmap mLargeAlbumArt;

    /**
     * @param entity "song" or "album"
     */
    public MIItunesScraper(String searchString, String entity) {
        try {
            URL search = new URL(Info.ItunesSearchUrl + "?term=" + URLEncoder.encode(searchString, "UTF-8")
                    + "&entity=" + entity + "&limit=1");
            JSONArray results = new JSONObject(new Scanner(search.openStream(), "UTF-8").useDelimiter("\\A").next())
                    .getJSONArray("results");
            if (results.length() > 0) {
                // The same artwork in a larger size
                URL art = new URL(results.getJSONObject(0).getString("artworkUrl100").replace("100x100", "600x600"));
                InputStream in = art.openStream();
                try {
                    mLargeAlbumArt = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "No artwork for " + searchString, e);
        }
    }

    /**
     * @return the artwork, or null when there is none
     */
    public Bitmap getiTunesLargeAlbumArt() {
        return mLargeAlbumArt;
    }
}
