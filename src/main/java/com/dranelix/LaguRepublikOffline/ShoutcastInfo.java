package com.dranelix.LaguRepublikOffline;

/**
 * The status a SHOUTcast v1 server reports for a live stream at /7.html.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared instance standing for "no info"; callers test for it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The title of the song playing now, "" when none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a 7.html page, whose body reads
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * (the song title may hold commas). Returns null when the page is not of that form.
     */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        // indexOf treats a negative fromIndex as 0, so a missing "<body>" can still find an end
        // tag. That is why start is tested as well.
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,A, B" gives title "A, B".
        // Fewer than seven fields return null.
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length != 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // The body order differs from the field order: listeners come first, status second.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.streamStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed and may be empty.
        info.songTitle = values[6];
        return info;
    }
}
