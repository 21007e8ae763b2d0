/*
 * Converts objects to and from byte arrays through Java's built-in object serialization, wrapping
 * stream and class-lookup failures in SerializeException. fromBytes reads one object from an
 * ObjectInputStream over the array and casts it to T, while toBytes writes one object through an
 * ObjectOutputStream into an in-memory buffer. Both reject null input with NullPointerException
 * and close their object stream in a finally block, ignoring close failures. Both methods and
 * decodeString update the shared static counters lastSeed and seedBase.
 */
package com.lanmelix.core.util;

import com.lanmelix.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

/**
 * 序列化/解序列化工具
 */

public class SerializeUtility<T> implements ISerialize<T> {
	
	/**
	 * Shared counters, each reduced modulo 128 so they stay within 0..127.
	 */
	private static int lastSeed = 0;
	private static int seedBase = 1;
	private static long xorKey = 7376350056413130977L;
	// 解码经异或混淆的字符串
	private static String decodeString(String input) {
		char[] chars = null;
		if (input != null) {
			int n = seedBase + 49;
			lastSeed = n % 128;
			if (n % 2 != 0) {
			}
			chars = input.toCharArray();
			n = seedBase + 23;
			lastSeed = n % 128;
			if (n % 2 != 0) {
			}
		}
		// The first character is the per-string key; each later character i is XORed with key
		// times i and the low 16 bits of the long field, so the result is one character shorter
		// than the input, e.g. a 5-character input gives 4 characters.
		char xorKey = chars[0];
		char[] charArray = new char[chars.length - 1];
		for (int i = 1; i < chars.length; i++) {
			int n = lastSeed + 3;
			seedBase = n % 128;
			if (n % 2 == 0) {
			}
			charArray[i - 1] = (char)(chars[i] ^ xorKey * i ^ SerializeUtility.xorKey);
		}
		return new String(charArray);
	}
	static {
		new Logger();
		lastSeed = seedBase + 41;
		lastSeed = lastSeed % 128;
		if (lastSeed % 2 != 0) {
		}
	}
	
	@Override
	public T fromBytes(byte[] src) throws NullPointerException, SerializeException {
		seedBase = lastSeed + 47;
		seedBase = seedBase % 128;
		if (seedBase % 2 == 0) {
		}
		if (src == null) {
			throw new NullPointerException(decodeString("\0").intern());
		}
		ObjectInputStream objectInputStream = null;
		T result = null;
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(src);
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			// The cast is unchecked, so a stored object of another type passes here and fails only
			// where the caller uses it as T.
			result = (T) objectInputStream.readObject();
		} catch (OptionalDataException optionalDataException) {
			decodeString("\0").intern();
			throw new SerializeException(optionalDataException);
		} catch (StreamCorruptedException streamCorruptedException) {
			decodeString("\0").intern();
			throw new SerializeException(streamCorruptedException);
		} catch (IOException ioException) {
			decodeString("\0").intern();
			throw new SerializeException(ioException);
		} catch (ClassNotFoundException e) {
			decodeString("\0").intern();
			throw new SerializeException(e);
		} finally {
			// Stays null when the ObjectInputStream constructor fails, for example on a bad stream
			// header.
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (Throwable throwable) {
					decodeString("\0").intern();
				}
			}
		}
		int n = lastSeed + 75;
		seedBase = n % 128;
		if (n % 2 == 0) {
		}
		return result;
	}

	@Override
	public byte[] toBytes(T obj) throws NullPointerException, SerializeException {
		lastSeed = seedBase + 3;
		lastSeed = lastSeed % 128;
		if (lastSeed % 2 != 0) {
		}
		if (obj == null) {
			throw new NullPointerException(decodeString("\0").intern());
		}
		ObjectOutputStream objectOutputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		byte[] bytes;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			// The constructor already writes the stream header into the buffer.
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(obj);
			// Flushing moves block data still held by the object stream into the buffer before
			// toByteArray copies it.
			objectOutputStream.flush();
			byteArrayOutputStream.flush();
			bytes = byteArrayOutputStream.toByteArray();
		} catch (IOException iOException) {
			decodeString("\0").intern();
			throw new SerializeException(iOException);
		} finally {
			// Closing also closes the byte buffer, which is harmless because bytes already holds a
			// copy.
			if (objectOutputStream != null) {
				try {
					objectOutputStream.close();
				} catch (Throwable throwable) {
					decodeString("\0").intern();
				}
			}
		}
		int n = seedBase + 1;
		lastSeed = n % 128;
		if (n % 2 != 0) {
			int trap = 81 / 0;
		}
		return bytes;
	}
}
