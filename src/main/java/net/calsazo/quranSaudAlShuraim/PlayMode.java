/*
 * Plain enum with no fields; only the constant names carry meaning.
 */
package net.calsazo.quranSaudAlShuraim;

/**
 * How the podcast plays a remote episode: streamed from its URL, or downloaded first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
