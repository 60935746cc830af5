/*
 * Static helpers that turn bytes into uppercase hex text, and turn objects into Java serialization
 * bytes and back again.
 */
package com.smart.tools.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class UByte {

  public static final char[] hex ={'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
  /**
   * Тупо перекодировка байт массива.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Masking with 0xF0 gives an int from 0 to 240, so the shift yields the high digit with no
      // sign bits: byte -1 (0xFF) becomes "FF" and byte 10 becomes "0A".
      sb.append(hex[(b & 0xF0) >> 4]).append(hex[b & 0x0F]);
    }
    return sb.toString();
  }

  /**
   * Тупо переконвертация всего и вся в байты.
   */
  public static byte[] serializeObject(Object obj) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] bytes = null;
    ObjectOutput out = null;
    try {
      out = new ObjectOutputStream(bos);
      out.writeObject(obj);
      out.close();
      // The bytes are read only after close, which flushes the stream. On any IOException, such as
      // an object that is not Serializable, null is returned.
      bytes = bos.toByteArray();
    } catch (IOException e) {
      Log.e("serializeObject", "error", e);
    }
    return bytes;
  }

  /**
   * Двоичная десериализация
   */
  public static Object deserializeObject(byte[] bytes) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      Object obj = in.readObject();
      in.close();
      return obj;
    } catch (ClassNotFoundException e) {
      Log.e("deserializedObject", "class not found error", e);
    } catch (IOException e) {
      Log.e("deserializedObject", "io error", e);
    }
    // Reached on failure, so null comes back both for a failed read and for a serialized null.
    return null;
  }

}
