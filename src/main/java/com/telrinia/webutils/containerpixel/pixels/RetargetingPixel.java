/*
 * Attributable pixel that PixelUtils.createAttributablePixel builds for the RT type; it adds no
 * state of its own, and its printPixelDetails does nothing.
 */
package com.telrinia.webutils.containerpixel.pixels;

import java.util.Map;
import java.util.Set;

public class RetargetingPixel extends AbstractAttributablePixel
{
    public RetargetingPixel(Map<String, Set<Integer>> tAttributeMap,
                            int tNumberOfAttributes,
                            String tPixelTag,
                            PixelType tType,
                            int tPixelId,
                            String tPixelName)
    {
        super(tAttributeMap, tNumberOfAttributes, tPixelTag, tType, tPixelId, tPixelName);
    }

    public void printPixelDetails()
    {

    }
}
