/*
 * Walks a file of length-prefixed records in order, turns each through IpConstruct into a packet,
 * and prints the packet's type, direction and length. For SIP packets it also prints the first
 * line of the text. A zero-length or too-short packet result is skipped, while a bad length stops
 * the walk.
 */
package com.cyronia.qc.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.log4j.BasicConfigurator;

import com.cyronia.qc.parser.IpConstruct;
import com.cyronia.qc.parser.IpDirection;
import com.cyronia.qc.parser.IpType;
import com.cyronia.qc.parser.IpUtils;
import com.cyronia.qc.parser.ParseUtils;

/** Rebuilds packets from a file of DPL records, each led by its 2-byte little-endian length. */
public class DplFileExample {

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: mvn -q compile exec:java -Dexec.args=FILE");
			return;
		}
		BasicConfigurator.configure();
		byte[] data = Files.readAllBytes(Paths.get(args[0]));
		int pos = 0;
		while (pos + 2 <= data.length) {
			// The low byte comes first, so bytes 0x34 0x00 give 52; the length counts its own two
			// bytes, since pos advances by it.
			int length = ParseUtils.intFromBytes(data[pos + 1], data[pos]);
			// A length of 0 or 1 would never move pos forward, and one past the end cannot be
			// copied, so either ends the loop.
			if (length < 2 || pos + length > data.length) {
				break;
			}
			byte[] record = Arrays.copyOfRange(data, pos, pos + length);
			pos += length;
			byte[] packet = new IpConstruct(IpUtils.getInstance()).buildIpPacket(record);
			if (packet == null) {
				continue;
			}
			// Byte 12 holds the IpType ordinal, byte 13 the IpDirection ordinal, and the body
			// starts at byte 14.
			IpType type = IpType.values()[packet[12]];
			String line = type + " " + IpDirection.values()[packet[13]] + " " + packet.length;
			if (type == IpType.SIP) {
				// Only the text before the first line break, the request or status line, is
				// printed.
				line += " " + new String(packet, 14, packet.length - 14, StandardCharsets.UTF_8).split("\r?\n")[0];
			}
			System.out.println(line);
		}
	}
}
