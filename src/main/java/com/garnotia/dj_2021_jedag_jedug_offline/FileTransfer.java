/*
 * Performs a blocking GET on the calling thread. A non-2xx status or a listed MIME type is
 * rejected as an IOException before any file is opened. Otherwise the body is copied in
 * buffer-sized chunks while the callback sees the running byte count. The outer finally always
 * disconnects, and it deletes the target file unless the copy reached end of stream, so a
 * rejected, failed or cancelled transfer leaves nothing written.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URI into a file with an HTTP(S) GET, reporting progress through a callback that may
 * cancel the transfer. A failed or cancelled transfer leaves no file behind.
 */
final class FileTransfer {

    interface ProgressCallback {
        int getBufferSize();

        /** Returns true to cancel the transfer. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only after end of stream; a cancel or any exception leaves it false.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters, so "audio/mpeg; charset=x" compares as "audio/mpeg",
                // case-insensitively.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // Passes -1 when the server sends no Content-Length.
            callback.setTotalBytes(connection.getContentLengthLong());
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                // The callback sets the chunk size, and each read may fill less than the buffer.
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    progressBytes += read;
                    if (callback.onProgress(progressBytes)) {
                        // Cancelling returns normally, not by exception; the finally blocks still
                        // close the streams, disconnect and delete the partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
