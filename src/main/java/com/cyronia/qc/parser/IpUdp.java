/*
 * Parses an 8-byte UDP header. Port 5060 on either side makes a SIP result holding the payload,
 * which is also scanned for SDP media ports. A port already learned from SDP makes an RTP result
 * with no payload; anything else returns null.
 */
package com.cyronia.qc.parser;

import org.apache.log4j.Logger;

public class IpUdp {
	private final static Logger log = Logger.getLogger(IpUdp.class);
	private final static boolean DEBUG = false;

	public IpUdp(byte[] headerBytes, IpUtils protStruct) {
		this.headerBytes = headerBytes;
		mProtStruct = protStruct;
	}

	public IpStructure parseHeader() {

		if (headerBytes.length < 8) {
			return mPkt;
		}
		// SRC
		srcPort = ParseUtils.intFromBytes(headerBytes[0], headerBytes[1]);
		// DEST
		destPort = ParseUtils.intFromBytes(headerBytes[2], headerBytes[3]);

		// Port 5060 is checked first, so SIP signalling is never tagged as RTP even if its port
		// was learned.
		if (srcPort == 5060 || destPort == 5060) {
			mPkt = new IpStructure();
			mPkt.setType(IpType.SIP);
			mPkt.getPkt().add(
					ParseUtils.getSubPayload(headerBytes, 8,
							headerBytes.length - 8));

			mSipHeader = new IpSip(
					ParseUtils.getSubPayload(headerBytes, 8,
							headerBytes.length - 8), mProtStruct);
			mSipHeader.parseHeader();

		} else if (mProtStruct.dplMediaPortKeeper.contains(srcPort)
				|| mProtStruct.dplMediaPortKeeper.contains(destPort)) {
			// No payload is stored; IpConstruct copies the whole IP packet for RTP.
			mPkt = new IpStructure();
			mPkt.setType(IpType.RTP);
		}

		return mPkt;
	}

	public IpSip mSipHeader;
	private int srcPort, destPort;
	private byte[] headerBytes;
	IpStructure mPkt = null;
	private final IpUtils mProtStruct;

}
