/*
 * Checks with small hand-built inputs how paths are stored by name, how lift tables interpolate,
 * how a bitmap becomes a height map, that flap drag is the same in a slip to either side, and that
 * a recording ends at its last whole frame. The byte-level tests write little-endian fields into a
 * buffer and hand them to the reader under test. The flight tests first call FlightHarness.start()
 * and then work on the aircraft held by its renderer.
 */
package com.galvedor.aircraft;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The rules the flight rests on: stored names, lift tables, height maps and recordings. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void builtInPathsAreStoredByNameAndOtherValuesPassThrough() {
		assertEquals("#glider", AppStorage.encodeValue(AppStorage.getGliderPath()));
		assertEquals(AppStorage.getVisoSceneryPath(), AppStorage.decodeValue("#viso"));
		assertEquals("/sdcard/leorc/aircraft/cub.zip", AppStorage.encodeValue("/sdcard/leorc/aircraft/cub.zip"));
		assertEquals("#unknown", AppStorage.decodeValue("#unknown"));
	}

	@Test
	public void liftTablesInterpolateAndGiveNothingOutsideTheirRange() {
		// The buffer holds the count 3, then each column's three values followed by 13 zero slots;
		// the remaining floats stay zero.
		ByteBuffer data = ByteBuffer.allocate(4 + 54 * 4).order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(3);
		// The first column holds the keys 0, 1 and 2: at 0.5 the first value column gives halfway
		// between 0 and 2, which is 1, and at 1.5 the second gives halfway between 1 and 3, which
		// is 2.
		float[][] columns = { { 0, 1, 2 }, { 0, 2, 1 }, { 1, 1, 3 } };
		for (float[] column : columns) {
			for (float v : column)
				data.putFloat(v);
			data.position(data.position() + 13 * 4);
		}
		CurveLookup lookup = new CurveLookup(new CurveTable(new LittleEndianReader(new ByteArrayInputStream(data.array()))));
		assertEquals(1.0F, lookup.interpolateFirst(0.5F), 1e-6F);
		assertEquals(2.0F, lookup.interpolateSecond(1.5F), 1e-6F);
		assertEquals(0.0F, lookup.interpolateFirst(-0.1F), 0.0F);
		// The last key counts as outside the table: at 2.0 the result is 0, not the stored 1.
		assertEquals(0.0F, lookup.interpolateFirst(2.0F), 0.0F);
		assertEquals(0.0F, lookup.interpolateFirst(11.0F), 0.0F);
		// The result at 0.5 goes from 1 to 3, so only the values are multiplied; if the keys were
		// scaled too, 0.5 would fall a sixth of the way to key 3 and still give 1.
		lookup.scaleValues(3.0F);
		assertEquals(3.0F, lookup.interpolateFirst(0.5F), 1e-6F);
	}

	@Test
	public void aReaderTakesWholeFieldsFromAStreamThatHandsOverOneByteAtATime() throws Exception {
		ByteBuffer data = ByteBuffer.allocate(2 + 3 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) 3).put("AIR".getBytes()).put("Trainer\0".getBytes()).putInt(260);
		LittleEndianReader reader = new LittleEndianReader(new ByteArrayInputStream(data.array()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				// Each read hands back at most one byte, so the reader must keep reading until
				// every field is full.
				return super.read(b, off, Math.min(len, 1));
			}
		});
		assertEquals("AIR", reader.readHeader());
		assertEquals("Trainer", reader.readString(8));
		// 260 is stored as the bytes 04 01 00 00, so a reader with the wrong byte order would not
		// give 260.
		assertEquals(260, reader.readInt());
	}

	@Test
	public void heightMapsGiveWholeStepsAboveTheCentreWithUpwardNormals() throws Exception {
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		bmp.write(new byte[14]);
		bmp.write(new byte[] { 40, 0, 0, 0 });
		bmp.write(new byte[36 + 1024]);
		// 256 rows of 256 one-byte pixels follow the 14-byte file header, the 40-byte info header
		// and the 1024-byte palette; columns below 128 hold 128 and the rest hold 130.
		for (int z = 0; z < 256; z++)
			for (int x = 0; x < 256; x++)
				bmp.write(x < 128 ? 128 : 130);
		HeightMap map = new HeightMap(new ByteArrayInputStream(bmp.toByteArray()));
		Vector3 left = new Vector3(), right = new Vector3();
		// A pixel of 128 reads as height 0, so 130 is two steps of heightScale higher.
		assertEquals(0, map.getHeight(new Vector3(0, 0, 0), left, right));
		// Stored columns run against x, mirrored: the right half of the file lies at negative x.
		assertEquals(2 * map.heightScale, map.getHeight(new Vector3(-24576 * 10, 0, 0), left, right));
		assertTrue(left.y > 0 && right.y > 0);
	}

	@Test
	public void dragWithTheFlapsDownIsTheSameForASlipToEitherSide() throws Exception {
		FlightHarness.start();
		Aircraft trainer = FlightHarness.renderer().aircraft;
		trainer.flapsInput = 1;
		float[] drag = new float[2];
		for (int side = 0; side < 2; side++) {
			trainer.reset();
			trainer.position.y = 100000;
			Vector3[] axes = FlightScreenTest.axes(trainer);
			trainer.velocity.setScaled(axes[0], 300);
			// The same forward speed of 300 gets a sideways part of 100 along the third axis, once
			// to each side.
			trainer.velocity.add(new Vector3().setScaled(axes[2], side == 0 ? 100 : -100));
			trainer.update(18);
			drag[side] = (float) FlyingTest.field(trainer, "dragFactor");
		}
		assertTrue(drag[0] < 0);
		// The tolerance is 1e-4 of the drag's size; drag[0] is negative, so -drag[0] is positive.
		assertEquals(drag[0], drag[1], -drag[0] * 1e-4F);
	}

	@Test
	public void aRecordingReadsBackUntilItsLastWholeFrame() throws Exception {
		File file = File.createTempFile("flight", ".fly");
		FlightHarness.start();
		Aircraft plane = FlightHarness.renderer().aircraft;
		plane.position.set(new Vector3(1, 2, 3));
		plane.gearRetracted = true;
		ReplayWriter writer = new ReplayWriter(file.getPath());
		// readString reads each of these three shorts back, and the first gives null.
		writer.writeShort(0);
		writer.writeShort(0);
		writer.writeShort(0);
		writer.writeFrame(plane);
		// These four bytes are less than a whole frame, so the second readFrame must return false.
		writer.writeFloat(7);
		writer.close();
		ResourceReader reader = new ResourceReader(file.getPath());
		assertNull(reader.readString());
		reader.readString();
		reader.readString();
		// The reset clears the position, so the z of 3 checked below has to come from the file.
		plane.reset();
		assertTrue(reader.readFrame(plane));
		assertEquals(3.0F, plane.position.z, 0.0F);
		assertTrue(plane.gearRetracted);
		assertFalse(reader.readFrame(plane));
	}
}
