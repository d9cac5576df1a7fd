/*
 * Parses a fixed 40-byte IPv6 header. Only the next-header value in byte 6 is checked: 6 sends the
 * remaining bytes to IpTcp and 17 sends them to IpUdp. Any other value, or fewer than 40 bytes,
 * returns null.
 */
package com.cyronia.qc.parser;

public class Ipv6 {

	public Ipv6(byte[] headerBytes, IpUtils protStruct) {

		this.headerBytes = headerBytes;
		mProtStruct=protStruct;
	}

	public byte[] getHeaderBytes() {
		return headerBytes;
	}

	/**
	 * Replacing the bytes lets the same object be parsed again with parseHeader.
	 */
	public void setHeaderBytes(byte[] headerBytes) {
		this.headerBytes = headerBytes;
	}

	public IpStructure parseHeader() {
		// Reset so that a second parse after setHeaderBytes cannot return the earlier result.
		mPkt = null;
		if (headerBytes.length >= 40) {
			int nextHeaderNum = ParseUtils.intFromByte(headerBytes[6]);
			
			if (nextHeaderNum == NEXT_TCP) {
				mTcpHeader = new IpTcp(ParseUtils.getSubPayload(headerBytes, 40, headerBytes.length - 40), mProtStruct);
				mPkt = mTcpHeader.parseHeader();
			}
			
			if (nextHeaderNum == NEXT_UDP) {
				mUdpHeader = new IpUdp(ParseUtils.getSubPayload(headerBytes, 40, headerBytes.length - 40), mProtStruct);
				mPkt = mUdpHeader.parseHeader();
			}		
		}

		return mPkt;
	}

	private IpTcp mTcpHeader;
	private IpUdp mUdpHeader;
	public static final int NEXT_TCP = 6;
	public static final int NEXT_UDP = 17;
	private byte[] headerBytes;
	IpStructure mPkt = null;
	private final IpUtils mProtStruct;

}
