/*
 * Parse result: the detected IpType plus payload arrays; SIP results carry payloads, RTP results
 * carry an empty list.
 */
package com.cyronia.qc.parser;

import java.util.ArrayList;
import java.util.List;

public class IpStructure {
	private IpType type;
	private List<byte[]> pkt = new ArrayList<byte[]>();

	public IpType getType() {
		return type;
	}

	public void setType(IpType type) {
		this.type = type;
	}

	public List<byte[]> getPkt() {
		return pkt;
	}

	public void setPkt(List<byte[]> pkt) {
		this.pkt = pkt;
	}

}
