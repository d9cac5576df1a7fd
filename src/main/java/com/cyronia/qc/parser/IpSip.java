/*
 * Decodes SIP message bytes as UTF-8 and splits them into lines. It then scans the SDP body for
 * m=audio and m=video lines and adds each new port number to the shared dplMediaPortKeeper, which
 * IpUdp later uses to tag UDP traffic on those ports as RTP.
 */
package com.cyronia.qc.parser;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class IpSip {
	private final static Logger log = Logger.getLogger(IpSip.class);
	private final IpUtils mProtStruct;

	public IpSip(byte[] headerBytes, IpUtils protStruct) {
		mProtStruct = protStruct;
		bytes = headerBytes;
	}

	protected byte[] bytes;

	protected void parseHeader() {
		String sipString;
		try {
			sipString = new String(bytes, "UTF-8");
			String[] strs = sipString.split("\n");
			parseSipContent(strs);
		} catch (Exception e) {
			log.error("IMS: Header parse failed!", e);
		}
	}

	/**
	 * Example: "m=audio 49170 RTP/AVP 0" splits on "=" to "audio 49170 RTP/AVP 0", which gives
	 * mediaType "audio" and port 49170; a port already in the list is not added again.
	 */
	public void getMediaDescriptionAndSave(String[] sdpStr) {
		int portNum = -1;
		String mediaType = null;
		for (String sipStr : sdpStr) {
			if (sipStr.trim().toLowerCase().contains("m=audio")
					|| sipStr.trim().toLowerCase().contains("m=video")) {
				try {
					String[] sipStrList = sipStr.split("=");
					String s = "";
					if (sipStrList.length > 1) {
						s = sipStrList[1];
					}
					mediaType = s.split(" ")[0];
					String[] portNumStrList = s.split(" ");
					String portNumStr = "";
					if (portNumStrList.length > 1) {
						portNumStr = portNumStrList[1];
					}
					// The port must be digits only and at least two characters long, otherwise the
					// line is ignored.
					if (portNumStr.length() > 1
							&& portNumStr.matches("[0-9]+")) {
						portNum = Integer.parseInt(portNumStr);
					} else {
						mediaType = null;
					}
				} catch (Exception e) {
					log.error("Error while parsing SipHeader : "
							+ e.getMessage(), e);
					portNum = -1;
					mediaType = null;
				}

			}
			if (mediaType != null && portNum != -1
					&& !mProtStruct.dplMediaPortKeeper.contains(portNum)) {
				mProtStruct.dplMediaPortKeeper.add(portNum);
				log.info("SDP PORT: " + portNum);
			}

			// Both values are reset after each line, so one line's result cannot be added again on
			// a later line.
			mediaType = null;
			portNum = -1;
		}
	}

	private void parseSipContent(String[] strs) {
		for (int i = 0; i < strs.length; i++) {
			String lineStr = strs[i];
			// an empty line separates the SIP headers from the SDP body
			if (i < strs.length - 2 && lineStr.equals("\r")) {
				String[] sdpStr = Arrays.copyOfRange(strs, i, strs.length);
				getMediaDescriptionAndSave(sdpStr);
			}
		}
	}

}
