/*
 * Process-wide singleton that holds the reassembly state shared by every parser. It keeps record
 * segments keyed by sequence number, TCP data keyed by the next expected sequence number, and the
 * media ports learned from SDP. IpConstruct appends segments, reads the joined result and then
 * removes it; IpTcp checks, appends to and takes from the TCP buffer; IpSip adds ports; IpUdp
 * reads them.
 */
package com.cyronia.qc.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class IpUtils {
	private final Logger Log = Logger.getLogger(IpUtils.class);
	private HashMap<Integer, ArrayList<byte[]>> dplPayloadKeeper = new HashMap<Integer, ArrayList<byte[]>>();
	public List<Integer> dplMediaPortKeeper = new ArrayList<>();

	private static IpUtils sDplProtocolStructure = null;

	private HashMap<Long, byte[]> tcpBuffer = new HashMap<Long, byte[]>();

	/**
	 * Joins the stored segments in index order; gaps were filled with empty arrays, so they add
	 * nothing. An unknown sequence number gives an empty array, which IpConstruct treats as
	 * nothing to parse.
	 */
	public byte[] getDplIntegratedPayload(int seqNum) {
		if (dplPayloadKeeper.containsKey(seqNum)) {
			ArrayList<byte[]> list = dplPayloadKeeper.get(seqNum);
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			for (byte[] arr : list) {
				try {
					ms.write(arr);
				} catch (IOException e) {
					Log.error(e);
				}
			}
			return ms.toByteArray();
		}
		return new byte[0];
	}

	public void appendDplPayload(int seqNum, int segNum, byte[] payload) {
		if (!dplPayloadKeeper.containsKey(seqNum))
			dplPayloadKeeper.put(seqNum, new ArrayList<byte[]>());

		// Pads the list with empty arrays up to segNum so segments can arrive in any order:
		// segment 2 first gives [empty, empty, p2]. A repeated segNum overwrites the earlier
		// payload.
		ArrayList<byte[]> list = dplPayloadKeeper.get(seqNum);
		for (int i = dplPayloadKeeper.get(seqNum).size(); i <= segNum; i++)
			list.add(new byte[0]);

		list.set(segNum, payload);
		dplPayloadKeeper.put(seqNum, list);
	}

	public void RemoveDplPayload(int seqNum) {
		if (dplPayloadKeeper.containsKey(seqNum))
			dplPayloadKeeper.remove(seqNum);
	}

	private IpUtils() {
	}

	public static IpUtils getInstance() {
		if (sDplProtocolStructure == null) {
			synchronized (IpUtils.class) {
				if (null == sDplProtocolStructure) {
					sDplProtocolStructure = new IpUtils();
				}
			}
		}
		return sDplProtocolStructure;
	}

	public boolean getTcpBufferStatus(long key) {
		if (tcpBuffer.containsKey(key)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The first payload under a key is stored as is; later payloads are appended after the bytes
	 * already there.
	 */
	public void addToTcpBuffer(long key, byte[] payload) {
		try {
			if (!tcpBuffer.containsKey(key)) {
				tcpBuffer.put(key, payload);
			} else {
				byte[] seg1 = tcpBuffer.get(key);
				byte[] integratedPayload = new byte[seg1.length + payload.length];
				System.arraycopy(seg1, 0, integratedPayload, 0, seg1.length);
				System.arraycopy(payload, 0, integratedPayload, seg1.length,
						payload.length);
				tcpBuffer.put(key, integratedPayload);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * The entry is removed when read, so each joined message is returned once; returns null when
	 * nothing is stored.
	 */
	public byte[] getFromTcpBuffer(long key) {
		byte[] requestPacket = null;
		try {
			if (tcpBuffer.containsKey(key)) {
				requestPacket = tcpBuffer.remove(key);
			}
		} catch (Exception e) {
		}
		return requestPacket;
	}

	/**
	 * Joins two arrays of any type into a new array whose component type is the more general one
	 * (Integer[] and Number[] give Number[]). Throws IllegalArgumentException if either argument
	 * is not an array or the component types are unrelated, for example int[] and long[].
	 */
	public static <T> T concatenate(T a, T b) {
		if (!a.getClass().isArray() || !b.getClass().isArray()) {
			throw new IllegalArgumentException();
		}

		Class<?> resCompType;
		Class<?> aCompType = a.getClass().getComponentType();
		Class<?> bCompType = b.getClass().getComponentType();

		if (aCompType.isAssignableFrom(bCompType)) {
			resCompType = aCompType;
		} else if (bCompType.isAssignableFrom(aCompType)) {
			resCompType = bCompType;
		} else {
			throw new IllegalArgumentException();
		}

		int aLen = Array.getLength(a);
		int bLen = Array.getLength(b);

		@SuppressWarnings("unchecked")
		T result = (T) Array.newInstance(resCompType, aLen + bLen);
		System.arraycopy(a, 0, result, 0, aLen);
		System.arraycopy(b, 0, result, aLen, bLen);

		return result;
	}

}
