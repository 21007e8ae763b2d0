/*
 * Saves data to a fixed file path after encrypting it and loads it back by reading the whole file
 * and decrypting it. Both save overloads and both read methods use the ISecureUtility built from
 * the constructor's key. Text goes through a default-charset reader and byte data through a buffer
 * sized from the file length. Read failures are passed to CaughtExceptionManager and the read
 * returns null. A save rethrows a file-not-found error, and deleteFile throws IOException when the
 * file is absent or cannot be removed.
 */
package com.lanmelix.core.io;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.Exceptions.SecureUtilityException;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.security.ISecureUtility;
import com.lanmelix.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;

public class SecuredFile implements IFile {
	private static long decodeKey = 2487865945273071936L;
	private static char[] encodedChars = new char[462];
	private final String path;
	/**
	 * Shared by the text and byte overloads of save and read, so text and byte data at one path go
	 * through the same cipher instance.
	 */
	private ISecureUtility cipher;
	
	static {
		new Logger();
	}
	
	/**
	 * Construct a new {@link SecuredFile}.
	 * @param path the {@link File} path.
	 * @param key the security Key.
	 * @throws NullPointerException if the path is null.
	 */
	public SecuredFile(String path, String key) throws NullPointerException {
		if (path == null)
			throw new NullPointerException(decode(0, 43, '\uc7e8').intern());
		
		this.path = path;
		// Only the path is checked for null here; the key is handed to SecureUtility as given.
		this.cipher = new SecureUtility(key);
	}
	
	// Rebuilds a text stored in the encoded character table.
	private static String decode(int offset, int length, char key) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			// The long product is XORed with the widened char key, then narrowed to its low 16
			// bits; at index 0 the product is 0, so the first char is the table char XORed with
			// key alone.
			chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
		}
		return new String(chars);
	}
	
	@Override
	public void deleteFile() throws IOException {
		decode(319, 23, '\u00e9').intern();
		File file = new File(path);

		// Checking existence first means a missing file and a failed delete raise separate
		// IOExceptions, the latter carrying the path as its message.
		if (! file.exists()) {
			decode(377, 52, '\0').intern();
			throw new IOException(decode(429, 14, '\0').intern());
		}
		
		decode(342, 35, '\uc920').intern();
		if (! file.delete())
			throw new IOException(path);
	}

	@Override
	public String filePath() {
		return path;
	}

	@Override
	public boolean exists() {
		decode(443, 19, '\0').intern();
		return new File(path).exists();
	}

	@Override
	public long lastModified() {
		// The catch reports any exception and falls through to 0, so callers see 0 both for a
		// missing file and for a failure.
		try {
			return new File(path).lastModified();
		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
		}
		return 0L;
	}

	@Override
	public String read() throws SecureUtilityException {

		decode(43, 17, '\0').intern();
		File file = new File(path);
		// At least one slot, so that reading an empty file reaches the end of the stream
		char[] buf = new char[Math.max((int)file.length(), 1)];
		
		InputStream input = null;
		Reader reader = null;
		try {
			input = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(input));
			Writer writer = new StringWriter();
			
			int n;
			// file.length() counts bytes, and multibyte text decodes to fewer chars, so the loop
			// simply appends whatever each read returns until -1.
			while( (n = reader.read(buf)) != -1) {
				writer.write(buf, 0, n);
			}
			
			reader.close();
			input.close();
			
			// A SecureUtilityException from decrypt leaves the method, but the finally block still
			// closes both streams.
			String output = this.cipher.decrypt(writer.toString());
			decode(60, 29, '\0').intern();
			return output;
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decode(89, 37, '\0').intern();
		} finally {
			if(reader != null ) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
			if(input != null ) {
				try {
					input.close();
				} catch (IOException e) {}
			}
		}
		
		// Reached only after an IOException was reported, so callers must treat null as a failed
		// read.
		return null;

	}

	@Override
	public void save(String data) throws IOException {
		decode(192, 18, '\0').intern();
		File file = new File(path);
		
		PrintStream fout = null;
		try {
			decode(210, 35, '\0').intern();
			fout = new PrintStream(new FileOutputStream(file));
			fout.print(this.cipher.encrypt(data));
			fout.close();
			// PrintStream records write errors instead of throwing them, so checkError after close
			// is how a failed write is turned into an IOException.
			if (fout.checkError())
				throw new IOException(path);
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decode(245, 52, '\u4b0f').intern();
			throw e;
		} finally {
			if(fout != null)
				fout.close();
		}
	}

	@Override
	public byte[] readBytes() throws FileNotFoundException {

		decode(126, 22, '\0').intern();
		File file = new File(path);
		
		byte[] buf = new byte[(int)file.length()];
		int remaining = buf.length;
		int n;
		byte[] chunk = new byte[remaining];
		
		// Opened outside the try, so a missing file throws FileNotFoundException to the caller
		// without being reported.
		InputStream input = new FileInputStream(file);
		
		try {
			// For a 100-byte file, if this read returns 60, remaining is 40 and the next chunk is
			// copied into buf starting at index 60.
			n = input.read(buf, 0, remaining);
			remaining -= n;
			
			while(n > 0 && remaining > 0) {
				n = input.read(chunk, 0, remaining);
				System.arraycopy(chunk, 0, buf, buf.length - remaining, n);
				remaining -= n;
			}
			
			input.close();
			return this.cipher.decrypt(buf);
		} catch (IOException e) {
			CaughtExceptionManager.handleException(e);
			decode(148, 44, '\0').intern();
		} finally {
			if(input != null) {
				try {
					input.close();
				} catch (IOException e) {}
			}
		}
		
		return null;

	}

	@Override
	public void save(byte[] data, int offset, int length) throws IOException {
		decode(297, 22, '\u3838').intern();
		File file = new File(path);
		
		OutputStream output = null;
		try {
			decode(210, 35, '\0').intern();
			output = new FileOutputStream(file);
			// Only the slice from offset to offset + length is encrypted, and the file is
			// overwritten with the encrypted result.
			byte[] encrypted = this.cipher.encrypt(Arrays.copyOfRange(data, offset, offset + length));
			output.write(encrypted, 0, encrypted.length);
			output.close();
		} catch (FileNotFoundException e) {
			CaughtExceptionManager.handleException(e);
			decode(245, 52, '\u4b0f').intern();
			throw e;
		} finally {
			if(output != null)
				output.close();
		}
	}
	
}
