/*
 * Parses a multipart MJPEG body frame by frame on its own thread. Each frame is found by its JPEG
 * start marker, its length taken from a Content-Length line in the part header or, failing that,
 * from a scan to the end marker, and its bytes are copied into lastFrame. MjpegDoRead.readFrame
 * consumes lastFrame and lastOutputFile from another thread and reads ioError, which the loop sets
 * when it stops on an exception. With an ImageView attached, each frame is also decoded and shown
 * on the UI thread.
 */
package de.DorvoVan.Common;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

@SuppressLint("NewApi")
public class MjpegInputStream extends DataInputStream {
	private static final String TAG = "MjpegInputStream";
	/**
	 * JPEG start-of-image and end-of-image markers.
	 */
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
	private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
	private final String CONTENT_LENGTH = "Content-Length:";
	private final String CONTENT_LENGTH2 = "Content-length:";
	private final String CONTENT_END = "\r\n";
	/**
	 * One mebibyte plus 100 bytes; also the read buffer size and mark limit, so mark/reset can
	 * rewind across a whole frame.
	 */
	private final static int FRAME_MAX_LENGTH = 100 + 1024 * 1024;
	private final static int HEADER_MAX_LENGTH = 100;

	byte[] CONTENT_LENGTH_BYTES;
	byte[] CONTENT_LENGTH2_BYTES;
	byte[] CONTENT_END_BYTES;
	final byte[] gFrameData = new byte[FRAME_MAX_LENGTH];
	private final byte[] gHeader = new byte[HEADER_MAX_LENGTH];
	boolean frameDecoded = false;
	boolean ioError = false;
	Thread loopThread;
	int frameSize;
	byte[] lastFrame;
	int frameCount = 0;
	File lastOutputFile;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
		try {
			CONTENT_LENGTH_BYTES = CONTENT_LENGTH.getBytes("UTF-8");
			CONTENT_LENGTH2_BYTES = CONTENT_LENGTH2.getBytes("UTF-8");
			CONTENT_END_BYTES = CONTENT_END.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consumes bytes until sequence has been read and returns how many were consumed, e.g. 4 for
	 * the input a, b, FF, D8 with the start marker; -1 after FRAME_MAX_LENGTH bytes without a
	 * match. A stream that ends first throws EOFException from readUnsignedByte.
	 */
	private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int seqIndex = 0;
		byte c;
		for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
			c = (byte) in.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length)
					return i + 1;
			} else{
				seqIndex = 0;
			}
		}
		return -1;
	}

	/**
	 * Number of bytes before the sequence: 4 - 2 = 2 in the example above, which readMjpegFrame
	 * uses as the part-header length.
	 */
	private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int end = getEndOfSequence(in, sequence);
		return (end < 0) ? (-1) : (end - sequence.length);
	}

	/**
	 * Reads frames until any exception, then sets ioError so readFrame can report it; the loop has
	 * no other exit.
	 */
	public void startLoop(final int index, final ImageView imageView) {
		loopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						readMjpegFrame(index, imageView);
					}
				} catch (Exception e) {
					String msg = e.getMessage();
					android.util.Log.d(TAG, msg == null ? "null" : msg);
					e.printStackTrace();
					ioError = true;
				}
				android.util.Log.d(TAG, "MJPEG loop exited");
			}
		});
		loopThread.start();
	}

	class ByteBuffer {
		byte[] byteArray;
		int size;

		public ByteBuffer(byte[] array, int size) {
			this.byteArray = array;
			this.size = size;
		}
	}

	public ByteBuffer readMjpegFrame(int streamIndex, ImageView imageView) throws Exception {
		// The mark lets the header be read again after the marker scan has consumed it.
		mark(FRAME_MAX_LENGTH);
		int headerLen = getStartOfSequence(this, SOI_MARKER);
		// No marker, or more than 100 header bytes, ends this round without reset, so the next
		// call scans on from where this one stopped.
		if (headerLen < 0 || headerLen > HEADER_MAX_LENGTH) {
			return null;
		}

		reset();
		readFully(gHeader, 0, headerLen);

		int contentLength = -1;
		try {
			contentLength = parseContentLength(gHeader, headerLen);
		} catch (Exception e) {
			// Without a usable Content-Length the frame runs from the start marker through the end
			// marker; the scan count is its length and reset rewinds to the start marker.
			mark(FRAME_MAX_LENGTH);
			contentLength = getEndOfSequence(this, EOF_MARKER);
			reset();
		}
		if (contentLength > FRAME_MAX_LENGTH) {
			android.util.Log.d(TAG, "MJPEG content length larger than max frame length: " + contentLength + " > " + FRAME_MAX_LENGTH);
			skipBytes(contentLength);
			return null;
		}

		readFully(gFrameData, 0, contentLength);
		if (contentLength > 0) {
			// A copy is kept because gFrameData is overwritten by the next frame.
			lastFrame = Arrays.copyOf(gFrameData, contentLength);
		}

		if (imageView != null) {
			// A hidden view closes this stream and removes it from the shared map.
			if (!imageView.isShown()) {
				android.util.Log.d("MJPEG", "Not visible");
				MjpegDoRead.close(streamIndex);
				return null;
			}

			// Decoding happens on the loop thread; only setImageDrawable is posted to the UI
			// thread, where Android views must be changed.
			final Drawable image = new BitmapDrawable(SipPlugin.getActivity().getResources(),
					BitmapFactory.decodeByteArray(lastFrame, 0, lastFrame.length));
			SipPlugin.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(image);
				}
			});

			frameCount++;
			if (frameCount % 10 == 0) {
				android.util.Log.d("MJPEG", ".");
			}
		}

		return null;
	}

	/**
	 * Returns the index just past the first match at or after start, or -1; a negative start is
	 * treated as 0.
	 */
	private int findPattern(byte[] buffer, int limit, byte[] pattern, int start) {
		int j = 0;
		for (int i=Math.max(start, 0); i<limit; i++) {
			if (buffer[i] == pattern[j]) {
				j++;
				if (j == pattern.length) {
					return i + 1;
				}
			} else {
				j = 0;
			}
		}
		return -1;
	}

	/**
	 * Finds either spelling of the Content-Length name, then the line end after it, and sums the
	 * decimal digits between them from right to left, skipping other bytes: for "Content-Length:
	 * 1234\r\n" the digits 4, 3, 2, 1 take powers 1, 10, 100, 1000, giving 1234. Any exception
	 * here makes the caller fall back to the end-marker scan.
	 */
	private int parseContentLength(byte[] headerBytes, int headerLen) throws Exception {
		int ipos = findPattern(headerBytes, headerLen, CONTENT_LENGTH_BYTES, 0);
		if (ipos < 0) {
			ipos = findPattern(headerBytes, headerLen, CONTENT_LENGTH2_BYTES, 0);
		}
		int end = findPattern(headerBytes, headerLen, CONTENT_END_BYTES, ipos) - CONTENT_END_BYTES.length;
		int sum = 0;
		int power = 1;
		// accumulate the decimal digits between the header name and the line end
		for (int i = end - 1; i >= ipos; i--) {
			if (headerBytes[i] > 47 && headerBytes[i] < 58) {
				sum += (headerBytes[i] - 48) * power;
				power *= 10;
			}
		}
		return sum;
	}
}
