/*
 * Packet classification; its ordinal is written into output byte 12.
 */
package com.cyronia.qc.parser;

public enum IpType {
	
	SIP, 
	RTP,
	UNKNOWN

}
