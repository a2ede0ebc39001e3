package com.af.func;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

// Writes a syntax tree in the format Expression.from reads, for the tests.
class Ast {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    // A node's code, then what follows it is written by the next calls
    Ast node(int type) throws IOException {
        out.writeByte(type);
        return this;
    }

    Ast count(int n) throws IOException {
        out.writeInt(n);
        return this;
    }

    Ast str(String s) throws IOException {
        // The length prefix counts UTF-8 bytes, not characters, so non-ASCII names still read back
        // whole.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        return this;
    }

    Ast integer(long v) throws IOException {
        // Code 3 is followed by an 8-byte long; code 4 below is followed by an 8-byte double.
        out.writeByte(3);
        out.writeLong(v);
        return this;
    }

    Ast decimal(double v) throws IOException {
        out.writeByte(4);
        out.writeDouble(v);
        return this;
    }

    // Function definition: name, parameters, then the body
    Ast def(String name, String... params) throws IOException {
        node(11).str(name).count(params.length);
        for (String p : params) {
            str(p);
        }
        return this;
    }

    // Call of a named function with n arguments, which follow
    Ast call(String name, int n) throws IOException {
        // The callee is itself a name node (12), so a call is codes 2 and 12, the name, then the
        // argument count.
        return node(2).node(12).str(name).count(n);
    }

    Object run() throws Exception {
        return Runner.run(new ByteArrayInputStream(bytes.toByteArray()));
    }

    // Runs the tree from a stream whose reads give at most one byte
    Object runOneByteAtATime() throws Exception {
        // Each run gets a new stream over a copy of the bytes, so one tree can be run more than
        // once.
        return Runner.run(new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping each bulk read at one byte makes the reader loop until a long, double or
                // string is complete; one read per value would fail here.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    Object run(Map<String, Object> plugins) throws Exception {
        return Runner.run(new ByteArrayInputStream(bytes.toByteArray()), plugins);
    }
}
