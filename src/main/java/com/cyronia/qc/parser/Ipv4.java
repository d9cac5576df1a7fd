/*
 * Parses an IPv4 header. The header length comes from the low nibble of byte 0 times 4, and the
 * protocol byte 9 selects IpTcp for 6 or IpUdp for 17, each given the bytes after the header. Any
 * other protocol, or a packet too short, returns null.
 */
package com.cyronia.qc.parser;

import org.apache.log4j.Logger;

public class Ipv4 {
	private final static Logger log = Logger.getLogger(Ipv4.class);

	public Ipv4(byte[] headerBytes, IpUtils protStruct) {

		this.headerBytes = headerBytes;
		mProtStruct = protStruct;
	}

	public IpStructure parseHeader() {
		// Fewer than 10 bytes cannot reach the protocol byte at index 9.
		if (headerBytes.length < 10) {
			return mPkt;
		}
		// Example: byte 0 = 0x45 gives 5 * 4 = 20 bytes.
		headerLength = ParseUtils.intFromLastHalfByte(headerBytes[0]) * 4; // IHL in 32-bit words
		if (headerLength > headerBytes.length) {
			return mPkt;
		}
		
		nextProtocol = ParseUtils.intFromByte(headerBytes[9]);

		// protocol field selects the transport header
		if (nextProtocol == NEXT_TCP) {
			mTcpHeader = new IpTcp(ParseUtils.getSubPayload(headerBytes,
					headerLength, headerBytes.length - headerLength), mProtStruct);
			mPkt = mTcpHeader.parseHeader();
		}

		if (nextProtocol == NEXT_UDP) {
			mUdpHeader = new IpUdp(ParseUtils.getSubPayload(headerBytes,
					headerLength, headerBytes.length - headerLength), mProtStruct);
			mPkt = mUdpHeader.parseHeader();
		}

		return mPkt;
	}

	private IpTcp mTcpHeader;
	private IpUdp mUdpHeader;
	public static final int NEXT_TCP = 6;
	public static final int NEXT_UDP = 17;
	private int headerLength, nextProtocol;
	private byte[] headerBytes;
	IpStructure mPkt = null;
	private final IpUtils mProtStruct;

}
