/*
 * Stand-in for the YouTube extractor library (package at.huber.youtubeExtractor, not served
 * here): one extracted stream.
 */
package at.huber.youtubeExtractor;

/**
 * This stub holds only a URL; the library's YtFile also carries its Format.
 */
public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
