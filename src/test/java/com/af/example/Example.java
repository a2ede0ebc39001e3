package com.af.example;

import com.af.func.Runner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;

// The README's example: writes a program's syntax tree and runs it with a plugin.
public class Example {
    public static void main(String[] args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Nodes are written in prefix order: each code comes first, then its children in the order
        // Runner reads them.
        out.writeByte(1);                      // statement block
        out.writeInt(2);                       // of 2 statements
        out.writeByte(11);                     // function definition
        str(out, "square");
        out.writeInt(1);                       // 1 parameter
        str(out, "x");
        out.writeByte(7);                      // x * x
        str(out, "*");
        variable(out, "x");
        variable(out, "x");
        out.writeByte(2);                      // call of
        out.writeByte(10);                     // the property concat
        out.writeByte(12);                     // of the plugin name
        str(out, "name");
        str(out, "concat");
        out.writeInt(1);                       // with 1 argument:
        out.writeByte(5);                      // " squared is " joined with
        out.writeByte(6);
        str(out, " squared is ");
        out.writeByte(2);                      // square(12)
        out.writeByte(12);
        str(out, "square");
        out.writeInt(1);
        out.writeByte(3);
        out.writeLong(12);

        // The plugin map binds "name" to "twelve", so concat yields "twelve squared is 144".
        Object result = Runner.run(new ByteArrayInputStream(bytes.toByteArray()),
                Collections.singletonMap("name", "twelve"));
        System.out.println(result);
    }

    /**
     * Strings go out as a 4-byte byte count, then the UTF-8 bytes, e.g. "square" takes 4 + 6
     * bytes.
     */
    private static void str(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    // A variable is read by calling it with no arguments
    private static void variable(DataOutputStream out, String name) throws IOException {
        out.writeByte(2);
        out.writeByte(12);
        str(out, name);
        // Zero arguments make the call a read of the variable.
        out.writeInt(0);
    }
}
