/*
 * Copies every track of a media file into a new MP4 file without re-encoding, keeping only samples
 * stamped up to 30 seconds. All tracks are added and the rotation hint is set before muxer.start,
 * because MediaMuxer accepts neither after starting. Samples are then copied one track at a time
 * through one shared buffer. Any exception gives false. The extractor and muxer are released in
 * finally, and the muxer is stopped first so the file is finalized.
 */
package app.emoji.images;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * 视频工具类
 */
public abstract class VideoUtils {

    /**
     * 剪切视频为最长30秒
     *
     * @param fromFile 原始视频文件
     * @param toFile   输出文件
     * @return 成功返回true，失败返回false
     */
    public static boolean trimVideo(File fromFile, File toFile) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(fromFile.getAbsolutePath());
            final int trackCount = extractor.getTrackCount();
            if (trackCount <= 0) {
                return false;
            }
            muxer = new MediaMuxer(toFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Maps each extractor track index to the index the muxer assigned, since
            // writeSampleData needs the muxer's index.
            int[] indexMap = new int[trackCount];
            final int maxBufferSize = 1024 * 1024;
            // The buffer is the larger of 1 MB and the biggest KEY_MAX_INPUT_SIZE declared by any
            // track, so a single sample always fits.
            int bufferSize = maxBufferSize;
            // 复制所有轨道（视频或音频）
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                indexMap[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    int size = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                    if (size > bufferSize) {
                        bufferSize = size;
                    }
                }
            }
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(fromFile.getAbsolutePath());
                String rotationString = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotationString != null) {
                    // Rotation is passed through in degrees. If it cannot be read, the copy goes
                    // on without the hint.
                    muxer.setOrientationHint(Integer.parseInt(rotationString));
                }
            } catch (Exception ignore) {
            } finally {
                try {
                    metadataRetriever.release();
                } catch (Exception ignore) {
                }
            }
            // 写入文件开头
            muxer.start();
            // 读取并复制音视频数据
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < trackCount; i++) {
                // Only one track is selected at a time, so every sample read belongs to track i.
                // Each track is rewound to its start before reading.
                extractor.selectTrack(i);
                // 从头开始读取
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                long st = 0L;
                // The limit is 30,000,000 microseconds. A sample stamped after 30 seconds ends the
                // track, and one at exactly 30 seconds is still written.
                long et = 30L * 1000 * 1000;
                while (true) {
                    // A negative size means the end of the track's samples.
                    int size = extractor.readSampleData(buffer, 0);
                    long sampleTime = extractor.getSampleTime();
                    // 读取数据读完了 或者 媒体时间超过30秒
                    if (size < 0 || sampleTime > et) {
                        break;
                    }
                    info.offset = 0;
                    info.size = size;
                    info.flags = extractor.getSampleFlags();
                    // Because st is 0, timestamps are copied unchanged.
                    info.presentationTimeUs = sampleTime - st;
                    muxer.writeSampleData(indexMap[i], buffer, info);
                    extractor.advance();
                }
                extractor.unselectTrack(i);
            }
            // True is returned once every track has been copied up to its end or its 30-second
            // limit.
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                extractor.release();
            } catch (Exception ignore) {
            }
            // The muxer is null only when setup failed before it was created. Stopping and
            // releasing each ignore their own errors, so the release still runs.
            if (muxer != null) {
                try {
                    // 更新文件
                    muxer.stop();
                } catch (Exception ignore) {
                }
                try {
                    muxer.release();
                } catch (Exception ignore) {
                }
            }
        }
    }

}
