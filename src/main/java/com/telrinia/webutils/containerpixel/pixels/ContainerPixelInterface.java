/*
 * Read-only view of a container pixel's attributes, alias map, member pixels and advertiser, which
 * PixelUtils filters requests against.
 */
package com.telrinia.webutils.containerpixel.pixels;

import java.util.List;
import java.util.Map;

public interface ContainerPixelInterface
{

    public String[] getAttributes();

    public List<AbstractAttributablePixel> getPixelList();

    public Map<String, String> getAliasAttributeMap();

    public String getAdvertiserName();

    public int getAdvertiserId();


}
