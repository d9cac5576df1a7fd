/*
 * Checks that IpUtils.concatenate joins byte arrays and rejects other types, and that
 * ProtocolStructure joins payload pieces per key in index order.
 */
package com.cyronia.qc.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IpUtilsTest {

	@Test
	public void concatenateJoinsArraysAndRefusesOthers() {
		assertArrayEquals(new byte[] { 1, 2, 3 }, IpUtils.concatenate(new byte[] { 1 }, new byte[] { 2, 3 }));
		try {
			// Strings must raise IllegalArgumentException; the AssertionError fires only if the
			// call returns.
			IpUtils.concatenate("a", "b");
			throw new AssertionError("no IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void protocolStructureJoinsSegmentsAcrossAGap() {
		ProtocolStructure structure = new ProtocolStructure();
		// Indexes 0 and 2 leave a gap at 1, yet the join still gives 1, 2, 3.
		structure.appendDplPayload(1, 0, new byte[] { 1, 2 });
		structure.appendDplPayload(1, 2, new byte[] { 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, structure.getDplIntegratedPayload(1));
		// Removing key 1 leaves an empty array, not null.
		structure.RemoveDplPayload(1);
		assertEquals(0, structure.getDplIntegratedPayload(1).length);
		// Out-of-order and repeated index 1 still yield 1, 2, 3 once.
		structure.appendDplPayload(2, 1, new byte[] { 3 });
		structure.appendDplPayload(2, 0, new byte[] { 1, 2 });
		structure.appendDplPayload(2, 1, new byte[] { 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, structure.getDplIntegratedPayload(2));
	}
}
