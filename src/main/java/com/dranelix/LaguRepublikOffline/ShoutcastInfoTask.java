package com.dranelix.LaguRepublikOffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the SHOUTcast v1 server of a live stream for its status page, /7.html on the stream's
 * host and port. The server answers it only to a browser, hence the Mozilla User-Agent. The
 * listener gets null when no status could be had.
 */
public class ShoutcastInfoTask extends AudioTrackInfoTask<String> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private static final int TIMEOUT_MILLIS = 5000;

    private final Listener listener;
    private ShoutcastInfo info;

    public ShoutcastInfoTask(Listener listener) {
        // The base listener is unused; the result goes to this class's Listener in onPostExecute.
        super(null);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            int port = streamUrl.getPort() != -1 ? streamUrl.getPort() : streamUrl.getDefaultPort();
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), port, "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Connecting, and each read, may wait up to 5 s before timing out.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole page is buffered, then decoded as UTF-8 whatever charset the server
                // names. parse returns null for any other form.
                info = ShoutcastInfo.parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            info = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread; info is null after any failure.
        listener.onShoutcastInfo(info);
    }
}
