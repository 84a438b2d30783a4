package renlevo.dutacristian;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a live stream's status from its SHOUTcast server: the "7.html" page at the root of the
 * stream's address (http://host:port/7.html for the stream http://host:port/;stream.mp3). Its body
 * is one comma-separated line: current listeners, status (1 on the air, 0 off), peak listeners,
 * max listeners, unique listeners, bitrate and the song title, which may itself hold commas, e.g.
 * {@code <html><body>12,1,40,100,9,128,Artist - Song</body></html>}.
 *
 * The listener always gets onResult on the UI thread: the status, or DownloadResult.empty() after a
 * failure, which onFailure reports first with the stream's URL and a code: -1 when the page could
 * not be read (no connection, bad address, or an error status), -3 when it is not a status line.
 */
final class StreamInfoLoader extends InfoLoadTask<String, DownloadResult> {

    /** Receives the outcome of a StreamInfoLoader. */
    interface DownloadListener {

        /** The stream's status, or DownloadResult.empty() when the load failed. */
        void onResult(DownloadResult result);

        /**
         * Called before onResult when the load failed. url is the stream's URL as the loader was
         * given it; code is -1 (page not read) or -3 (not a status line).
         */
        void onFailure(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String url;
    private int failureCode;

    StreamInfoLoader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        byte[] page;
        try {
            HttpURLConnection connection
                    = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // A SHOUTcast server sends the status page only to a browser; to anything else it
            // sends the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failureCode = -1;
                    return null;
                }
                // The page is a few dozen bytes; the limit stops a server that sends audio.
                page = read(connection.getInputStream(), 4096);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failureCode = -1;
            return null;
        }
        DownloadResult result = parse(new String(page, StandardCharsets.UTF_8));
        if (result == null) {
            failureCode = -3;
        }
        return result;
    }

    /** The status line of a 7.html page, or null when the page holds none. */
    private static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // fromHtml drops any tags inside the body and decodes entities such as &amp; in the title.
        String line = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onFailure(url, failureCode);
            result = DownloadResult.empty();
        }
        listener.onResult(result);
    }
}
