/*
 * Unchecked exception for a connection timeout that carries the target URL. Constructors given a
 * url but no message use url + " connection failed". The cause-only constructor leaves url null,
 * so getUrl can return null.
 */
package com.hc360.b2b.decoupling.exception;

/**
 * 代表连接的时候出现超时的异常 <br>
 */

public class ConnectionTimeoutException extends RuntimeException {
    private String url;

    public String getUrl() {
        return url;
    }

    public ConnectionTimeoutException(String url) {
        super(url + " connection failed");
        this.url = url;
    }

    public ConnectionTimeoutException(String url, String message) {
        super(message);
        this.url = url;
    }

    public ConnectionTimeoutException(Throwable cause) {
        super(cause);
    }

    public ConnectionTimeoutException(String url, Throwable cause) {
        super(url + " connection failed", cause);
        this.url = url;
    }

    public ConnectionTimeoutException(String url, String message, Throwable cause) {
        super(message, cause);
        this.url = url;
    }

}
