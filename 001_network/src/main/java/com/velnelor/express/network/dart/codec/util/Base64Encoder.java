/*
 * Encodes bytes as standard Base64 text using A–Z, a–z, 0–9, + and /, pads a final partial group
 * with "=", and can insert CRLF after every 76 output characters. encode sizes the output array
 * exactly before filling it, and encodeToString wraps the result as a String.
 */
package com.velnelor.express.network.dart.codec.util;

import java.util.Arrays;

public class Base64Encoder {

  private static final char[] alphabet = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789+/").toCharArray();
  @SuppressWarnings("unused")
private static final int[] decodeTable = new int[256];
  
  
  static {
    Arrays.fill(decodeTable, -1);
    for (int i = 0, iS = alphabet.length; i < iS; i++)
      decodeTable[alphabet[i]] = i;
    decodeTable['='] = 0;
  }

  
  // Encoding-relevant stuff
  
  public static final char[] encode(final byte[] isToEncode, final boolean addNewLineEvery76Chars) {
    // Null or empty input gives an empty array.
    final int inputLength = isToEncode == null ? 0 : isToEncode.length;
    if (inputLength == 0)
      return new char[0];
    final int inputLength3x = (inputLength / 3) * 3;
    // Allows four characters per started three-byte group, so 5 bytes gives ((5-1)/3+1)<<2 = 8.
    final int olFor3 = ((inputLength - 1) / 3 + 1) << 2;
    // Each break adds two characters; 152 encoded characters gives (151/76)<<1 = 2 CRLF pairs.
    final int ol = olFor3 + (addNewLineEvery76Chars ? ((olFor3 - 1) / 76) << 1 : 0);
    final char[] osToReturn = new char[ol];
    
    for (int i = 0, o = 0, c = 0, is; i < inputLength3x; ) {
      // At most 24 bits
      is = ((isToEncode[i++] & 0xFF) << 16) | ((isToEncode[i++] & 0xFF) << 8) | ((isToEncode[i++] & 0xFF));
      osToReturn[o++] = alphabet[(is >>> 18) & 0x3F];
      osToReturn[o++] = alphabet[(is >>> 12) & 0x3F];
      osToReturn[o++] = alphabet[(is >>>  6) & 0x3F];
      osToReturn[o++] = alphabet[(is       ) & 0x3F];
      // Check for a break, but not pushing the end of output
      if (addNewLineEvery76Chars && ++c == 19 && o < ol - 2) {
        osToReturn[o++] = '\r';
        osToReturn[o++] = '\n';
        c = 0;
      }
    }
    
    final int odRemaining = inputLength - inputLength3x;
    if (odRemaining > 0) {
      // Encode the remaining one or two bytes and pad with '='
      int is = ((isToEncode[inputLength3x] & 0xFF) << 10) | ((odRemaining == 2 ? ((isToEncode[inputLength - 1] & 0xFF) << 2) : 0));
      osToReturn[ol - 4] = alphabet[(is >> 12)];
      osToReturn[ol - 3] = alphabet[(is >>> 6) & 0x3F];
      osToReturn[ol - 2] = odRemaining == 2 ? alphabet[is & 0x3F] : '=';
      osToReturn[ol - 1] = '=';
    }
    
    return osToReturn;
  }

  public static final String encodeToString(final byte[] isToEncode, final boolean addNewLineEvery76Chars) {
    return new String(encode(isToEncode, addNewLineEvery76Chars));
  }
  
}
