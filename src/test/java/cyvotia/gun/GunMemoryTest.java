/*
 * Tests of GunMemory's byte format and of how it names memory files. The layout is a 16-byte
 * header of four ints (magic, dimensions, first-list count, second-list count), followed by one
 * byte per stored value. decode returns null for anything that does not fit the layout exactly.
 */
package cyvotia.gun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class GunMemoryTest {
    @Test
    void roundTripKeepsBothListsToAByteOfPrecision() {
        List<double[]> a = Arrays.asList(new double[] {0, 0.5, 1, -0.6}, new double[] {0.25, 2, 0.75, 1});
        List<double[]> b = Collections.singletonList(new double[] {0.1, 0.2, 0.3, -1});
        // Dimension 3 means four values per entry; three entries at one byte per value give 16 +
        // 12 bytes.
        byte[] data = GunMemory.encode(a, b, 3);
        assertEquals(16 + 3 * 4, data.length);
        List<double[]>[] back = GunMemory.decode(data, 3);
        assertEquals(2, back[0].size());
        assertEquals(1, back[1].size());
        double[] first = back[0].get(0);
        // One byte a value gives a step of 1/255 over [0, 1].
        assertEquals(0.5, first[1], 1 / 255.0);
        // The last value spans [-1, 1], so its step is 2/255.
        assertEquals(-0.6, first[3], 2 / 255.0);
        assertEquals(1, back[0].get(1)[1], 1e-12); // clamped into [0, 1]
        assertEquals(-1, back[1].get(0)[3], 1e-12);
    }

    @Test
    void decodeRefusesAnythingButItsOwnLayout() {
        byte[] good = GunMemory.encode(Collections.singletonList(new double[] {0.5, 0.5, 0}),
                Collections.<double[]>emptyList(), 2);
        // Each decoded entry holds dims + 1 values.
        assertEquals(2, GunMemory.decode(good, 2)[0].get(0).length - 1);
        // The same bytes read with a different dimension are refused.
        assertNull(GunMemory.decode(good, 3));
        assertNull(GunMemory.decode(null, 2));
        // Shorter than the 16-byte header.
        assertNull(GunMemory.decode(Arrays.copyOf(good, 15), 2));
        // The length must equal header plus body exactly, neither one byte short nor one over.
        assertNull(GunMemory.decode(Arrays.copyOf(good, good.length - 1), 2));
        assertNull(GunMemory.decode(Arrays.copyOf(good, good.length + 1), 2));
        assertNull(GunMemory.decode(header(0x52444D30, 2, 1, 0, 3), 2));
        assertNull(GunMemory.decode(header(GunMemory.MAGIC, 2, -1, 2, 3), 2));
        // The body length matches 5000 + 1 entries of 3 bytes, yet decode still refuses it, so the
        // counts themselves are capped.
        assertNull(GunMemory.decode(header(GunMemory.MAGIC, 2, 5000, 1, 3 * 5001), 2));
    }

    static byte[] header(int magic, int dims, int na, int nb, int body) {
        // ByteBuffer writes big-endian ints; the body is left as zeros.
        return ByteBuffer.allocate(16 + body).putInt(magic).putInt(dims).putInt(na).putInt(nb).array();
    }

    @Test
    void fileNameKeepsOnlySafeCharacters() {
        assertEquals("mem_sample.Fire.bin", GunMemory.fileName("sample.Fire"));
        // Characters outside the kept set, here the space and '*', become '_'.
        assertEquals("mem_cyvotia.Grande_1.0_.bin", GunMemory.fileName("cyvotia.Grande 1.0*"));
    }
}
