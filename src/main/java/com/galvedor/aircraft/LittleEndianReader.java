/*
 * Reads little-endian binary data by reading through DataInputStream, which is big-endian, and
 * reversing the bytes of each int, short and float. Every read method adds the bytes it consumes
 * to the public bytesRead counter, so callers can track their offset into the file. readVector,
 * readHeader and readBoolean build on the float, string and byte readers.
 */
package com.galvedor.aircraft;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public final class LittleEndianReader
{
    private InputStream input;
    private DataInputStream data;

    public long bytesRead;

    public LittleEndianReader(InputStream stream)
    {
        this.input = stream;
        this.bytesRead = 0;

        this.data = new DataInputStream(stream);
    }

    public final boolean readBoolean() throws IOException
    {
        return (readByte() != 0);
    }

    public final byte readByte() throws IOException
    {
        bytesRead++;
        return data.readByte();
    }

    public final void readBytes(byte[] buffer) throws IOException
    {
        data.readFully(buffer);

        bytesRead += buffer.length;
    }

    /**
     * No IOException is declared; SneakyThrows rethrows the original exception, so callers still
     * receive EOFException and the like.
     */
    @SneakyThrows
    public final int readInt()
    {
        // DataInputStream assembles the four bytes big-endian, so reversing them restores the
        // little-endian value; e.g. stream bytes 01 00 00 00 give 1.
        bytesRead += 4;
        return Integer.reverseBytes(data.readInt());
    }

    public final String readLengthPrefixedString() throws IOException
    {
        // The length is a two-byte little-endian count, and the bytes are decoded with the
        // platform default charset.
        short count = readShort();

        byte[] buffer = new byte[count];
        readBytes(buffer);

        return new String(buffer);
    }

    /**
     * Reads the file's signature, a length-prefixed string such as "AIR", and returns it.
     */
    public final String readHeader() throws IOException
    {
        return readLengthPrefixedString();
    }

    public final short readShort() throws IOException
    {
        bytesRead += 2;
        return Short.reverseBytes(data.readShort());
    }

    @SneakyThrows
    public final float readFloat()
    {
        bytesRead += 4;
        return Float.intBitsToFloat(Integer.reverseBytes(data.readInt()));
    }

    public final Vector3 readVector()
    {
        // Java evaluates arguments left to right, so the stream holds x, then y, then z.
        return new Vector3(readFloat(), readFloat(), readFloat());
    }

    public final String readString(final int count) throws IOException
    {
        byte[] buffer = new byte[count];
        data.readFully(buffer);

        String result = new String(buffer);

        bytesRead += count;

        // trim drops leading and trailing characters at or below a space, which includes NUL
        // padding in a fixed-width field.
        return result.trim();
    }

    public final void skip(final int amount) throws IOException
    {
        // Reads and discards one byte at a time; the counter then advances by the full amount
        // requested.
        for (int i = 0; i < amount; i++)
        {
            data.read();
        }
        bytesRead += amount;
    }
}
