package com.telrinia.webutils.containerpixel.pixels;

/* Defining a pixel interface so that different types of actual implementations can be made available.
 * Any new type of pixel can provide a similar implementation by conforming with
 * this interface.
 */

public interface PixelInterface
{

    public String getPixelTag();

    public PixelType getPixelType();

    public long getPixelId();

    /**
     * The tag is the only pixel field that can be replaced after construction.
     */
    public void setPixelTag(String s);

    public String getPixelName();
}
