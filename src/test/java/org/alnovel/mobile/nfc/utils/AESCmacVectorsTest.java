/*
 * Runs AESCmacTest.main with System.out captured and expects exactly five " OK!" marks in its
 * output.
 */
package org.alnovel.mobile.nfc.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The AESCmacTest program, run as the README runs it
 */
public class AESCmacVectorsTest {

    @Test
    public void printsFiveVectorsOk() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            AESCmacTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Limit -1 keeps trailing empty parts, so parts minus one always equals the number of
        // marks.
        assertEquals(5, printed.toString("UTF-8").split(" OK!", -1).length - 1);
    }
}
