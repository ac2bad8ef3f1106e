/*
 * Stand-in for the unit's operating system, so that the service runs on a plain JVM.
 * The registry is a "key = value" file named by the system property janos.registry (default
 * registry.properties). The I/O file named by janos.io (default io.properties) holds
 * "inputs = <mask>" and "outputs = <mask>", bit 0 being channel 1. Both are re-read about once
 * a second: each registry key that appeared, changed or went away is posted as a registry-update
 * message to every open MessagePump, and a changed I/O file sets the inputs and outputs.
 */
package com.dallelor.system;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class JANOS
{
    private static final int SM_REGUPDATE = 0x40;
    private static final String REGISTRY_FILE = System.getProperty("janos.registry", "registry.properties");
    private static final String IO_FILE = System.getProperty("janos.io", "io.properties");
    private static final long START = System.nanoTime();

    private static volatile Properties _registry = readProperties(REGISTRY_FILE);
    private static Properties _io = new Properties();
    private static int _inputs;
    private static int _outputs;

    static {
        readIo();
        Thread watcher = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return;
                }
                try {
                    readIo();
                    readRegistry();
                } catch (RuntimeException ex) {
                    System.err.println("JANOS stand-in: " + ex);
                }
            }
        });
        watcher.setDaemon(true);
        watcher.setName("JANOS stand-in");
        watcher.start();
    }

    private static Properties readProperties(String fileName)
    {
        Properties properties = new Properties();
        try {
            String text = new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
            properties.load(new StringReader(text));
        } catch (IOException ex) {
            // a missing file is an empty registry
        }
        return properties;
    }

    private static void readRegistry()
    {
        Properties registry = readProperties(REGISTRY_FILE);
        Properties previous = _registry;
        _registry = registry;

        Set<String> keys = new HashSet<>(registry.stringPropertyNames());
        keys.addAll(previous.stringPropertyNames());
        for (String key : keys) {
            if (!String.valueOf(registry.getProperty(key)).equals(String.valueOf(previous.getProperty(key)))) {
                MessagePump.systemMessage(new SystemMsg(SM_REGUPDATE, key.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private static synchronized void readIo()
    {
        Properties io = readProperties(IO_FILE);
        if (io.equals(_io)) {
            return;
        }
        // Outputs set by hand: only the bits that changed in the file move.
        int handOutputs = mask(io, "outputs");
        int changed = handOutputs ^ mask(_io, "outputs");
        _io = io;
        _inputs = mask(io, "inputs");
        setOutputs((_outputs & ~changed) | (handOutputs & changed));
    }

    private static int mask(Properties io, String name)
    {
        return Integer.decode(io.getProperty(name, "0").trim());
    }

    private static void setOutputs(int states)
    {
        if (states != _outputs) {
            _outputs = states;
            StringBuilder on = new StringBuilder();
            for (int channel = 1; channel <= 32; channel++) {
                if (((states >> (channel - 1)) & 1) != 0) {
                    on.append(' ').append(channel);
                }
            }
            System.out.println("JANOS outputs on:" + ((on.length() > 0) ? on : " none"));
        }
    }

    public static String getRegistryString(String key, String defaultValue)
    {
        String value = _registry.getProperty(key);
        return (value != null) ? value.trim() : defaultValue;
    }

    public static int getRegistryInt(String key, int defaultValue)
    {
        try {
            return Integer.parseInt(getRegistryString(key, ""));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public static synchronized int getInputStates()
    {
        return _inputs;
    }

    public static synchronized int getOutputStates()
    {
        return _outputs;
    }

    /**
     * Only the bits in mask change.
     */
    public static synchronized void setOutputStates(int states, int mask) throws IOException
    {
        setOutputs((_outputs & ~mask) | (states & mask));
    }

    /**
     * CRC-16 (polynomial 0x8005, bit-reflected) of the bytes, starting from seed.
     */
    public static int CRC16(byte[] data, int offset, int length, int seed)
    {
        int crc = seed & 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    public static long uptimeMillis()
    {
        return (System.nanoTime() - START) / 1000000;
    }

    public static void syslog(String text)
    {
        syslog(text, 6);
    }

    public static void syslog(String text, int level)
    {
        System.err.println("syslog <" + level + "> " + text);
    }

    public static void syslog(String text, int level, int destination)
    {
        syslog(text, level);
    }
}
