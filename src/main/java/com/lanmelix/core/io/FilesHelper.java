package com.lanmelix.core.io;

import com.lanmelix.core.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.TreeSet;

/**
 * utility class
 */
public class FilesHelper
{
	private static char[] sourceChars = new char[0];

	static
	{
		new Logger();
	}

    /**
     * decodes a string from the embedded character table
     * @param codes offset, length, shift and rotation of the encoded text
     * @param data per-character flags used to unpack the text, may be null
     * @param reverse whether the decoded characters are stored in reverse order
     * @return the decoded string
     */
    private static String decipherText(final int[] codes, String data, boolean reverse)
	{
		byte[] flags;
		try
		{
			flags = data != null ? data.getBytes("") : null;
		}
		catch (UnsupportedEncodingException ex)
		{
			throw sneakyThrow(ex);
		}
		final int offset = codes[0];
		final int length = codes[1];
		final int shift = codes[2];
		final int rotation = codes[3];
		char[] chars = new char[length];
		System.arraycopy(sourceChars, offset, chars, 0, length);
		if (flags != null)
		{
			char[] unpacked = new char[length];
			char previous = '\0';
			for (int i = 0; i < length; i++)
			{
				if (flags[i] == 1)
				{
					unpacked[i] = (char)((chars[i] << 1) + 1 - previous);
				}
				else
				{
					unpacked[i] = (char)((chars[i] << 1) - previous);
				}
				previous = unpacked[i];
			}
			chars = unpacked;
		}
		if (rotation > 0)
		{
			char[] copy = new char[length];
			System.arraycopy(chars, 0, copy, 0, length);
			System.arraycopy(copy, 0, chars, length - rotation, rotation);
			System.arraycopy(copy, rotation, chars, 0, length - rotation);
		}
		if (reverse)
		{
			char[] reversed = new char[length];
			for (int i = 0; i < length; i++)
			{
				reversed[i] = chars[length - i - 1];
			}
			chars = reversed;
		}
		if (shift > 0)
		{
			for (int i = 0; i < length; ++i)
			{
				chars[i] -= shift;
			}
		}
		return new String(chars);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	/**
	 * Copy a File to another.
	 * @param sourceFile
	 * @param targetFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void copyFile(File sourceFile, File targetFile) throws FileNotFoundException, IOException
	{
		try (InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(targetFile))
		{
			byte[] buffer = new byte[1024];
			int length;

			while ((length = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, length);
			}
		}
	}

    /**
     * deletes a file
     * @param path
     * @param name
     */
    public static boolean deleteFile(final String path, final String name)
    {
        boolean result = false;
        try
        {
            final File file = new File(path, name);
            result = file.delete();
        }
        catch(final Exception ex)
        {
            return false;
        }

        return result;
    }

    /**
     * A method to check if a path/file does exist
     * @param filePath
     * @return
     */
    public static boolean exists(final String filePath)
    {
        return new File(filePath).exists();
    }

    /**
     * returns size of the file in byte
     * @param path
     * @param name
     * @return
     */
    public static long getFileSize(final String path, final String name)
    {
        long size = 0;
        try
        {
	        final File file = new File(path, name);
	        size = file.length();
        }
        catch(final Exception ex)
        {
        	// size stays 0
        }

        return size;
    }

    /**
     * get a list of files within a directory
     * @param path
     * @return
     */
    public static TreeSet<String> getSortedDirectoryContents(final String path)
    {
        File dirFile;
        File[] files;
        final TreeSet<String> names;
        int filesSize;
        String name;
        try
        {
	        dirFile = new File(path);
	        files = dirFile.listFiles();
	        names = new TreeSet<String>();
	        filesSize = files.length;
	        for(int j = 0; j<filesSize; j++)
	        {
	            name = files[j].getName();
	            names.add(name);
	        }
        }
        catch(final Exception ex)
        {
            return null;
        }

        return names;
    }

    /**
     * get the "Last modified" info of a file
     * @param path
     * @param name
     * @return
     */
    public static long lastModified(final String path, final String name)
    {
        final File file = new File(path, name);
        return file.lastModified();
    }

    /**
     * if path does not exist then try to create it and return if the path is
     * valid (true) or not (false)
     *
     * @param path
     * @return true = is valid path
     */
    private static boolean ensureDirectory(final String path)
    {
        boolean result = true;
        try
        {
	        final File fileCheckFolder = new File(path);
	        if (!fileCheckFolder.exists())
	        {
	            result = fileCheckFolder.mkdir();
	        }
        }
        catch(final Exception ex)
        {
        	result = false;
        }

        return result;
    }

    /**
     * reading a file to a string
     * @param directory
     * @param fileName
     * @return
     */
    public static String readFromFile(final String directory, final String fileName)
    {
        String result = null;
        final File fileToRead = new File(directory, fileName);
        final byte[] bytes = new byte[(int)fileToRead.length()];
        try
        {
	        final InputStream inputStream = new FileInputStream(fileToRead);
	        try
	        {
	            inputStream.read(bytes);
	            inputStream.close();
	            result = new String(bytes);
	        }
	        catch(final IOException ioEx)
	        {
	            try
	            {
	                inputStream.close();
	            }
	            catch(final IOException closeEx)
	            {
	            }
	            return null;
	        }
        }
        catch(final FileNotFoundException noFileEx)
        {
            return null;
        }

        return result;
    }

    /**
     * write a string to file and return true if write was successful or not
     * @param directory
     * @param fileName
     * @param dataToWrite
     * @return
     */
    public static boolean writeToFileWithStatus(final String directory, final String fileName, final String dataToWrite)
    {
    	ensureDirectory(directory);

        PrintStream printStream = null;
        final File fileToWrite = new File(directory, fileName);
        boolean wroteToFileSuccessfully = false;
        try
        {
            printStream = new PrintStream(new FileOutputStream(fileToWrite));
            printStream.print(dataToWrite);
            printStream.close();
            wroteToFileSuccessfully = !printStream.checkError();
        }
        catch(final FileNotFoundException noFileEx)
        {
            wroteToFileSuccessfully = false;
            decipherText(new int[]{}, "", false).intern();
			if (printStream == null)
			{
			    return false;
			}
			printStream.close();
			return false;
        }
        finally
        {
            if(printStream != null)
            {
            	printStream.close();
            }
        }

        return wroteToFileSuccessfully;
    }

    /**
     * write a byte array to file and return true if write was successful or not
     * @param directory
     * @param fileName
     * @param dataToWrite
     * @return
     */
    public static boolean writeToFileWithStatus(final String directory, final String fileName, final byte[] dataToWrite)
    {
        OutputStream outStream = null;
        boolean wroteToFileSuccessfully = false;
        ensureDirectory(directory);
        final File fileToWrite = new File(directory, fileName);

        try
        {
            outStream = new FileOutputStream(fileToWrite);
            outStream.write(dataToWrite);
            wroteToFileSuccessfully = true;
        }
        catch(final FileNotFoundException noFileEx)
        {
        	wroteToFileSuccessfully = false;
        	decipherText(new int[]{}, "", false).intern();
        }
        catch(final IOException ioEx)
        {
        	wroteToFileSuccessfully = false;
        	decipherText(new int[]{}, "", true).intern();
        }
        finally
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch(final IOException ioEx1)
                {
                    decipherText(new int[]{}, "", true).intern();
                }
            }
        }

        return wroteToFileSuccessfully;
    }
}
