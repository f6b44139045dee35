/*
 * Wraps a FileInputStream so that each read adds to a byte count, which is turned into a fraction
 * of the file's length. When the fraction has grown by at least 5 percent, or reaches 1, it is
 * stored in PendingUploadManager and an upload intent is broadcast to NotificationReceiver.
 * ConnectionServiceImpl reuses uploadIntent for the final complete or error broadcast.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.content.Context;
import android.content.Intent;

import com.draledor.mocospace.android.service.NotificationReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a file being uploaded and, as it is read, records the fraction read in
 * PendingUploadManager and tells NotificationReceiver, at most every few percent.
 */
public class ProgressBroadcastingFileInputStream extends FileInputStream {
    private static final double BROADCAST_STEP = 0.05;

    private final Context context;
    private final int jobId;
    private final long length;
    private long bytesRead;
    private double lastBroadcast;

    public ProgressBroadcastingFileInputStream(Context context, int jobId, File file) throws FileNotFoundException {
        super(file);
        this.context = context;
        this.jobId = jobId;
        // The length is read once when the stream opens; if the file grows afterwards, the
        // fraction is still capped at 1.
        this.length = file.length();
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            progress(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // Routed through the three-argument read so that every byte is counted in one place.
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        int n = super.read(buffer, offset, count);
        if (n > 0) {
            progress(n);
        }
        return n;
    }

    private void progress(int n) {
        bytesRead += n;
        // A file that was empty when opened gives 1 for any bytes read. Example: a 1000-byte file
        // read 30 bytes at a time broadcasts at 60 bytes (0.06) and at 120 (0.12), since each
        // broadcast needs 0.05 more than the last.
        double fraction = length > 0 ? Math.min(1d, (double) bytesRead / length) : 1d;
        // The second test forces one final broadcast at 1 even when the step from the last
        // broadcast is under 5 percent, and it fires only once.
        if (fraction - lastBroadcast >= BROADCAST_STEP || (fraction == 1d && lastBroadcast < 1d)) {
            lastBroadcast = fraction;
            PendingUploadManager.getInstance().setProgress(jobId, fraction);
            context.sendBroadcast(uploadIntent(context, jobId));
        }
    }

    /**
     * @return the FILE_UPLOAD_ACTION broadcast about the upload jobId, for the app's NotificationReceiver
     */
    static Intent uploadIntent(Context context, int jobId) {
        return new Intent(context, NotificationReceiver.class)
                .setAction(NotificationReceiver.FILE_UPLOAD_ACTION).putExtra("id", jobId);
    }
}
