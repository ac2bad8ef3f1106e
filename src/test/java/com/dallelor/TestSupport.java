package com.dallelor;

import com.dallelor.system.JANOS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files in the test's working folder, and waiting for threads that poll them.
 */
public class TestSupport
{
    public static void write(String fileName, String text)
    {
        try {
            // whole or not at all, for the threads that poll the file
            Path part = Files.write(Paths.get(fileName + ".part"), text.getBytes());
            Files.move(part, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String read(String fileName)
    {
        try {
            Path path = Paths.get(fileName);
            return Files.exists(path) ? new String(Files.readAllBytes(path)) : "";
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int count(String fileName, String text)
    {
        return read(fileName).split(text, -1).length - 1;
    }

    public static void await(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Waits for the stand-in OS's output channel to be on or off.
     */
    public static void awaitOutput(int channel, boolean on)
    {
        await("output " + channel + (on ? " on" : " off"), () -> (((JANOS.getOutputStates() >> (channel - 1)) & 1) == 1) == on);
    }
}
