/*
 * Holds one block in final fields; the constructor stores the data array as given, without copying
 * it.
 */
package model;

/** One received file block: its byte offset in the file, the file name and the data. */
public final class FileChunk {
    public final int offset;
    public final String name;
    public final byte[] data;

    public FileChunk(int offset, String name, byte[] data) {
        this.offset = offset;
        this.name = name;
        this.data = data;
    }
}
