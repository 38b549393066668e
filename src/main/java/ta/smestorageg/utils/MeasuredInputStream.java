/*
 * Wraps another input stream and counts the bytes delivered through array reads, so upload
 * progress can be shown as getUploaded() out of getSize(). Every other operation passes straight
 * through to the wrapped stream, and the total is the length passed in, never measured.
 */
package ta.smestorageg.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MeasuredInputStream extends InputStream {

    InputStream msIn;
    /**
     * Caller-supplied length; nothing here checks it against the bytes actually read.
     */
    long mTotal;
    /**
     * Grows only in the two array read methods, and only by positive counts.
     */
    long mRead;

    public MeasuredInputStream(InputStream streamConnectedToFile, long fileLength) throws FileNotFoundException {
        msIn = streamConnectedToFile;
        mTotal = fileLength;
        mRead = 0;
    }


    public int available() throws IOException {
        return msIn.available();
    }

    public void close() throws IOException {
        msIn.close();
    }

    public void mark(int readLimit) {
        msIn.mark(readLimit);
    }

    public boolean markSupported() {
        return msIn.markSupported();
    }

    public int read() throws IOException {
        return msIn.read();
    }

    public int read(byte[] b) throws IOException {
        // Only the bytes actually returned are counted; -1 at the end adds nothing.
        int n = msIn.read(b);
        if (n > 0)
            mRead += n;
        return n;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = msIn.read(b, off, len);
        if (n > 0)
            mRead += n;
        return n;
    }

    public synchronized void reset() throws IOException {
        msIn.reset();
    }

    public long skip(long n) throws IOException {
        return msIn.skip(n);
    }

    public boolean equals(Object o) {
        return msIn.equals(o);
    }


    public long getSize() {
        return mTotal;
    }

    public long getUploaded() {
        return mRead;
    }
}
