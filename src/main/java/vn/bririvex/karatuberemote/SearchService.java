/*
 * Fetches search suggestions for typed text over HTTP and returns them as a list; one shared
 * instance comes from getInstance(). The request URL is the suggest.url system property when set,
 * else the built-in endpoint, with the encoded text at its end.
 */
package vn.bririvex.karatuberemote;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions from the web: the answer to <suggest.url><text> is a JSON array
 * [text, [suggestion, ...]].
 */
public class SearchService {
    private static final String SUGGEST_URL = "https://suggestqueries.google.com/complete/search?client=firefox&ds=yt&q=";
    private static SearchService instance;

    public static synchronized SearchService getInstance() {
        if (instance == null) {
            instance = new SearchService();
        }
        return instance;
    }

    /**
     * Any failure gives an empty list.
     */
    public List<String> search(String text) {
        List<String> suggestions = new ArrayList<>();
        try {
            // URLEncoder uses form encoding, so "gr e" is sent as "gr+e".
            URL url = new URL(System.getProperty("suggest.url", SUGGEST_URL) + URLEncoder.encode(text, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops when read returns -1 at end of stream; the body is parsed only once all of
                // it is in memory.
                for (int n; (n = input.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A reply that is not an array, or lacks index 1, throws JSONException and is caught
            // below.
            JSONArray items = new JSONArray(body.toString("UTF-8")).getJSONArray(1);
            for (int i = 0; i < items.length(); i++) {
                suggestions.add(items.getString(i));
            }
        } catch (Exception e) {
            // Drops what was added before a failure partway through, so callers get every
            // suggestion or none.
            suggestions.clear();
        }
        return suggestions;
    }
}
