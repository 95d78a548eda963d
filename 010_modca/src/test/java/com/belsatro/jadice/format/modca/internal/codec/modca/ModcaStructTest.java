/*
 * Checks how ModcaStruct turns structured field bytes into objects. It covers loading a field and
 * then its children, writing them back byte for byte, dropping extension and padding, and joining
 * segmented fields. It also covers parsing link groups and repeating groups, converting
 * measurement units, and telling the stream end apart from foreign data. Fields are built with
 * ModcaTestData.sf, or by hand where flags are needed. loadStruct reads one field only; its
 * children are read by a separate loadChildren call on the same stream, which continues where the
 * parent ended.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.format.modca.ModcaTestData;
import com.belsatro.jadice.format.modca.internal.model.BeginPage;
import com.belsatro.jadice.format.modca.internal.model.EndPage;
import com.belsatro.jadice.format.modca.internal.model.LinkLogicalElement;
import com.belsatro.jadice.format.modca.internal.model.LinkLogicalElement.LinkElement;
import com.belsatro.jadice.format.modca.internal.model.LinkLogicalElement.LinkElement.RGFuncts;
import com.belsatro.jadice.format.modca.internal.triplet.Triplet_0x4B;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class ModcaStructTest {

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void loadsModelFieldsWithChildrenAndTheirCodePage() throws Exception {
		// BPG with a CGCSGID triplet (GCSGID 697, CPGID 273), a PTX and the EPG
		byte[] name = "PAGE0001".getBytes(ModcaTestData.EBCDIC);
		byte[] bpg = ModcaTestData.sf(true, 0xA8AF, concat(name, new byte[] { 6, 0x01, 0x02, (byte) 0xB9, 0x01, 0x11 }));
		byte[] page = concat(bpg, ModcaTestData.sf(true, 0xEE9B, new byte[] { 0x2B, (byte) 0xD3 }), ModcaTestData.sf(true, 0xA9AF, name));
		MemoryInputStream in = new MemoryInputStream(page);

		ModcaStruct struct = ModcaStruct.loadStruct(null, in);
		assertTrue(struct instanceof BeginPage);
		assertEquals("PAGE0001", ((BeginPage) struct).getPageName());
		assertEquals(273, struct.getCodePage());
		// loadStruct stops right after the BPG, so the PTX and EPG are still unread at this
		// position.
		assertEquals(bpg.length, in.getStreamPosition());

		struct.loadChildren(in);
		assertEquals(2, struct.getChildCount());
		// The PTX carries no CGCSGID triplet of its own yet reports 273, taken from its parent.
		assertEquals(273, struct.getChild(0).getCodePage());
		assertTrue(struct.getChild(1) instanceof EndPage);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing the parent must give back exactly the input bytes, children and 0x5A prefixes
		// included.
		struct.saveStruct(out, true);
		assertArrayEquals(page, out.toByteArray());
	}

	@Test
	public void dropsExtensionAndPaddingAndJoinsSegments() throws Exception {
		// flags: extension (3 bytes), padding (2 bytes, the last one counting them), segmented
		byte[] first = { 0x00, 0x10, (byte) 0xD3, (byte) 0xEE, (byte) 0xEE, (byte) 0xA8, 0x00, 0x00, 0x03, 0x55, 0x55, 'a', 'b', 'c', 0x00, 0x02 };
		// The first field is 16 bytes: 2 length bytes, D3 EE EE, the flag byte, 2 reserved bytes,
		// the 3-byte extension, 'abc' and 2 padding bytes. The second field, with the same code,
		// continues the segment with 'd'.
		byte[] second = ModcaTestData.sf(false, 0xEEEE, new byte[] { 'd' });
		ModcaStruct struct = ModcaStruct.loadStruct(null, new MemoryInputStream(concat(first, second)));
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 'd' }, struct.getData());
	}

	@Test
	public void readsLinkGroupsEachWithinItsLength() throws Exception {
		// LLE: navigation link with a source and a target group, each a fully qualified name
		byte[] source = concat(new byte[] { 0, 15, 2, 12, 0x02, (byte) 0xDE, 0 }, "SOURCE01".getBytes(ModcaTestData.EBCDIC));
		// Each group length of 15 counts its 2 length bytes, the function byte (2 for source, 3
		// for target) and the 12-byte name triplet, which is 4 header bytes plus the 8-byte name.
		byte[] target = concat(new byte[] { 0, 15, 3, 12, 0x02, (byte) 0xDE, 0 }, "TARGET01".getBytes(ModcaTestData.EBCDIC));
		byte[] lle = ModcaTestData.sf(true, 0xB490, concat(new byte[] { 1, 0 }, source, target));
		List<LinkElement> groups = ((LinkLogicalElement) ModcaStruct.loadStruct(null, new MemoryInputStream(lle))).getLinkElements();
		// Each group must stop at its own length, otherwise the target bytes would be taken into
		// the source group.
		assertEquals(2, groups.size());
		assertEquals(RGFuncts.LinkSourceSpecification, groups.get(0).getRGFunct());
		assertEquals("SOURCE01", groups.get(0).getFullyQualifiedNameTriplet().getFQName());
		assertEquals(RGFuncts.LinkTargetSpecification, groups.get(1).getRGFunct());
		assertEquals("TARGET01", groups.get(1).getFullyQualifiedNameTriplet().getFQName());
	}

	@Test
	public void readsRepeatingGroupsOfTriplets() throws Exception {
		byte[] mcf = { 0, 8, 4, 0x24, 5, 1, 2, 0x26, 0, 6, 3, 0x5D, 7 };
		// The first repeating group is 8 bytes (its 2 length bytes, a 4-byte triplet 0x24 and a
		// 2-byte triplet 0x26), hence size 2. The second group starts at byte 8 with triplet 0x5D.
		ModcaStruct struct = ModcaStruct.create(null, 0xAB8A, mcf);
		assertEquals(2, struct.getRepeatingGroupCount());
		assertEquals(2, struct.getRepeatingGroup(0).size());
		assertEquals(1, struct.getRepeatingGroup(0).get(0).getInt(1, 1));
		assertEquals(0x5D, struct.getRepeatingGroup(1).get(0).bId);
		// Triplets inside repeating groups must not show up among the field's own triplets.
		assertTrue(struct.getTriplets().isEmpty());
	}

	@Test
	public void convertsTenCentimetreUnitsToDotsPerInch() {
		// Measurement units triplet, both bases 10 cm, 1181 units each: 300 dpi
		byte[] data = concat("PAGE0001".getBytes(ModcaTestData.EBCDIC), new byte[] { 8, 0x4B, 1, 1, 0x04, (byte) 0x9D, 0x04, (byte) 0x9D });
		// 0x049D is 1181, and 1181 per 10 cm is about 299.97 per inch, yet the resolution must
		// come out as exactly 300.
		ModcaStruct struct = ModcaStruct.create(null, 0xA8AF, data);
		assertEquals(300.0, new Triplet_0x4B(struct.getTripletID(0x4B)).getResolution().getWidth(), 0);
	}

	@Test
	public void endsAtTheStreamEndAndRejectsOtherData() throws Exception {
		try {
			// An empty stream must end with EOFException, the signal that reading has reached the
			// end.
			ModcaStruct.loadStruct(null, new MemoryInputStream(new byte[0]));
			fail();
		} catch (EOFException e) {
			// the end of the stream ends reading
		}
		try {
			// Bytes that are not a structured field must give an IOException other than
			// EOFException, so they are not taken for a normal end.
			ModcaStruct.loadStruct(null, new MemoryInputStream("%PDF-1.4".getBytes("ASCII")));
			fail();
		} catch (IOException e) {
			assertTrue(!(e instanceof EOFException));
		}
	}
}
