package com.weldelin.jakpat.helpers;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES step of Encryptor's envelope: AES in CBC mode with PKCS#5/PKCS#7 padding.
 */
public class AESCrypt {
  private static final String AES_MODE = "AES/CBC/PKCS5Padding";

  public static byte[] encrypt(SecretKeySpec key, byte[] iv, byte[] message) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(AES_MODE);
    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    return cipher.doFinal(message);
  }
}
