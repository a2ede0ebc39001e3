/*
 * Runs the README example's main and checks the line it prints.
 */
package com.af.example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

    @Test
    public void printsTheProgramsResult() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the output and restored in finally, so later tests
        // print normally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("twelve squared is 144", printed.toString().trim());
    }
}
