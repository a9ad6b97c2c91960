/*
 * Value key pairing a container pixel id with an advertiser id, used as the key of
 * ContainerPixelManager's map and built by PixelUtils.getContainerPixel.
 */
package com.telrinia.webutils.containerpixel.pixels;

public class ContainerPixelIdentifier
{
    private int containerPixedId;
    private int advertiserId;

    public ContainerPixelIdentifier(int containerPixedId, int advertiserId)
    {
        this.containerPixedId = containerPixedId;
        this.advertiserId = advertiserId;
    }

    public int getContainerPixedId()
    {
        return containerPixedId;
    }

    public int getAdvertiserId()
    {
        return advertiserId;
    }

    @Override
    public boolean equals(Object o)
    {
        ContainerPixelIdentifier temp = null;
        if (o == null) return false;
        if (this == o) return true;
        if (!(o instanceof ContainerPixelIdentifier)) return false;
        temp = (ContainerPixelIdentifier) o;
        return ((this.getContainerPixedId() == temp.getContainerPixedId()) && (this.getAdvertiserId() == temp.getAdvertiserId()));
    }

    @Override
    public int hashCode()
    {
        // Mixes both ids in a fixed order and compares the same fields as equals, so equal keys
        // hash alike; advertiser 2 with container 5 gives (17*31+2)*31+5 = 16404, while the
        // swapped pair gives 16494.
        int hash = 17;
        hash = 31 * hash + advertiserId;
        hash = 31 * hash + containerPixedId;
        return hash;
    }
}
