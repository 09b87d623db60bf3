/*
 * Wraps either a byte-array window for reading or a growing buffer for writing, chosen by the
 * factory that made it. Each read method returns the next value from the DataInputStream; reaching
 * the end surfaces as an EOFException thrown without being declared, while any other IOException
 * gives false or 0. Write methods do nothing on a reading stream and ignore errors. toByteArray
 * returns the window being read or the bytes written so far.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class StateStream {
    /**
     * Fixed by the factory; decides which of the buffers below are set.
     */
    private boolean reading;
    private int length;
    private int offset;
    DataInputStream input;
    private DataOutputStream output;
    private byte[] buffer;
    private ByteArrayOutputStream outBuffer;

    /**
     * Only the two factories create streams, so exactly one of input and output is set.
     */
    private StateStream() {
    }

    public static StateStream forReading(byte[] buffer, int offset, int length) {
        StateStream stream = new StateStream();
        // Reads stop at offset + length, after which the next read throws EOFException.
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset, length);
        stream.input = new DataInputStream(bais);
        stream.buffer = buffer;
        stream.length = length;
        stream.offset = offset;
        stream.reading = true;
        return stream;
    }

    public static StateStream forWriting() {
        StateStream stream = new StateStream();
        stream.outBuffer = new ByteArrayOutputStream();
        stream.output = new DataOutputStream(stream.outBuffer);
        stream.reading = false;
        return stream;
    }

    /**
     * For a reading stream this is the whole window length, not what is left to read.
     */
    public final int size() {
        return this.reading ? this.length : this.outBuffer.size();
    }

    // --- Read methods ---

    public final boolean readBoolean() {
        try {
            try {
                // The EOFException is rethrown into the outer catch, which hands it to sneakyThrow
                // so it leaves unchecked and unwrapped; the throw there only satisfies the
                // compiler, since sneakyThrow never returns.
                return this.input.readBoolean();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return false;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final byte readByte() {
        try {
            try {
                return this.input.readByte();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int readUnsignedByte() {
        try {
            try {
                // Gives 0 to 255, where readByte gives -128 to 127.
                return this.input.readUnsignedByte();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final short readShort() {
        try {
            try {
                return this.input.readShort();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int readUnsignedShort() {
        try {
            try {
                // Gives 0 to 65535; readShort gives the signed value.
                return this.input.readUnsignedShort();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final int readInt() {
        try {
            try {
                return this.input.readInt();
            } catch (EOFException e) {
                throw e;
            } catch (IOException e) {
                return 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // --- Write methods ---

    public final void writeBoolean(boolean value) {
        // On a reading stream the value is dropped silently.
        if (!this.reading) {
            try {
                this.output.writeBoolean(value);
            } catch (IOException e) {
            }
        }
    }

    public final void writeByte(int value) {
        if (!this.reading) {
            try {
                this.output.writeByte(value);
            } catch (IOException e) {
            }
        }
    }

    public final void writeInt(int value) {
        if (!this.reading) {
            try {
                this.output.writeInt(value);
            } catch (IOException e) {
            }
        }
    }

    // --- Utility ---

    public final byte[] toByteArray() {
        byte[] result;
        if (this.reading) {
            // A window covering the whole array returns that same array, so changes to one show in
            // the other; offset 4 with length 10 gives a fresh 10-byte copy.
            if (this.offset == 0 && this.length == this.buffer.length) {
                result = this.buffer;
            } else {
                result = new byte[this.length];
                System.arraycopy(this.buffer, this.offset, result, 0, this.length);
            }
        } else {
            // A copy of every byte written so far.
            result = this.outBuffer.toByteArray();
        }
        return result;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
