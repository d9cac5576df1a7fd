/*
 * Direction of a captured record; its ordinal is written into output byte 13.
 */
package com.cyronia.qc.parser;

public enum IpDirection
{
	OUTGOING,
	INCOMING,
	UNKNOWN

}
