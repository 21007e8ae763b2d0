/*
 * Declares reversible encryption for strings and bytes; failures surface as the unchecked
 * SecureUtilityException.
 */
package com.lanmelix.core.security;

import com.lanmelix.core.Exceptions.SecureUtilityException;

public interface ISecureUtility {
    String encrypt(String plain) throws SecureUtilityException;

    String decrypt(String encrypted) throws SecureUtilityException;

    byte[] encrypt(byte[] plain) throws SecureUtilityException;

    byte[] decrypt(byte[] encrypted) throws SecureUtilityException;
}
