package com.dallelor.janoslib.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
    /**
     * Copies srcFile from srcPos to its end into dstFile from dstPos, without truncating dstFile.
     */
    public static void copyfile(File srcFile, int srcPos, File dstFile, int dstPos) throws IOException
    {
        try (RandomAccessFile in = new RandomAccessFile(srcFile, "r");
             RandomAccessFile out = new RandomAccessFile(dstFile, "rw")) {
            out.getChannel().transferFrom(in.getChannel().position(srcPos), dstPos, in.length() - srcPos);
        }
    }

    public static byte[] readAllBytes(String filename) throws IOException
    {
        return Files.readAllBytes(Paths.get(filename));
    }

    /**
     * Replaces the file's contents with bytes.
     */
    public static void writeAllBytes(String filename, byte[] bytes) throws IOException
    {
        Files.write(Paths.get(filename), bytes);
    }
}
