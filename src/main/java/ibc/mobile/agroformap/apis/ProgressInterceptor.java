/*
 * Reports download progress from an OkHttp interceptor. intercept lets the rest of the chain run,
 * then swaps the response body for a ProgressResponseBody that passes type and length through to
 * the real body and wraps its source in a counting ForwardingSource. Counting happens only as the
 * caller reads the body, so a body that is never read reports nothing. source() caches the wrapped
 * source, so repeated calls share one running total.
 */
package ibc.mobile.agroformap.apis;

import java.io.IOException;

import androidx.annotation.NonNull;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps each response body so that reading it reports the running byte count, with the body's
 * content length (-1 when unknown), to the listener. Reports come on the reading thread, after
 * every read that returns data.
 */
public class ProgressInterceptor implements Interceptor {
    /**
     * One listener receives the reports for every response this interceptor wraps.
     */
    private final ProgressListener progressListener;

    public ProgressInterceptor(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // A response without a body is returned unchanged, with nothing to count.
        if (originalResponse.body() == null) {
            return originalResponse;
        }
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                .build();
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @NonNull
        @Override
        public BufferedSource source() {
            // Wrapped once and cached; wrapping again would start a new counter at zero over the
            // same underlying source.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Cumulative across reads: reads of 8192 and then 4000 bytes report 8192 and then
                // 12192.
                long totalBytesRead = 0L;

                @Override
                public long read(@NonNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read returns -1 at the end of the body, which adds nothing.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                        // The length is fetched on each report and is -1 when the body's length is
                        // unknown, so the listener must check it before computing a percentage.
                        progressListener.onProgressUpdate(totalBytesRead, responseBody.contentLength());
                    }
                    return bytesRead;
                }
            };
        }
    }
}
