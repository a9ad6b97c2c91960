/*
 * Concrete container pixel built by PixelUtils.createContainerPixel; it only forwards its
 * arguments to AbstractContainerPixel, and its printPixelDetails does nothing.
 */
package com.telrinia.webutils.containerpixel.pixels;

import java.util.List;
import java.util.Map;

public class ContainerPixel extends AbstractContainerPixel
{
    public ContainerPixel(int tAdvertiserId,
                          String tAdvertiserName,
                          String tPixelUrl,
                          PixelType tType,
                          List<AbstractAttributablePixel> tPixelList,
                          String[] tAttributeTypes,
                          int tNumberOfAttributes,
                          Map<String, String> tAliasAttributeMap,
                          int pixelId,
                          String pixelName)
    {
        // The parameters arrive in a different order from the superclass constructor, with the
        // advertiser first and the attribute types before the count, so this call rearranges them.
        super(tPixelUrl, tType, tPixelList, tNumberOfAttributes, tAttributeTypes, tAliasAttributeMap, pixelId, tAdvertiserId, tAdvertiserName, pixelName);
    }

    public void printPixelDetails()
    {

    }
}
