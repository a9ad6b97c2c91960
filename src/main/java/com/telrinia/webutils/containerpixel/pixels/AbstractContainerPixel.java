/*
 * Base for a container pixel that groups attributable pixels for one advertiser, along with the
 * attribute names they are filtered on and an alias map from each of those names to a request
 * parameter name. PixelUtils.retrieveMatchingPixels reads the three together: the i-th attribute
 * is looked up in the alias map, and that alias is both the request key and the key into each
 * member pixel's value map.
 */
package com.telrinia.webutils.containerpixel.pixels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class AbstractContainerPixel extends AbstractPixel implements ContainerPixelInterface
{

    //Persist list of pixels which is a member of this container pixel
    private List<AbstractAttributablePixel> pixelList = new ArrayList<AbstractAttributablePixel>();

    //Total Number of attributes
    private int numberOfAttributes;

    //Persist list of attributes involved in this container pixel
    private String[] attributeTypes;

    //Internal attribute name like adv_id vs external like color-list
    private Map<String, String> aliasAttributeMap;

    private int advertiserId;

    private String advertiserName;


    public AbstractContainerPixel(String tPixelUrl,
                                  PixelType tType,
                                  List<AbstractAttributablePixel> tPixelList,
                                  int tNumberOfAttributes,
                                  String[] tAttributeTypes,
                                  Map<String, String> tAliasAttributeMap,
                                  int pixelId,
                                  int advertiserId,
                                  String advertiserName,
                                  String pixelName)
    {
        super(tPixelUrl, tType, pixelId, pixelName);
        // The caller's list is copied into this container's own list, so later changes to the
        // caller's list do not reach here; getPixelList wraps that copy read-only.
        this.pixelList.addAll(tPixelList);
        this.numberOfAttributes = tNumberOfAttributes;
        this.attributeTypes = tAttributeTypes;
        this.aliasAttributeMap = tAliasAttributeMap;
        this.advertiserName = advertiserName;
        this.advertiserId = advertiserId;

    }

    public abstract void printPixelDetails();

    public String[] getAttributes()
    {
        // Returns the stored array itself, so changes to its entries reach the container.
        return attributeTypes;
    }

    public List<AbstractAttributablePixel> getPixelList()
    {
        return Collections.unmodifiableList(pixelList);
    }

    public Map<String, String> getAliasAttributeMap()
    {
        return aliasAttributeMap;
    }

    public String getAdvertiserName()
    {
        return advertiserName;
    }

    public int getAdvertiserId()
    {
        return advertiserId;
    }
}
