/*
 * Keeps values in an LRU memory cache in encrypted form. `put` serializes a value, encrypts the
 * bytes and stores them wrapped under a string key; `get` and `remove` reverse those steps. The
 * cache size is charged in plaintext units, so `sizeOf` decrypts and deserializes each entry to
 * measure it. Serialization failures go to `CaughtExceptionManager` and show up as a null result
 * or a skipped store.
 */
package com.lanmelix.core.util;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.security.ISecureUtility;
import com.lanmelix.core.security.SecureUtility;

public class SecuredCache<V extends ISizable> implements ICache {
	private final ISecureUtility secureUtility;
	private final ISerialize<V> serializer;
	private ICache<String, ByteArrayWrapper> memoryCache;
	
	//ISizable.sizeOf : plaintext size!
	public SecuredCache(int maxSizeBytes, String encryptionKey){
		// The `sizeOf` override reads `secureUtility` and `serializer`, which are assigned after
		// this object is built. An entry that fails to deserialize is charged size 0.
		memoryCache = new LruCache<String, ByteArrayWrapper>(maxSizeBytes) {
			@Override
			protected final int sizeOf(String key, ByteArrayWrapper value) {
				return plainSizeOf(value);
			}
			private int plainSizeOf(ByteArrayWrapper v){
				V val = null;
				try {
					byte[] plain = secureUtility.decrypt(v.getBytes());
					val = serializer.fromBytes(plain);
				} catch (SerializeException e) {
					CaughtExceptionManager.handleException(e);
				}
				return (val != null) ? val.sizeOf() : 0;
			}
		};
		
		secureUtility = new SecureUtility(encryptionKey);
		serializer = new SerializeUtility<V>();
	}

	@Override
	public void clearAll() {
		memoryCache.clearAll();
	}

	/**
	 * A null key returns null instead of throwing, unlike `put` and `remove`. A failed deserialize
	 * also yields null.
	 */
	public V get(String key){
		ByteArrayWrapper cacheVal = null;
		V res = null;
		if(key != null)
			cacheVal = memoryCache.get(key);
		if(cacheVal != null){
			try {
				byte[] plain = secureUtility.decrypt(cacheVal.getBytes());
				res = serializer.fromBytes(plain);
			} catch (SerializeException e) {
				CaughtExceptionManager.handleException(e);
			}
		}
		return res;
	}
	
	public void put(String key, V value){
		// A null key or a null value throws `NullPointerException`.
		if(key == null)
			throw new NullPointerException(decodeString(0,28,'\0').intern());
		if(value != null){
			byte[] bytes = null;
			try {
				bytes = serializer.toBytes(value);
			} catch (SerializeException e) {
				CaughtExceptionManager.handleException(e);
			}
			// If serialization failed, `bytes` is null and nothing is stored; the call returns
			// normally.
			if(bytes != null){
				bytes = secureUtility.encrypt(bytes);
				ByteArrayWrapper cacheValue = new ByteArrayWrapper(bytes);
				memoryCache.put(key, cacheValue);
			}
			return;
		}
		throw new NullPointerException(decodeString(0,28,'\0').intern());
	}
	
	public V remove(String key){
		V res = null;
		if(key == null)
			throw new NullPointerException(decodeString(0,28,'\0').intern());
		// The entry is gone from the cache even if decoding it afterwards fails and null is
		// returned.
		ByteArrayWrapper cacheVal = memoryCache.remove(key);
		if(cacheVal == null)
			return null;
		try {
			byte[] plain = secureUtility.decrypt(cacheVal.getBytes());
			res = serializer.fromBytes(plain);
		} catch (SerializeException e) {
			CaughtExceptionManager.handleException(e);
		}
		return res;
	}
	
	@Override
	public Object get(Object key) {
		// A key that is not a `String` throws `ClassCastException`.
		return get((String) key);
	}
	
	@Override
	public void put(Object key, Object value) throws NullPointerException{
		// The cast to `V` is unchecked, so a wrong value type only fails later, inside the
		// serializer.
		put((String) key, (V) value);
	}
	
	@Override
	public Object remove(Object key) throws NullPointerException{
		return remove((String) key);
	}

	@Override
	public int size() {
		return memoryCache.size();
	}

	static{
		decodeKey = 1200540421047731663L;
		decodeTable = new char[28];
	}
	private static long decodeKey;
	private static char[] decodeTable;
	// Decodes a string from the encoded character table.
	private static String decodeString(int start,int length,char key){
		char[] chars = new char[length];
		for(int i = 0; i < length; i++){
			chars[i] = (char)(decodeTable[start + i] ^ (decodeKey * i) ^ key);
		}
		return new String(chars);
	}
}
