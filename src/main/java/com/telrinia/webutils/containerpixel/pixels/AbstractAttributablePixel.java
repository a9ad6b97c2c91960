/*
 * Base for pixels that carry, per attribute name, a set of integer value ids.
 * PixelUtils.retrieveMatchingPixels reads these sets through getAttributeMap to decide whether a
 * pixel matches a request.
 */
package com.telrinia.webutils.containerpixel.pixels;

import java.util.Map;
import java.util.Set;

public abstract class AbstractAttributablePixel extends AbstractPixel implements AttributablePixelInterface<Integer>
{
    //Store contents of value set for each attribute, keyed by attribute name
    private Map<String, Set<Integer>> attributeMap;

    //Total Number of attributes
    private int numberOfAttributes;

    public AbstractAttributablePixel(Map<String, Set<Integer>> tAttributeMap,
                                     int tNumberOfAttributes,
                                     String tPixelUrl,
                                     PixelType tType,
                                     int pixelId,
                                     String pixelName)
    {
        super(tPixelUrl, tType, pixelId, pixelName);
        // The map is kept by reference and getAttributeMap returns that same map, so later changes
        // by the caller show through here.
        this.attributeMap = tAttributeMap;
        this.numberOfAttributes = tNumberOfAttributes;
    }

    public Map<String, Set<Integer>> getAttributeMap()
    {
        return attributeMap;
    }


}
