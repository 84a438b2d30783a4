package renlevo.dutacristian;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track (see TrackInfo) over HTTP: a GET that reads only the ID3v2 tag
 * at the file's start, then a GET with "Range: bytes=-128" for the ID3v1 tag at its end. A server
 * that does not serve ranges answers the second with the whole file (status 200 instead of 206);
 * the ID3v1 tag is then left out rather than the whole file read. The listener gets the tags, or
 * null when the file could not be fetched.
 */
final class RemoteInfoTask extends InfoLoadTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            byte[] header;
            byte[] body;
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                header = read(in, 10);
                body = read(in, TrackInfo.id3v2Size(header));
            } finally {
                connection.disconnect();
            }
            byte[] tail = null;
            if (!isCancelled()) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Range", "bytes=-128");
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                        tail = read(connection.getInputStream(), 128);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            return TrackInfo.from(header, body, tail);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
