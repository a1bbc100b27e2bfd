/*
 * Converts two lists of numeric entries to a compact byte array and back. The array holds a
 * 16-byte header (magic, dims and the two list sizes), then every entry of the first list, then
 * every entry of the second, at dims+1 bytes per entry. Each value is quantised to one byte, so
 * decoding returns close approximations of the encoded values. Decoding returns null unless the
 * magic and dims match the ones used for encoding.
 */
package cyvotia.gun;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GunMemory
{
	private GunMemory()
	{
	}

	static final int MAGIC = 0x52444D31;

	/** Cap on the combined entry count of both lists. */
	static final int MAX_ENTRIES = 5000;

	static byte[] encode(List<double[]> a, List<double[]> b, int dims)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(MAGIC);
			out.writeInt(dims);
			out.writeInt(a.size());
			out.writeInt(b.size());
			for (double[] e : a)
			{
				writeEntry(out, e, dims);
			}
			for (double[] e : b)
			{
				writeEntry(out, e, dims);
			}
			out.flush();
			return bos.toByteArray();
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	static List<double[]>[] decode(byte[] data, int dims)
	{
		if (data == null || data.length < 16)
		{
			return null;
		}
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			if (in.readInt() != MAGIC || in.readInt() != dims)
			{
				return null;
			}
			int na = in.readInt();
			int nb = in.readInt();
			if (na < 0 || nb < 0 || na + nb > MAX_ENTRIES)
			{
				return null;
			}
			// The byte count must match exactly, so truncated or padded data is rejected before
			// any entry is read; e.g. dims=4, na=2, nb=1 needs 16 + 3*5 = 31 bytes.
			if (data.length != 16L + (long) (na + nb) * (dims + 1))
			{
				return null;
			}
			List<double[]> a = new ArrayList<>(na);
			List<double[]> b = new ArrayList<>(nb);
			for (int i = 0; i < na; i++)
			{
				a.add(readEntry(in, dims));
			}
			for (int i = 0; i < nb; i++)
			{
				b.add(readEntry(in, dims));
			}
			return new List[] { a, b };
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	static String fileName(String bot)
	{
		return "mem_" + bot.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin";
	}

	private static void writeEntry(DataOutputStream out, double[] entry, int dims) throws IOException
	{
		for (int i = 0; i < dims; i++)
		{
			out.writeByte(quantise(entry[i]));
		}
		// The last value is mapped from [-1, 1] onto [0, 1] before quantising; e.g. 0.5 becomes
		// 0.75, then byte 191, and reads back as about 0.498.
		out.writeByte(quantise((entry[dims] + 1.0) / 2.0));
	}

	private static double[] readEntry(DataInputStream in, int dims) throws IOException
	{
		double[] e = new double[dims + 1];
		for (int i = 0; i < dims; i++)
		{
			e[i] = in.readUnsignedByte() / 255.0;
		}
		e[dims] = in.readUnsignedByte() / 255.0 * 2.0 - 1.0;
		return e;
	}

	private static int quantise(double v)
	{
		return (int) Math.round(Math.max(0.0, Math.min(1.0, v)) * 255.0);
	}
}
