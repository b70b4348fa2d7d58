/*
 * Fetches the status page on a worker thread, pulls the comma-separated fields out of its body and
 * returns them as track metadata; any network or parsing failure yields the empty metadata
 * instead.
 */
package com.jalsaro.sholawatwafiqazizahoffline;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's status from its Shoutcast server's status page, 7.html at the stream's
 * root. Its body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE; the song title may itself hold commas.
 */
public class MetadataTask extends TrackInfoTask<String> {
    public MetadataTask(MetadataTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        TrackMetadata result = TrackMetadata.empty();

        try {
            URL streamUrl = new URL(params[0]);
            // Keeps protocol, host and port (-1, meaning the default, when the stream URL gives
            // none) and replaces the stream's path and query.
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator between them.
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }

            String html = page.toString();
            // The tags are matched in any case, and the indexes are then used on the original
            // string.
            int start = html.toLowerCase().indexOf("<body>");
            int end = html.toLowerCase().indexOf("</body>");

            if ((start >= 0) && (end > start)) {
                // The limit of 7 keeps commas in the title: "5,1,10,100,8,128,Artist, Song" gives
                // fields[6] "Artist, Song".
                String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);

                // A body with fewer than seven fields also returns the empty metadata.
                if (fields.length == 7) {
                    // result is replaced only after every number has parsed, so one non-numeric
                    // field leaves the empty metadata.
                    TrackMetadata metadata = new TrackMetadata(fields[6].trim());
                    metadata.currentListeners = Integer.parseInt(fields[0].trim());
                    metadata.onlineStatus = Integer.parseInt(fields[1].trim());
                    metadata.peakListeners = Integer.parseInt(fields[2].trim());
                    metadata.maxListeners = Integer.parseInt(fields[3].trim());
                    metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
                    metadata.bitrate = Integer.parseInt(fields[5].trim());
                    result = metadata;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (result);
    }
}
