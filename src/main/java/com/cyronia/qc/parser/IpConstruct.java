/*
 * Turns one captured record into a tagged SIP or RTP record, or returns null. The first 20 bytes
 * of the input carry an id (bytes 12-15), a sequence number (16-17), a segment number with a final
 * bit (18-19) and a direction bit (0x40 of byte 15); the payload from byte 20 on is an IP packet
 * or a piece of one. Pieces are collected in the shared IpUtils under their sequence number until
 * the final bit arrives. The joined packet then goes through Ipv4 or Ipv6, which pass it to IpTcp
 * or IpUdp. The same IpUtils must be used on every call because it holds partial segments, the TCP
 * buffer and the media ports learned from SDP.
 */
package com.cyronia.qc.parser;

import org.apache.log4j.Logger;

public class IpConstruct {
	private final static Logger log = Logger.getLogger(IpConstruct.class);
	public static boolean DEBUG = false;
	private final IpUtils mProtStruct;

	public IpConstruct(IpUtils protStruct) {
		mProtStruct = protStruct;
	}

	private final static int CUSTOM_HDR_LEN = 14;
	private Ipv4 mIPv4Header = null;
	private Ipv6 mIPv6Header = null;
	private byte[] bytes;
	long dplId;
	int ifaceId;
	private int dplSeqNum, segNum, finalBit;
	private byte[] dplPayload;
	private IpStructure mPkt = null;
	private IpDirection dir;
	private byte[] packet = null;
	private byte[] integratedPayload = null;

	public byte[] buildIpPacket(byte[] b) {
		if (b == null || b.length < 20) {
			return null;
		}
		// Cleared on each call so a result left from the previous record is never returned for
		// this one.
		integratedPayload = null;
		mPkt = null;
		packet = null;
		dplId = ParseUtils.longFrom4Bytes(b[15], b[14], b[13], b[12]);
		ifaceId = b[14];

		dplSeqNum = ParseUtils.intFromBytes(b[17], b[16]);
		// Example: b[19] = 0x81 and b[18] = 0x05 give finalBit 1 and segNum 1 * 256 + 5 = 261.
		finalBit = (b[19] & 0x80) / 128; // Final bit is the top bit of byte 19
		segNum = (b[19] & 0x7F) * 256 + (b[18] & 0xFF); // 0x7F means only 7
														// bits will remain. 0xFF
														// for signed bytes
		dplPayload = ParseUtils.getSubPayload(b, 20, b.length - 20);
		// Bit 0x40 of byte 15 set means OUTGOING; any other value means INCOMING, so UNKNOWN is
		// never chosen here.
		if ((b[15] & 0x40) > 0)
			dir = IpDirection.OUTGOING;
		else
			dir = IpDirection.INCOMING;

		if (DEBUG) {
			log.info("DPL (Before): SN: " + dplSeqNum + ", FB: " + finalBit
					+ ", SegN: " + segNum);
			log.info("DPL: HEX: ");
			for (byte by : b)
				log.info(by + " ");
		}

		// A record that is both segment 0 and final is a complete packet, so it skips the segment
		// store.
		if (finalBit == 1 && segNum == 0) {
			integratedPayload = dplPayload;
		} else {
			// The payload is stored at index segNum; when the final segment arrives, all stored
			// pieces are joined in index order and the entry is removed so the sequence number can
			// start a new packet.
			mProtStruct.appendDplPayload(dplSeqNum, segNum, dplPayload);
			if (finalBit == 1) {
				integratedPayload = mProtStruct
						.getDplIntegratedPayload(dplSeqNum);
				mProtStruct.RemoveDplPayload(dplSeqNum);
			}
		}

		if (integratedPayload != null && integratedPayload.length > 0) {
			// The version nibble picks the parser; any value other than 4 or 6 leaves mPkt null,
			// and the method returns null.
			int version = ParseUtils.intFromFirstHalfByte(integratedPayload[0]);
			switch (version) {
			case 4:
				mIPv4Header = new Ipv4(integratedPayload, mProtStruct);
				mPkt = mIPv4Header.parseHeader();
				break;
			case 6:
				mIPv6Header = new Ipv6(integratedPayload, mProtStruct);
				mPkt = mIPv6Header.parseHeader();
				break;
			}

			if (mPkt != null) {
				if (mPkt.getType() == IpType.SIP) {
					int logCode = 0xFFF0;
					final IpType type = mPkt.getType();
					// A new record is built for each SIP payload, and packet is reassigned each
					// time, so the returned array is the last one built.
					for (byte[] pkt : mPkt.getPkt()) {
						// Payloads of two bytes or fewer produce no record.
						if (pkt.length <= 2) {
							continue;
						}
						// Output header layout: bytes 0-1 total length, low byte first; 2-3 the
						// code 0xFFF0, low byte first; 4-11 copied from input bytes 4-11; 12
						// IpType ordinal; 13 IpDirection ordinal. Example: a 100-byte payload
						// gives length 114, packet[0] = 114, packet[1] = 0.
						int length = pkt.length + CUSTOM_HDR_LEN;
						packet = new byte[length];
						packet[0] = (byte) (length % 256);
						packet[1] = (byte) (length / 256);
						packet[2] = (byte) (logCode % 256);
						packet[3] = (byte) (logCode / 256);
						System.arraycopy(b, 4, packet, 4, 8);
						packet[12] = (byte) type.ordinal();
						packet[13] = (byte) dir.ordinal();
						System.arraycopy(pkt, 0, packet, CUSTOM_HDR_LEN,
								pkt.length);

						if (DEBUG) {
							log.info("DPL (After): SN: " + dplSeqNum
									+ ", FB: " + finalBit + ", SegN: " + segNum);
							if (packet[12] == IpType.SIP.ordinal()) {
								log.info("Message Constructed: ");
								byte[] bytes = ParseUtils.getSubPayload(packet,
										CUSTOM_HDR_LEN, packet.length - CUSTOM_HDR_LEN);
								String sipString = null;
								try {
									sipString = new String(bytes, "UTF-8");
								} catch (Exception e) {
									log.error("IMS: Header parse failed!", e);
								}
								if (sipString != null) {
									final String[] strs = sipString
											.split("\n");
									for (String s : strs)
										log.info("SIP MSG: " + s);
									log.info("SIP MSG: *************************************************************");
								}
							}
						}
					}
				} else if (mPkt.getType() == IpType.RTP) {
					int logCode = 0xFFF0;
					final IpType type = mPkt.getType();

					// For RTP the whole joined IP packet is copied, not just the UDP payload,
					// because IpUdp stores no payload for RTP.
					int length = integratedPayload.length + CUSTOM_HDR_LEN;
					packet = new byte[length];
					packet[0] = (byte) (length % 256);
					packet[1] = (byte) (length / 256);
					packet[2] = (byte) (logCode % 256);
					packet[3] = (byte) (logCode / 256);
					System.arraycopy(b, 4, packet, 4, 8);
					packet[12] = (byte) type.ordinal();
					packet[13] = (byte) dir.ordinal();
					System.arraycopy(integratedPayload, 0, packet,
							CUSTOM_HDR_LEN, integratedPayload.length);
				}
			}
		}

		return packet;
	}
}
