/*
 * Immutable holder passed from API calls to their callbacks. The three-argument constructor leaves
 * header null.
 */
package fenririo.adrama.model;

import java.util.HashMap;

/**
 * Result of an API call: the data (a stream URL for GetVideos), a message to show, the status
 * code (-1 on failure) and the request headers the stream needs, or null.
 */
public class ApiResult {
    private final String data;
    private final String msg;
    private final int status;
    private final HashMap<String, String> header;

    public ApiResult(String data, String msg, int status) {
        this(data, msg, status, null);
    }

    /**
     * The map is kept as given, not copied, so later changes by the caller show through getHeader.
     */
    public ApiResult(String data, String msg, int status, HashMap<String, String> header) {
        this.data = data;
        this.msg = msg;
        this.status = status;
        this.header = header;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public int getStatus() {
        return status;
    }

    public HashMap<String, String> getHeader() {
        return header;
    }
}
