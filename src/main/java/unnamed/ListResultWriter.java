/*
 * writeTo and readFrom mirror each other over DataOutputStream and DataInputStream. They recurse
 * depth-first, so each child's whole subtree follows its parent's count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entry tree of a LIST job in the job's result file. Each entry: name, optional modified time,
 * optional size, then -1 for a file or the number of children followed by the children.
 */
public final class ListResultWriter {
    private ListResultWriter() {
    }

    public static void writeTo(FileRecord record, DataOutputStream out) throws IOException {
        // writeUTF uses modified UTF-8 with a two-byte length, so a name longer than 65535 encoded
        // bytes throws.
        out.writeUTF(record.name);
        writeLong(record.modified, out);
        writeLong(record.size, out);
        // A null children map marks a file, while an empty map writes count 0, so an empty
        // directory stays a directory.
        if (record.children == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(record.children.size());
        for (FileRecord child : record.children.values()) {
            writeTo(child, out);
        }
    }

    public static FileRecord readFrom(DataInputStream in) throws IOException {
        String name = in.readUTF();
        Long modified = readLong(in);
        Long size = readLong(in);
        int count = in.readInt();
        Map<String, FileRecord> children = null;
        if (count >= 0) {
            // Children are rebuilt in a TreeMap keyed by name, so they come back sorted, and a
            // duplicate name keeps the later child.
            children = new TreeMap<String, FileRecord>();
            for (int i = 0; i < count; i++) {
                FileRecord child = readFrom(in);
                children.put(child.name, child);
            }
        }
        return new FileRecord(name, modified, size, children);
    }

    private static void writeLong(Long value, DataOutputStream out) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeLong(value);
        }
    }

    private static Long readLong(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readLong() : null;
    }
}
