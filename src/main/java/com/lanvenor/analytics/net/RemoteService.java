package com.lanvenor.analytics.net;

import java.io.File;
import java.io.IOException;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The connection to the collector: network state and the three kinds of upload.
 */
public interface RemoteService {

    boolean isOnline();

    boolean isWifiOnline();

    boolean isMobileOnline();

    int performRequest(String endpointUrl, String postData, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException;

    int performRequest(String endpointUrl, File file, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException;

    int performRequest(String endpointUrl, String filePath, String fileName, SSLSocketFactory socketFactory) throws ServiceUnavailableException, IOException;

    /**
     * The server asked for no further requests for getRetryAfter() seconds.
     */
    class ServiceUnavailableException extends Exception {
        private final long mRetryAfter;

        public ServiceUnavailableException(String message, long retryAfter) {
            super(message);
            mRetryAfter = retryAfter;
        }

        public long getRetryAfter() {
            return mRetryAfter;
        }
    }
}
