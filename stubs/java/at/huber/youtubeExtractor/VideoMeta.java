/*
 * Stand-in for the YouTube extractor library (package at.huber.youtubeExtractor, not served
 * here): the video's details handed to onExtractionComplete. The stand-in's stream list
 * carries none, so YouTubeExtractor hands null.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {

    private VideoMeta() {
    }
}
