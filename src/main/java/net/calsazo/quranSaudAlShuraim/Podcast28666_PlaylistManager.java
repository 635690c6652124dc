/*
 * Reads the podcast's RSS feed on IntentService's worker thread when sent the LOAD action. It
 * publishes the result in three ways: the static currentPlaylist that screens read, a call to
 * AudioService.onPlaylistLoaded, and a local broadcast of PLAYLIST_LOADED or ERROR. readFeed
 * fetches the XML over HTTP, and parseFeed walks the pull-parser events once. It tracks whether it
 * is inside an item or an image to decide where each text goes.
 */
package net.calsazo.quranSaudAlShuraim;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that reads the podcast's RSS feed (its address is the podcast_feed_url setting)
 * into the current Playlist: one AudioItem per item with an enclosure.
 */
public class Podcast28666_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.calsazo.quranSaudAlShuraim.Podcast28666.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATUS = "net.calsazo.quranSaudAlShuraim.PlaylistManager.extra.STATUS";
    /**
     * Applied to connecting and to each read, so a stalled server ends in an IOException after 15
     * s instead of holding up the queue.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Volatile because it is written on the worker thread and read on the main thread. It keeps
     * the last good playlist, since a failed load never clears it.
     */
    private static volatile Playlist currentPlaylist;

    public Podcast28666_PlaylistManager() {
        super("Podcast28666_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static Intent createLoadIntent(Context context) {
        return new Intent(ACTION_LOAD, null, context, Podcast28666_PlaylistManager.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_LOAD.equals(intent.getAction())) { return; }
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            Playlist playlist = readFeed(getString(R.string.podcast_feed_url));
            // Assigned before the broadcast is sent, so a receiver reacting to PLAYLIST_LOADED
            // already finds the new playlist.
            currentPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            result.setAction(BROADCAST_PLAYLIST_LOADED);
        } catch (IOException | XmlPullParserException e) {
            result.setAction(BROADCAST_ERROR);
            // The status goes as the enum's name, "ERROR_LOADING".
            result.putExtra(EXTRA_STATUS, PlaylistStatus.ERROR_LOADING.name());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Playlist readFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // getResponseCode is called again only to build the message; a 404 gives "HTTP 404
                // for" followed by the feed address.
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                return parseFeed(parser);
            }
        } finally {
            // Runs after the inner try has closed the stream, on success and on every exception.
            connection.disconnect();
        }
    }

    /** Reads the channel's metadata and its items; tags are matched by local name. */
    private static Playlist parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
        Playlist playlist = new Playlist("Podcast28666", null);
        playlist.activityClassName = Podcast28666_Episode.class.getName();
        playlist.activityName = "Podcast28666_Episode";
        AudioItem item = null;
        boolean inImage = false;
        boolean sawChannel = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("channel".equals(tag)) {
                    sawChannel = true;
                } else if ("item".equals(tag)) {
                    item = new AudioItem(null, null, null, AudioItem.TYPE_REMOTE);
                    // Copied when the item starts, so the channel title and author reach items
                    // only if they come before the first item.
                    item.album = playlist.name;
                    item.author = playlist.creator;
                } else if ("image".equals(tag)) {
                    String href = parser.getAttributeValue(null, "href");
                    if (href != null && item == null) { playlist.image = href; }
                    // An image with href sets the channel image only outside items. One without
                    // href opens an image block, whose url goes to the channel image and whose
                    // title and link are kept out of the channel fields.
                    inImage = href == null;
                } else if ("enclosure".equals(tag) && item != null) {
                    item.uri = parser.getAttributeValue(null, "url");
                    item.path = item.uri;
                } else if ("title".equals(tag)) {
                    // nextText leaves the parser on the element's end tag, which the loop's next()
                    // then steps over. Only item and image end tags are acted on, and those are
                    // never read with nextText.
                    String text = parser.nextText();
                    if (item != null) { item.title = text; } else if (!inImage) { playlist.name = text; }
                } else if ("description".equals(tag) || "summary".equals(tag)) {
                    String text = parser.nextText();
                    // The first description or summary in an item wins; channel-level ones are
                    // ignored.
                    if (item != null && item.description == null) { item.description = text; }
                } else if ("pubDate".equals(tag) && item != null) {
                    item.pubDate = parser.nextText();
                } else if ("author".equals(tag)) {
                    String text = parser.nextText();
                    if (item != null) { item.author = text; } else { playlist.creator = text; }
                } else if ("duration".equals(tag) && item != null) {
                    item.duration = parseDuration(parser.nextText());
                } else if ("link".equals(tag) && item == null && !inImage) {
                    playlist.info = parser.nextText();
                } else if ("url".equals(tag) && inImage) {
                    playlist.image = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("item".equals(tag)) {
                    // Items without an enclosure url are dropped.
                    if (item.uri != null) { playlist.addItem(item); }
                    item = null;
                } else if ("image".equals(tag)) {
                    inImage = false;
                }
            }
        }
        // A document with no channel element is rejected, and onHandleIntent reports that as
        // ERROR.
        if (!sawChannel) { throw new XmlPullParserException("not an RSS feed"); }
        return playlist;
    }

    /** @return seconds from "ss", "mm:ss" or "hh:mm:ss"; 0 when unreadable */
    private static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // Each part shifts the total by 60. For example, "1:02:03" gives ((1*60)+2)*60+3 =
                // 3723 and "45" gives 45, while an empty string or a part with spaces fails and
                // yields 0.
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
