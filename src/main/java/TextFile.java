/*
 * Reads a bundled resource fully into memory, then serves it line by line. Each character is
 * decoded from UTF-8 after its bytes are XORed with a fixed key. The constructor fills data and
 * wraps it in a ByteArrayInputStream; readLine pulls characters through decodeChar until a line
 * feed, and close drops both. A missing resource leaves data null, so readLine returns null at
 * once.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextFile {
    public InputStream stream;
    public byte[] data;

    public TextFile(String filename) {
        this.data = this.readBytes(filename);
        if (this.data != null) {
            this.createStream();
        }

    }

    /**
     * Returns null when the resource cannot be opened. Otherwise it collects 1024-byte blocks in
     * an array of block slots and doubles that array when it fills; e.g. a 2500-byte resource
     * fills blocks of 1024, 1024 and 452 and returns 2500 bytes.
     */
    private byte[] readBytes(String filename) {
        InputStream is = this.openResource(filename);
        if (is == null) {
            return null;
        } else {
            int totalSize = 0;
            // The initial one-byte arrays are placeholders; each slot gets a fresh 1024-byte array
            // before use.
            byte[][] blocks = new byte[32][1];
            int blockIdx = 0;

            // Reads the resource in 1024-byte blocks, each filled until the stream ends, so a
            // short block ends it
            while (true) {
                if (blockIdx == blocks.length) {
                    byte[][] grown = new byte[blockIdx * 2][];
                    System.arraycopy(blocks, 0, grown, 0, blockIdx);
                    blocks = grown;
                }
                blocks[blockIdx] = new byte[1024];
                int readSize = 0;
                try {
                    int n;
                    // A read returning 0 or -1 ends the fill, so a block shorter than 1024 marks
                    // the end of the stream; a resource of exactly 2048 bytes ends with an empty
                    // third block.
                    while (readSize < 1024 && (n = is.read(blocks[blockIdx], readSize, 1024 - readSize)) > 0) {
                        readSize += n;
                    }
                } catch (Exception e) {
                    // On a read error the current block counts as empty, and the bytes already
                    // stored in earlier blocks are still returned.
                    readSize = 0;
                }
                if (readSize < 0) {
                    readSize = 0;
                }
                totalSize += readSize;

                if (readSize != 1024) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        ;
                    }

                    byte[] data = new byte[totalSize];
                    int offset = 0;

                    try {
                        for (int i = 0; i <= blockIdx; ++i) {
                            // Only the last block is partial; every earlier one holds 1024 bytes.
                            int size = i == blockIdx ? readSize : 1024;
                            System.arraycopy(blocks[i], 0, data, offset, size);
                            offset += size;
                        }
                    } catch (Exception e) {
                        System.out.println("TextFile read file error");
                        e.printStackTrace();
                    }

                    return data;
                }
                ++blockIdx;
            }
        }
    }

    private InputStream openResource(String filename) {
        try {
            return this.getClass().getResourceAsStream(filename);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only call this after a successful load, since stream stays null when data was null.
     */
    public final void close() {
        this.data = null;

        try {
            this.stream.close();
            this.stream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void createStream() {
        this.stream = new ByteArrayInputStream(this.data);
    }

    /**
     * Returns the next line without its line feed, dropping carriage returns. A blank line gives
     * "", and reaching the end of data with nothing read gives null, so a final line without a
     * line feed is still returned once.
     */
    public final String readLine() {
        if (this.data == null) {
            return null;
        } else {
            StringBuffer buffer = new StringBuffer();
            int read = 10;

            try {
                for(read = this.readChar(); read != -1 && read != 10; read = this.readChar()) {
                    if (read != 13) {
                        buffer.append((char)read);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (buffer.length() == 0) {
                // read is -1 only when the data ran out, which tells an empty line apart from the
                // end.
                return read == -1 ? null : "";
            } else {
                return buffer.toString();
            }
        }
    }

    private int readChar() throws IOException {
        return this.decodeChar();
    }

    // Decodes one UTF-8 character whose bytes are XORed with 0x3E
    private int decodeChar() throws IOException {
        int c = 0;
        int shift = 62;
        int byte_a = this.stream.read();
        if (byte_a == -1) {
            return -1;
        } else {
            byte_a ^= shift;
            // After the XOR, a value below 128 is a one-byte character, e.g. a stored 0x5F gives
            // 0x61.
            if ((byte_a & 128) == 0) {
                return byte_a;
            } else {
                if ((byte_a & 224) == 192) {
                    int byte_b = this.stream.read();
                    byte_b ^= shift;
                    // Two-byte form: five bits from the lead byte and six from the next, e.g.
                    // decoded bytes 0xC3 0xA9 give 0xE9.
                    c = (byte_a & 31) << 6 | byte_b & 63;
                } else if ((byte_a & 240) == 224) {
                    int byte_b = this.stream.read();
                    byte_b ^= shift;
                    int byte_c = this.stream.read();
                    byte_c ^= shift;
                    // Three-byte form: four, six and six bits, giving values up to 0xFFFF.
                    c = (byte_a & 15) << 12 | (byte_b & 63) << 6 | byte_c & 63;
                }

                return c;
            }
        }
    }


}
