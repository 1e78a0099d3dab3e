/*
 * Holds one frame's payload and metadata as public fields for exchange with native code, with no
 * logic of its own. The payload can sit in a native handle field or a ByteBuffer field. freeData
 * forwards to native_free so the native side releases the data, and nativeClassInit is a static
 * native hook.
 */
package com.yy.transvod.transvod;

import java.nio.ByteBuffer;

public class AVframe {
	/**
	 * Distinct mode values 1 and 2; nothing in this class reads or assigns m_dataMode.
	 */
	public static final int kDataModeHanle = 1;
	public static final int kDataModeByteBuffer = 2;
	
	public long m_dataHandle;
	public ByteBuffer m_data;
	public int m_dataMode;
	public int m_frameType;
	public long m_width;
	public long m_height;
	public int m_sampleRate;
	public int m_audioChannles;
	public int m_audioSampleFmt;
    public long m_audioChannelLayout;
	public long m_pts;
	public byte m_ssrc;
	public boolean m_bKeyFrame;
	public long m_seq;
	public long m_refIdx;
	public long m_idx;
	public int m_type;
	public long m_dts;
	public long m_length;
	public long m_capStamp;
	public long m_recvStamp;
	public long m_pendingStamp;
	public long m_decodedStamp;
	public long m_playStamp;
	public boolean m_bAdditionalFrame;
	public boolean m_bDiscarded;
	public boolean m_bDownlinkResent;
	public boolean m_bFastAccess;
	public long m_encodedStamp;
	public int m_netCodec;
	public long m_streamId;
	public int m_netFrameType;
	public long m_duration;
	public long m_durperbyte;
	
	public long m_endSeq;
	public long m_pullOffset;
	
	public long m_decodedFrameId;
	public long m_inRenderQueueStamp;
	public long m_outRenderQueueStamp;
	public long m_prepareDecodeStamp;
	public long m_prepareRenderStamp;
	public long m_audioRenderDelta;
	/*
	 * Releases the frame data held on the native side
	 */
	public void freeData() {
		native_free();
	}

	private native void native_free();
	
	/*
	 * Initializes the native side's mapping of this class
	 */
	public static native void nativeClassInit();
}
