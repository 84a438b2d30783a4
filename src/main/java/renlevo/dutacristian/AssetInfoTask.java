package renlevo.dutacristian;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

/**
 * Reads the tags of an asset (see TrackInfo) from the descriptor that AssetManager.openFd gave:
 * the ID3v2 tag at the asset's start and the ID3v1 tag in its last 128 bytes. The descriptor's
 * start offset and length are kept to, as an asset is a part of the app's package file. The task
 * closes the descriptor. Its listener gets the tags, or null when the asset could not be read.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            FileChannel channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            long start = descriptor.getStartOffset();
            long length = descriptor.getLength();
            InputStream in = Channels.newInputStream(channel.position(start));
            byte[] header = read(in, 10);
            byte[] body = read(in, (int) Math.min(TrackInfo.id3v2Size(header), length - 10));
            byte[] tail = null;
            if (length >= 128) {
                channel.position(start + length - 128);
                tail = read(in, 128);
            }
            return TrackInfo.from(header, body, tail);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing was written; the tags read stand
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
