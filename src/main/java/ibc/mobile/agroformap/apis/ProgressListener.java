/*
 * Callback that receives the bytes read so far and the total body length.
 */
package ibc.mobile.agroformap.apis;

public interface ProgressListener {
    void onProgressUpdate(long bytesRead, long contentLength);
}
