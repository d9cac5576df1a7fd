/*
 * Per-instance store of record segments keyed by sequence number, with the same append, join and
 * remove logic as the segment part of IpUtils. Segments are placed by index, joined in index
 * order, and removed once read.
 */
package com.cyronia.qc.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class ProtocolStructure {
	private final Logger Log = Logger.getLogger(ProtocolStructure.class);	
	private HashMap<Integer, ArrayList<byte[]>> dplPayloadKeeper = new HashMap<Integer, ArrayList<byte[]>>();

	/**
	 * Concatenates segments in index order; an unknown sequence number gives an empty array.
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

	/**
	 * Pads with empty arrays so an out-of-order segment fits: segment 1 arriving first gives
	 * [empty, p1]. A repeated index replaces the earlier payload.
	 */
	public void appendDplPayload(int seqNum, int segNum, byte[] payload) {
		if (!dplPayloadKeeper.containsKey(seqNum))
			dplPayloadKeeper.put(seqNum, new ArrayList<byte[]>());

		ArrayList<byte[]> list = dplPayloadKeeper.get(seqNum);
		for (int i = dplPayloadKeeper.get(seqNum).size(); i <= segNum; i++)
			list.add(new byte[0]);

		list.set(segNum, payload);
		dplPayloadKeeper.put(seqNum, list);
	}
	public void RemoveDplPayload(int seqNum)
	{
		if(dplPayloadKeeper.containsKey(seqNum))
			dplPayloadKeeper.remove(seqNum);
	}
}
