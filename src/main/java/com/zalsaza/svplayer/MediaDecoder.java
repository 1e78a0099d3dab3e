/*
 * Decodes one extractor track through an ICodec and hands decoded output to callers as pooled
 * FrameInfo objects. decodeFrame drives the loop: each pass takes at most one output buffer from
 * the codec, then fills as many input buffers as it can from the extractor. Each returned frame
 * holds a codec output buffer until renderFrame, dismissFrame or releaseFrame gives it back and
 * recycles the FrameInfo. When the extractor reports a new track format, an end-of-stream buffer
 * drains the codec, which is then rebuilt, and the next frame is flagged representationChanged.
 * mBufferInfo and the buffer wrapper are created only in reinitCodec, so a reinitCodec call has to
 * come before any queueing or dequeueing.
 */
package com.zalsaza.svplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zalsaza.utils.YYLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class MediaDecoder {
    /**
     * The constructor overwrites this with the runtime subclass name.
     */
    protected String mTAG = MediaDecoder.class.getSimpleName();
    /**
     * A zero timeout makes every dequeue call return at once instead of waiting for a buffer.
     */
    private static final long TIMEOUT_US = 0;
    public static final int INDEX_NONE = -1;
    public static final long PTS_NONE = Long.MIN_VALUE;
    public static final long PTS_EOS = Long.MAX_VALUE;

    public enum CodecType {
        VIDEO, AUDIO
    }

    private MediaExtractor mExtractor;
    private MediaFormat mFormat;
    private ICodec mCodec;
    private boolean mInputEos;
    private boolean mOutputEos;
    private int mTrackIndex;
    /**
     * Set once the end-of-stream buffer for a format change is queued; while set, no input is fed,
     * until that end-of-stream comes out of the codec.
     */
    private boolean mRepresentationChanging;

    private MediaCodec.BufferInfo mBufferInfo;
    /**
     * Rebuilt on every reinit and on INFO_OUTPUT_BUFFERS_CHANGED, so buffer indexes resolve
     * against the codec's current buffers.
     */
    CodecBufferCompatWrapper mCodecBufferCompatWrapper;
    private FrameInfoPool mFrameInfoPool;
    /**
     * The last frame returned by decodeFrame or the public seekTo; the no-argument renderFrame and
     * dismissFrame act on it.
     */
    protected FrameInfo mCurrentFrameInfo;
    /**
     * Starts at -2 so it differs from the -1 the extractor reports at end of stream.
     */
    protected long mLastExtractorSampleTime;
    private long mDecodingPTS;
    /**
     * Set after a codec rebuild and cleared by the next frame dequeued, which carries the flag to
     * the caller.
     */
    private boolean mRepresentationChanged;
    private boolean mEnableRotate = false;

    public void setEnableRotate(boolean enableRotate) {
        this.mEnableRotate = enableRotate;
    }

    /**
     * Reads the track format and creates the codec, but does not configure or start it. A null
     * extractor or INDEX_NONE track throws IllegalArgumentException.
     */
    public MediaDecoder(MediaExtractor extractor, int trackToSelect, CodecType codecType) throws IllegalStateException, IOException {
        mTAG = this.getClass().getSimpleName();
        long start = System.currentTimeMillis();

        if (extractor == null || trackToSelect == INDEX_NONE) {
            YYLog.error(this, "MediaDecoder ctor, extractor is null or trackIndex is invalided");
            throw new IllegalArgumentException("no track specified");
        }

        mExtractor = extractor;
        mTrackIndex = trackToSelect;
        mFormat = mExtractor.getTrackFormat(mTrackIndex);
        mCodec = DecoderFactory.createDecoderByType(mFormat.getString(MediaFormat.KEY_MIME), codecType);
        mDecodingPTS = PTS_NONE;
        mFrameInfoPool = new FrameInfoPool();
        YYLog.info(this, "MediaDecoder ctor cost = " + (System.currentTimeMillis() - start));
        mLastExtractorSampleTime = -2;
    }

    public void reinitCodec(MediaExtractor extractor, int trackToSelect) {
        if (extractor == null || trackToSelect == INDEX_NONE) {
            throw new IllegalArgumentException("no track specified");
        }

        mExtractor = extractor;
        mTrackIndex = trackToSelect;
        reinitCodec();
    }

    protected final MediaFormat getFormat() {
        return mFormat;
    }

    protected final ICodec getCodec() {
        return mCodec;
    }

    protected final boolean isInputEos() {
        return mInputEos;
    }

    protected final boolean isOutputEos() {
        return mOutputEos;
    }

    /**
     * Stops the codec, reconfigures it through configureCodec, starts it and clears both
     * end-of-stream flags. On failure the codec is released and the exception rethrown, so this
     * decoder cannot be used afterwards.
     */
    protected final void reinitCodec() {
        try {
            long start = SystemClock.elapsedRealtime();
            mFormat = mExtractor.getTrackFormat(mTrackIndex);
            mCodec.stop();
            configureCodec(mCodec, mFormat);
            mCodec.start();
            mCodecBufferCompatWrapper = new CodecBufferCompatWrapper(mCodec);
            mBufferInfo = new MediaCodec.BufferInfo();
            mInputEos = false;
            mOutputEos = false;
            YYLog.info(mTAG, "reinitCodec " + (SystemClock.elapsedRealtime() - start) + "ms");
        } catch (IllegalArgumentException e) {
            mCodec.release();
            Log.e(mTAG, "reinitCodec: invalid surface or format");
            throw e;
        } catch (IllegalStateException e) {
            mCodec.release();
            Log.e(mTAG, "reinitCodec: illegal state");
            throw e;
        }
    }

    /**
     * The default passes no surface, no crypto and no flags; an override can configure the codec
     * differently.
     */
    protected void configureCodec(ICodec codec, MediaFormat format) {
        codec.configure(format, null, null, 0);
    }

    /**
     * Advances past samples of other tracks until the extractor sits on this track or reports
     * INDEX_NONE.
     */
    public final void skipToNextSample() {
        int trackIndex;
        while ((trackIndex = mExtractor.getSampleTrackIndex()) != INDEX_NONE
                && trackIndex != mTrackIndex
                && !mInputEos) {

            mExtractor.advance();
        }
    }

    /**
     * Returns true only when a real sample was queued, so decodeFrame's inner loop keeps feeding
     * until no input buffer is free, input has ended or shouldDecodeAnotherFrame refuses. For
     * another track's sample, returnInputToss decides between advancing the extractor and
     * returning its result, or returning false.
     */
    public final boolean queueSampleToCodec(boolean returnInputToss) {
        if (mInputEos || mRepresentationChanging || !shouldDecodeAnotherFrame()) {
            return false;
        }

        if (mExtractor.getSampleTrackIndex() != INDEX_NONE && mExtractor.getSampleTrackIndex() != mTrackIndex) {
            return returnInputToss ? mExtractor.advance() : false;
        }

        int inputBufIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = mCodecBufferCompatWrapper.getInputBuffer(inputBufIndex);

            // The sample is not read here, so it stays in the extractor for the rebuilt codec; the
            // empty end-of-stream buffer only drains output.
            if (mExtractor.hasTrackFormatChanged()) {
                mRepresentationChanging = true;
                mCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return false;
            }

            int sampleSize = mExtractor.readSampleData(inputBuf, 0);
            boolean success = true;
            long presentationTimeUs = 0;
            // Input ends on a negative size or a sample time of -1; an empty buffer with the
            // end-of-stream flag is queued and false returned.
            if (sampleSize < 0 || mExtractor.getSampleTime() == -1L) {
                YYLog.info(mTAG, "EOS input");
                mInputEos = true;
                sampleSize = 0;
                success = false;
            } else {
                presentationTimeUs = mExtractor.getSampleTime();
            }

            mCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
                    mInputEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            if (!mInputEos) {
                mExtractor.advance();
            }

            return success;
        }
        return false;
    }

    /**
     * Returns null when no buffer is ready, on buffer-set or format changes, and when the drain of
     * a format change completes.
     */
    public final FrameInfo dequeueDecodedFrame() {
        if (mOutputEos) {
            return null;
        }

        int res = mCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
        // Only a real output buffer carrying the end-of-stream flag ends output.
        mOutputEos = res >= 0 && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // This end-of-stream is the one queued for a format change, not the end of the track, so
        // the codec is rebuilt and decoding goes on.
        if (mOutputEos && mRepresentationChanging) {
            reinitCodec();
            mOutputEos = false;
            mRepresentationChanging = false;
            mRepresentationChanged = true;
        } else if (res >= 0) {
            ByteBuffer data = mCodecBufferCompatWrapper.getOutputBuffer(res);
            // Narrows the buffer to its valid bytes, e.g. offset 16 and size 100 give position 16
            // and limit 116; null or empty buffers are left as they are.
            if (data != null && mBufferInfo.size != 0) {
                ((Buffer) data).position(mBufferInfo.offset);
                ((Buffer) data).limit(mBufferInfo.offset + mBufferInfo.size);
            }
            FrameInfo frameInfo = mFrameInfoPool.newFrameInfo();
            frameInfo.bufferIndex = res;
            frameInfo.data = data;
            frameInfo.presentationTimeUs = mBufferInfo.presentationTimeUs;
            // unityPtsUs starts equal to the codec timestamp.
            frameInfo.unityPtsUs = mBufferInfo.presentationTimeUs;
            frameInfo.endOfStream = mOutputEos;
            frameInfo.drawWithTwoSurface = false;
            frameInfo.needDrawImage = false;
            if (mRepresentationChanged) {
                mRepresentationChanged = false;
                frameInfo.representationChanged = true;
            }
            // mDecodingPTS tracks only non-final frames, so at end of stream it keeps the last
            // real timestamp.
            if (frameInfo.endOfStream)
                YYLog.info(mTAG, "EOS output");
            else
                mDecodingPTS = frameInfo.presentationTimeUs;
            return frameInfo;
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            mCodecBufferCompatWrapper = new CodecBufferCompatWrapper(mCodec);
            YYLog.info(mTAG, "output buffers have changed.");
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mCodec.getOutputFormat();
            YYLog.info(mTAG, "output format has changed to " + format);
            onOutputFormatChanged(format);
        }
        return null;
    }

    public long getCurrentDecodingPTS() {
        return mDecodingPTS;
    }

    protected void onOutputFormatChanged(MediaFormat format) {
        // Subclasses can override this method.
    }

    /**
     * Returning false stops queueSampleToCodec from feeding input.
     */
    protected boolean shouldDecodeAnotherFrame() {
        return true;
    }

    /**
     * Recycles FrameInfo objects; freed ones are cleared and reused before new ones are allocated.
     */
    private class FrameInfoPool {
        private ConcurrentLinkedQueue<FrameInfo> mEmptyFrameInfos = new ConcurrentLinkedQueue<FrameInfo>();

        public FrameInfo newFrameInfo() {
            if (!mEmptyFrameInfos.isEmpty())
                return mEmptyFrameInfos.poll();
            else
                return new FrameInfo();
        }

        public void freeFrameInfo(FrameInfo frameInfo) {
            if (frameInfo != null) {
                frameInfo.clear();
                mEmptyFrameInfos.offer(frameInfo);
            }
        }
    }

    /**
     * By default, rendering only releases the output buffer without drawing it.
     */
    public void renderFrame(FrameInfo frameInfo) {
        releaseFrame(frameInfo);
    }

    public void renderFrame() {
        if (mCurrentFrameInfo != null)
            renderFrame(mCurrentFrameInfo);
    }

    public void dismissFrame(FrameInfo frameInfo) {
        releaseFrame(frameInfo);
    }

    public void dismissFrame() {
        if (mCurrentFrameInfo != null)
            dismissFrame(mCurrentFrameInfo);
    }

    /**
     * The codec buffer is released with render set to false, and the FrameInfo goes back to the
     * pool, so the caller must not use it afterwards.
     */
    public void releaseFrame(FrameInfo frameInfo) {
        mCodec.releaseOutputBuffer(frameInfo.bufferIndex, false);
        releaseFrameInfo(frameInfo);
    }

    public final void releaseFrameInfo(FrameInfo frameInfo) {
        frameInfo.clear();
        mFrameInfoPool.freeFrameInfo(frameInfo);
    }

    /**
     * With newFrame false only one pass runs and null may come back; with true it polls until a
     * frame appears or output ends. renderFrame is passed on as returnInputToss.
     */
    public final FrameInfo decodeFrame(boolean renderFrame, boolean newFrame) {
        while (!mOutputEos) {
            FrameInfo frameInfo = dequeueDecodedFrame();
            while (queueSampleToCodec(renderFrame)) {
            }

            if (frameInfo != null) {
                mCurrentFrameInfo = frameInfo;
                return frameInfo;
            }

            // keep polling only when a frame is required
            if (!newFrame)
                return null;
        }
        YYLog.info(mTAG, "EOS NULL");
        return null;
    }

    /**
     * The seek result becomes the current frame.
     */
    public final FrameInfo seekTo(MediaPlayer.SeekMode seekMode, long pts) throws IOException {
        mCurrentFrameInfo = seekTo(seekMode, pts, mExtractor, mCodec);
        return mCurrentFrameInfo;
    }

    protected FrameInfo seekTo(MediaPlayer.SeekMode seekMode, long pts, MediaExtractor extractor, ICodec codec)
            throws IOException {
        YYLog.info(mTAG, "seeking to:                 " + pts);
        YYLog.info(mTAG, "extractor current position: " + extractor.getSampleTime());
        // With rotation enabled, seek mode 0 is used in place of the requested mode.
        if (mEnableRotate) {
            extractor.seekTo(pts, 0);
        } else {
            extractor.seekTo(pts, seekMode.getBaseSeekMode());
        }
        YYLog.info(mTAG, "extractor new position:     " + extractor.getSampleTime());
        mInputEos = false;
        mOutputEos = false;
        codec.flush();

        // A new format at the seek target forces a codec rebuild, and the next frame is flagged.
        if (extractor.hasTrackFormatChanged()) {
            reinitCodec();
            mRepresentationChanged = true;
        }

        // audio decoders do not decode a frame on seek
        if (this instanceof AudioDecoder) {
            return null;
        }
        // If the extractor lands on the same sample as the previous seek, nothing is decoded and
        // null is returned; this time is only updated here.
        if (extractor.getSampleTime() == mLastExtractorSampleTime) {
            YYLog.warn(mTAG, "extract sample is same as before:" + mLastExtractorSampleTime);
            return null;
        }
        mLastExtractorSampleTime = extractor.getSampleTime();
        return decodeFrame(true, true);
    }

    /**
     * Stops the codec before releasing it.
     */
    public void release() {
        mCodec.stop();
        mCodec.release();
        YYLog.info(mTAG, "decoder released");
    }
}
