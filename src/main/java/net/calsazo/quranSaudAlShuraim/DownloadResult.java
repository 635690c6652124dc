/*
 * Carries a Downloader's outcome to its listener; the file is fixed at construction.
 */
package net.calsazo.quranSaudAlShuraim;

import java.io.File;

/** What a Downloader fetched: the file, null unless the download completed. */
public class DownloadResult {
    public final File file;

    DownloadResult(File file) { this.file = file; }
}
