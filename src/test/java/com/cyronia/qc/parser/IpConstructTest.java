/*
 * Builds DPL records around hand-made IPv4 or IPv6 packets carrying UDP or TCP, feeds them to
 * IpConstruct.buildIpPacket, and checks the returned packet. That packet holds a 2-byte
 * little-endian length, two fixed bytes, eight bytes copied from the record, then type and
 * direction ordinals, then the body. TCP pieces and split DPL records build on state kept between
 * calls.
 */
package com.cyronia.qc.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class IpConstructTest {
	private static final String SIP = "MESSAGE sip:bob@example.org SIP/2.0\r\nCall-ID: 7\r\nContent-Length: 0\r\n\r\n";

	/**
	 * The record header is 20 bytes. Bytes 4 to 11 come out as 01 to 08 because the buffer is
	 * little-endian, and byte 15 carries 0x40 for outgoing. Bytes 18 and 19 hold the segment
	 * index, with 0x8000 set on the last segment.
	 */
	private static byte[] record(byte[] ip, int dplSeq, int seg, boolean fin, boolean out) {
		ByteBuffer b = ByteBuffer.allocate(20 + ip.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) (20 + ip.length)).putShort((short) 0x11EB).putLong(0x0807060504030201L);
		b.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) (out ? 0x40 : 0));
		b.putShort((short) dplSeq).putShort((short) (seg | (fin ? 0x8000 : 0))).put(ip);
		return b.array();
	}

	private static byte[] record(byte[] ip, int dplSeq, boolean out) {
		return record(ip, dplSeq, 0, true, out);
	}

	private static byte[] ipv4(int proto, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
		b.put((byte) 0x45).put((byte) 0).putShort((short) (20 + payload.length)).putInt(0);
		b.put((byte) 64).put((byte) proto).putShort((short) 0).putInt(0x0A000001).putInt(0x0A000002);
		return b.put(payload).array();
	}

	private static byte[] ipv6(int nextHeader, byte[] payload) {
		ByteBuffer b = ByteBuffer.allocate(40 + payload.length);
		// The 32 zero bytes fill both addresses, and the payload length excludes the 40-byte
		// header.
		b.putInt(0x60000000).putShort((short) payload.length).put((byte) nextHeader).put((byte) 64);
		return b.put(new byte[32]).put(payload).array();
	}

	private static byte[] udp(int src, int dst, byte[] data) {
		ByteBuffer b = ByteBuffer.allocate(8 + data.length);
		// UDP length includes the 8-byte header.
		return b.putShort((short) src).putShort((short) dst).putShort((short) (8 + data.length)).putShort((short) 0).put(data).array();
	}

	private static byte[] tcp(int src, int dst, long seq, byte[] data, boolean psh) {
		ByteBuffer b = ByteBuffer.allocate(20 + data.length);
		b.putShort((short) src).putShort((short) dst).putInt((int) seq).putInt(0);
		// 0x50 is a five-word header; 0x18 sets PSH with ACK, while 0x10 sets ACK alone.
		b.put((byte) 0x50).put((byte) (psh ? 0x18 : 0x10)).putShort((short) 65535).putInt(0);
		return b.put(data).array();
	}

	private static byte[] build(byte[] record) {
		return new IpConstruct(IpUtils.getInstance()).buildIpPacket(record);
	}

	private static String sipText(byte[] packet) {
		assertEquals(IpType.SIP.ordinal(), packet[12]);
		return new String(packet, 14, packet.length - 14, StandardCharsets.UTF_8);
	}

	@Test
	public void sipOverUdpIpv4() {
		byte[] rec = record(ipv4(17, udp(5060, 5060, SIP.getBytes())), 101, true);
		byte[] packet = build(rec);
		// The SIP text is ASCII, so its char count equals its byte count, plus the 14 header
		// bytes.
		int length = SIP.length() + 14;
		assertEquals(length, (packet[0] & 0xFF) + (packet[1] & 0xFF) * 256);
		assertEquals(length, packet.length);
		assertEquals((byte) 0xF0, packet[2]);
		assertEquals((byte) 0xFF, packet[3]);
		assertArrayEquals(Arrays.copyOfRange(rec, 4, 12), Arrays.copyOfRange(packet, 4, 12));
		assertEquals(IpDirection.OUTGOING.ordinal(), packet[13]);
		assertEquals(SIP, sipText(packet));
	}

	@Test
	public void sipOverTcpInTwoSegments() {
		byte[] first = SIP.substring(0, 20).getBytes(), second = SIP.substring(20).getBytes();
		// Without PSH the segment is held, and the buffer is then reported under the next expected
		// sequence, 7000 + 20 = 7020.
		build(record(ipv4(6, tcp(33000, 5060, 7000, first, false)), 102, false));
		assertTrue(IpUtils.getInstance().getTcpBufferStatus(7000 + first.length));
		// Only the PSH segment returns the joined text.
		byte[] packet = build(record(ipv4(6, tcp(33000, 5060, 7000 + first.length, second, true)), 103, false));
		assertEquals(IpDirection.INCOMING.ordinal(), packet[13]);
		assertEquals(SIP, sipText(packet));
		byte[] third = SIP.substring(40).getBytes();
		second = SIP.substring(20, 40).getBytes();
		// A second message at sequence 9000 arrives in three pieces, 20 bytes each for the first
		// two, then the rest.
		build(record(ipv4(6, tcp(33000, 5060, 9000, first, false)), 112, false));
		build(record(ipv4(6, tcp(33000, 5060, 9000 + first.length, second, false)), 113, false));
		packet = build(record(ipv4(6, tcp(33000, 5060, 9000 + first.length + second.length, third, true)), 114, false));
		assertEquals(SIP, sipText(packet));
	}

	@Test
	public void sipOverIpv6() {
		assertEquals(SIP, sipText(build(record(ipv6(17, udp(5060, 5062, SIP.getBytes())), 104, true))));
		assertEquals(SIP, sipText(build(record(ipv6(6, tcp(5060, 33001, 8000, SIP.getBytes(), true)), 105, true))));
	}

	@Test
	public void ipPacketSplitOverTwoDplRecords() {
		byte[] ip = ipv4(17, udp(5060, 5060, SIP.getBytes()));
		IpConstruct construct = new IpConstruct(IpUtils.getInstance());
		construct.buildIpPacket(record(ip, 115, true));
		// Both halves share DPL sequence 106; the first, index 0 without the final flag, holds 30
		// bytes and yields null.
		assertNull(construct.buildIpPacket(record(Arrays.copyOfRange(ip, 0, 30), 106, 0, false, true)));
		// Index 1 with the final flag completes the IP packet.
		byte[] packet = construct.buildIpPacket(record(Arrays.copyOfRange(ip, 30, ip.length), 106, 1, true, true));
		assertEquals(SIP, sipText(packet));
	}

	@Test
	public void rtpOnPortAnnouncedInSdp() {
		// The body's m= line announces port 40010.
		String invite = SIP.replace("Content-Length: 0", "Content-Length: 40")
				+ "v=0\r\nc=IN IP4 10.0.0.1\r\nm=audio 40010 RTP/AVP 0\r\n";
		build(record(ipv4(17, udp(5060, 5060, invite.getBytes())), 107, true));
		// UDP from 40010; the leading 0x80 is RTP version 2.
		byte[] ip = ipv4(17, udp(40010, 4000, new byte[] { (byte) 0x80, 0, 0, 1, 9, 9 }));
		byte[] packet = build(record(ip, 108, false));
		assertEquals(IpType.RTP.ordinal(), packet[12]);
		// Unlike SIP, the RTP packet carries the whole IP packet after the 14 header bytes.
		assertArrayEquals(ip, Arrays.copyOfRange(packet, 14, packet.length));
	}

	@Test
	public void debugTraceReturnsTheSamePacket() {
		byte[] rec = record(ipv4(17, udp(5060, 5060, SIP.getBytes())), 109, true);
		byte[] packet = build(rec);
		// DEBUG is static, so the finally block resets it for later tests.
		IpConstruct.DEBUG = true;
		try {
			assertArrayEquals(packet, build(rec));
		} finally {
			IpConstruct.DEBUG = false;
		}
	}

	@Test
	public void recordsWithoutSipOrRtpReturnNull() {
		// 19 bytes is shorter than the 20-byte record header.
		assertNull(build(new byte[19]));
		assertNull(build(record(ipv4(17, udp(5353, 53, new byte[] { 1, 2 })), 110, true)));
		byte[] headerLengthPastEnd = ipv4(17, udp(5060, 5060, new byte[4]));
		// 0x4F claims a 60-byte header inside a 32-byte packet.
		headerLengthPastEnd[0] = 0x4F;
		assertNull(build(record(headerLengthPastEnd, 111, true)));
		IpConstruct construct = new IpConstruct(IpUtils.getInstance());
		// A SIP record first does not make the following non-SIP record return a packet.
		construct.buildIpPacket(record(ipv4(17, udp(5060, 5060, SIP.getBytes())), 116, true));
		assertNull(construct.buildIpPacket(record(ipv4(17, udp(5353, 53, new byte[] { 1, 2 })), 117, true)));
	}
}
