/*
 * Only abortConnection runs the abort hook; unlike HttpClient's class, reaching end of stream or
 * close() notifies nothing.
 */
package org.apache.http.conn;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Apache HttpClient's EofSensorInputStream (android-all lacks it): a stream over a
 * response body whose connection can be dropped without reading the rest.
 */
public class EofSensorInputStream extends FilterInputStream {
    private final Runnable abort;

    public EofSensorInputStream(InputStream in, Runnable abort) {
        super(in);
        this.abort = abort;
    }

    public void abortConnection() throws IOException {
        abort.run();
        in.close();
    }
}
