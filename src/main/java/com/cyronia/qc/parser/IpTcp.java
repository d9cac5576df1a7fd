/*
 * Parses a TCP header. When either port is 5060 and there are bytes past the header, that payload
 * is treated as SIP, scanned for SDP ports and returned as a SIP result. Segments are joined
 * through the IpUtils tcpBuffer, keyed by the sequence number the next segment should carry.
 * Returns null if the header is under 20 bytes or the traffic is not SIP.
 */
package com.cyronia.qc.parser;

import org.apache.log4j.Logger;

public class IpTcp {
	private final static Logger log = Logger.getLogger(IpTcp.class);

	public IpTcp(byte[] headerBytes, IpUtils protStruct) {
		this.headerBytes = headerBytes;
		mProtStruct = protStruct;
	}
	public boolean DEBUG=false;

	public IpStructure parseHeader() {

		if (headerBytes.length < 20) {
			return mPkt;
		}
		// SRC
		srcPort = ParseUtils.intFromBytes(headerBytes[0], headerBytes[1]);
		// DEST
		destPort = ParseUtils.intFromBytes(headerBytes[2], headerBytes[3]);
		// Seq Number for packet ordering
		seqNum = ParseUtils.longFrom4Bytes(headerBytes[4], headerBytes[5], headerBytes[6], headerBytes[7]);
		// Data offset relative to starting point of the Segment
		headerLength = ParseUtils.intFromFirstHalfByte(headerBytes[12]) * 4;

		// flag bits, including the lowest bit of byte 12
		flags = (headerBytes[12] & 0x1) * 256 + ParseUtils.intFromByte(headerBytes[13]);
		// headerLength is the data-offset nibble times 4; for example, byte 12 = 0x50 gives 20.
		byte[] sipSegCurrent;
		
		// The payload starts after headerLength, so a segment with no payload bytes is not treated
		// as SIP.
		if (headerBytes.length > headerLength && (srcPort == 5060 || destPort == 5060)) {
			sipSegCurrent = ParseUtils.getSubPayload(headerBytes, headerLength, headerBytes.length - headerLength);
			mSipHeader = new IpSip(sipSegCurrent, mProtStruct);
			mSipHeader.parseHeader();

			mPkt = new IpStructure();
			mPkt.setType(IpType.SIP);
			mPkt.getPkt().add(sipSegCurrent);

			// The sequence number the next segment will carry: seq 1000 with 500 payload bytes
			// gives 1500.
			long key = seqNum + sipSegCurrent.length;

			// PSH flag set
			if ((flags & 0x08) != 0) {
				// check for earlier segments buffered under this sequence number
				if (mProtStruct.getTcpBufferStatus(seqNum)) {
					// With PSH set, data stored under this sequence number is joined with the
					// current segment, removed from the buffer, parsed, and added as a second
					// payload.
					mProtStruct.addToTcpBuffer(seqNum, sipSegCurrent);
					byte[] sipPkt = mProtStruct.getFromTcpBuffer(seqNum);
					mSipHeader = new IpSip(sipPkt, mProtStruct);
					mSipHeader.parseHeader();
					mPkt.getPkt().add(sipPkt);
				}
			} else {
				// Without PSH, data buffered so far is joined with this segment and stored again
				// under key. Example: seq 1000 (500 bytes, no PSH) is stored under 1500; seq 1500
				// with PSH then joins and returns it.
				if (mProtStruct.getTcpBufferStatus(seqNum)) {
					mProtStruct.addToTcpBuffer(seqNum, sipSegCurrent);
					sipSegCurrent = mProtStruct.getFromTcpBuffer(seqNum);
				}
				mProtStruct.addToTcpBuffer(key, sipSegCurrent);
			}

		}

		return mPkt;

	}

	private IpSip mSipHeader;
	private int srcPort, destPort;
	private long seqNum;
	private int headerLength, flags;
	private byte[] headerBytes;
	IpStructure mPkt = null;
	private final IpUtils mProtStruct;

}
