/*
 * Holds one retargeting entry keyed by advertiser ID and pixel ID, with three char values each
 * capped at RetargetCookieUtils.VALUE_SIZE. Equality, hashing and ordering use only the two IDs.
 * getByteArrayOutputStream writes an eight-byte advertiser ID, a four-byte pixel ID, then each
 * value followed by the delimiter unless it is exactly VALUE_SIZE long, and size returns that byte
 * count.
 */
package com.telrinia.webutils.cookie;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RetargetingData
    implements Comparable
{

  private int pixelId = -1;
  private long advertiserId = -1;
  private char[] v1 = null;
  private char[] v2 = null;
  private char[] v3 = null;

  public RetargetingData (long advId, int pixId, char[] v1a, char[] v2a, char[] v3a)
  {
    advertiserId = advId;
    pixelId = pixId;
    setV1(v1a);
    setV2(v2a);
    setV3(v3a);
  }

  public long getAdvertiserId ()
  {
    return advertiserId;
  }

  public void setAdvertiserId (long advId)
  {
    advertiserId = advId;
  }

  public int getPixelId ()
  {
    return pixelId;
  }

  public void setPixelId (int pixelId)
  {
    this.pixelId = pixelId;
  }

  public char[] getV1 ()
  {
    return v1;
  }

  public String getV1String ()
  {
    return String.valueOf(v1);
  }

  /**
   * A null array becomes empty, and a longer one is truncated into a new array of VALUE_SIZE
   * chars. An array that fits is stored as it is, so later changes by the caller show here. setV2
   * and setV3 follow the same rule.
   */
  public void setV1 (char[] v1a)
  {
    if (v1a == null)
    {
      v1 = new char[0];
    }
    else if (v1a.length > RetargetCookieUtils.VALUE_SIZE)
    {
      v1 = new char[RetargetCookieUtils.VALUE_SIZE];
      System.arraycopy(v1a, 0, v1, 0, RetargetCookieUtils.VALUE_SIZE);
    }
    else
    {
      v1 = v1a;
    }
  }

  public char[] getV2 ()
  {
    return v2;
  }

  public String getV2String ()
  {
    return String.valueOf(v2);
  }

  public void setV2 (char[] v2a)
  {
    if (v2a == null)
    {
      v2 = new char[0];
    }
    else if (v2a.length > RetargetCookieUtils.VALUE_SIZE)
    {
      v2 = new char[RetargetCookieUtils.VALUE_SIZE];
      System.arraycopy(v2a, 0, v2, 0, RetargetCookieUtils.VALUE_SIZE);
    }
    else
    {
      v2 = v2a;
    }
  }

  public char[] getV3 ()
  {
    return v3;
  }

  public String getV3String ()
  {
    return String.valueOf(v3);
  }

  public void setV3 (char[] v3a)
  {
    if (v3a == null)
    {
      v3 = new char[0];
    }
    else if (v3a.length > RetargetCookieUtils.VALUE_SIZE)
    {
      v3 = new char[RetargetCookieUtils.VALUE_SIZE];
      System.arraycopy(v3a, 0, v3, 0, RetargetCookieUtils.VALUE_SIZE);
    }
    else
    {
      v3 = v3a;
    }
  }

  /**
   * Orders by advertiser ID, then pixel ID, in line with equals. A null argument sorts after this
   * one, and an argument of another type makes the cast throw ClassCastException.
   */
  public int compareTo (Object o)
  {
    if (o == null)
    {
      return -1;
    }

    RetargetingData data = (RetargetingData) o;
    int dPixId = data.pixelId;
    long advId = data.getAdvertiserId();
    if (advId == advertiserId)
    {
      if (dPixId == pixelId)
      {
        return 0;
      }
      else
      {
        if (pixelId < dPixId)
        {
          return -1;
        }
        else
        {
          return 1;
        }
      }
    }
    else
    {
      if (advertiserId < advId)
      {
        return -1;
      }
      else
      {
        return 1;
      }
    }
  }

  public boolean equals (Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (o == null)
    {
      return false;
    }

    if (!(o instanceof RetargetingData))
    {
      return false;
    }

    RetargetingData data = (RetargetingData) o;

    return (data.advertiserId == this.advertiserId) && (data.pixelId == this.pixelId);
  }

  public int hashCode ()
  {
    // The same two fields as equals
    return 31 * Long.hashCode(advertiserId) + pixelId;
  }

  /**
   * The 12 covers the eight advertiser bytes and four pixel bytes. Each value adds its length plus
   * one delimiter, except a full VALUE_SIZE value. Example: lengths 3, 0 and VALUE_SIZE give 12 +
   * 4 + 1 + VALUE_SIZE.
   */
  public int size ()
  {
    return 12 + (v1.length == RetargetCookieUtils.VALUE_SIZE ? RetargetCookieUtils.VALUE_SIZE : (v1.length + 1))
        + (v2.length == RetargetCookieUtils.VALUE_SIZE ? RetargetCookieUtils.VALUE_SIZE : (v2.length + 1))
        + (v3.length == RetargetCookieUtils.VALUE_SIZE ? RetargetCookieUtils.VALUE_SIZE : (v3.length + 1));
  }
  
  /**
   * Each char goes through write(int), which keeps only its low eight bits, so chars above 255
   * lose their high byte.
   */
  public ByteArrayOutputStream getByteArrayOutputStream(char delim)
  {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(15);
      byte[] advId = longToByteArray(advertiserId);
      byteStream.write(advId[0]);
      byteStream.write(advId[1]);
      byteStream.write(advId[2]);
      byteStream.write(advId[3]);
      byteStream.write(advId[4]);
      byteStream.write(advId[5]);
      byteStream.write(advId[6]);
      byteStream.write(advId[7]);
      
      byte[] id = intToByteArray(pixelId);
      byteStream.write(id[0]);
      byteStream.write(id[1]);
      byteStream.write(id[2]);
      byteStream.write(id[3]);

      for (char c:v1)
      {
          byteStream.write(c);
      }
      if (v1.length != RetargetCookieUtils.VALUE_SIZE)
      {
          byteStream.write(delim);
      }

      for (char c:v2)
      {
          byteStream.write(c);
      }
      if (v2.length != RetargetCookieUtils.VALUE_SIZE)
      {
          byteStream.write(delim);
      }

      for (char c:v3)
      {
          byteStream.write(c);
      }
      if (v3.length != RetargetCookieUtils.VALUE_SIZE)
      {
          byteStream.write(delim);
      }
      
      
      return byteStream;
  }
  
  /**
   * Big-endian: 258 gives {0, 0, 1, 2}.
   */
  public static byte[] intToByteArray(int value) {
      return new byte[] {
          (byte)(value >>> 24),
          (byte)(value >>> 16),
          (byte)(value >>> 8),
          (byte)value};
  }

  /**
   * ByteBuffer defaults to big-endian, matching intToByteArray.
   */
  public static byte[] longToByteArray(long value) {
       byte[] b = new byte[8];
       ByteBuffer buf = ByteBuffer.wrap(b); 
       buf.putLong(value);
       return b;

  }

}
