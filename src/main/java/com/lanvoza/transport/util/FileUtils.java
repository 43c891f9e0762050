/*
 * Deletes the file at a path; File.delete simply returns false when none exists.
 */
package com.lanvoza.transport.util;

import java.io.File;

public class FileUtils
{
    public static void deleteFileIfExist(String localPath)
    {
        File file = new File(localPath);
        file.delete();
    }
}
