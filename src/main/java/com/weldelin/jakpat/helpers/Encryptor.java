/*
 * Builds an encrypted payload from a string. The text is PHP-serialized and AES-encrypted with a
 * random 16-character IV. The base64 IV and ciphertext go into a JSON object along with an
 * HMAC-SHA256 of both, which encodeHeader supplies as hex. That JSON is base64-encoded again and
 * wrapped as the single field "encrypted_data". The same application key serves as both the AES
 * key and the HMAC key.
 */
package com.weldelin.jakpat.helpers;

import android.util.Base64;

import de.ailis.pherialize.Pherialize;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONObject;

public class Encryptor {
  /**
   * ISO-8859-1 maps each byte 0–255 to exactly one char and back, so strings in this charset carry
   * raw bytes without loss.
   */
  private static final String CHARSET = "ISO-8859-1";
  /**
   * Read once at class load from the system property jakpat.appKey.
   */
  private static final String APP_KEY = System.getProperty("jakpat.appKey", "APP_KEY_PLACEHOLDER");

  /**
   * Serializes the data PHP-style, encrypts it with AES and wraps iv, value and mac
   * into a base64 encoded JSON under "encrypted_data". Returns null on failure.
   */
  public static String encrypt(String encryptData) {
    String finalJSON = null;

    try {
      // Re-reads the UTF-8 bytes as ISO-8859-1 so the string has one char per byte. For example,
      // "é" becomes two chars and serializes with length 2, and getBytes(CHARSET) below gives back
      // the original UTF-8 bytes.
      String data = new String(encryptData.getBytes("UTF-8"), CHARSET);
      SecureRandom random = new SecureRandom();
      StringBuilder randomIV = new StringBuilder();
      String serializePHP = Pherialize.serialize(data);

      // Sixteen letters a–z give 16 bytes in ISO-8859-1, the size of one AES block.
      for (int i = 0; i < 16; i++) {
        char c = (char) (random.nextInt(26) + 'a');
        randomIV.append(c);
      }

      SecretKeySpec secretKey = new SecretKeySpec(APP_KEY.getBytes(), "AES");
      byte[] customEncodedIV = Base64.encode(randomIV.toString().getBytes(CHARSET), Base64.DEFAULT);
      byte[] encoded = AESCrypt.encrypt(secretKey, randomIV.toString().getBytes(CHARSET), serializePHP.getBytes(CHARSET));
      byte[] customEncodedData      = Base64.encode(encoded, Base64.DEFAULT);
      JSONObject finalEncryptedJsonObject = new JSONObject();
      // Base64.DEFAULT wraps lines and ends with a newline, so newlines are stripped before the
      // strings go into the JSON or the MAC.
      String ivString = new String(customEncodedIV, CHARSET).replace("\n", "");
      String dataString = new String(customEncodedData, CHARSET).replace("\n", "");
      finalEncryptedJsonObject.put("iv", ivString);
      finalEncryptedJsonObject.put("value", dataString);

      String encodedIVOutput = new String(Base64.encode(randomIV.toString().getBytes(CHARSET), Base64.DEFAULT));
      String encodedData = new String(customEncodedData, CHARSET);
      // The MAC input is the base64 IV followed directly by the base64 ciphertext, the same two
      // strings stored under "iv" and "value".
      String finalEncodedMessage = encodedIVOutput.replace("\n", "") + encodedData.replace("\n", "");

      String innerHMAC = encodeHeader(APP_KEY, finalEncodedMessage);

      finalEncryptedJsonObject.put("mac", innerHMAC);

      String jsonStringToEncrypt = finalEncryptedJsonObject.toString();

      byte[] finalEncoded = Base64.encode(jsonStringToEncrypt.getBytes(CHARSET), Base64.DEFAULT);
      String finalEncodedMAC = new String(finalEncoded, CHARSET);
      finalEncodedMAC = finalEncodedMAC.replace("\n", "");

      JSONObject finalJSONObject = new JSONObject();
      finalJSONObject.put("encrypted_data", finalEncodedMAC);
      finalJSON = finalJSONObject.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return finalJSON;
  }

  /**
   * Computes the HMAC-SHA256 of the data as a hex string
   *
   * @param key  Application key
   * @param data Final encoded message
   * @return hex encoded HMAC
   */
  public static String encodeHeader(String key, String data) throws Exception {
    // Key and data become bytes in the platform default charset; the 32-byte digest becomes 64
    // lowercase hex characters.
    Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
    SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");

    sha256_HMAC.init(secret_key);

    return new String(Hex.encodeHex(sha256_HMAC.doFinal(data.getBytes())));
  }
}
