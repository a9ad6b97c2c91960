package com.telrinia.webutils.containerpixel.pixels;

/**
 * Base for all pixels, holding tag, type, id and name; only the tag can change after construction.
 */
public abstract class AbstractPixel implements PixelInterface
{
    //Pixel html code which needs to be substituted in the html page
    private String tag;

    //Pixel Type
    private PixelType type;

    //Unique Id for pixel
    private int id;

    //Name of pixel
    private String name;

    public AbstractPixel(String tPixelTag,
                         PixelType tType,
                         int tPixelId,
                         String tPixelName)
    {
        super();
        this.tag = tPixelTag;
        this.type = tType;
        this.id = tPixelId;
        this.name = tPixelName;

    }

    public String getPixelTag()
    {
        return tag;
    }


    public PixelType getPixelType()
    {
        return type;
    }


    /**
     * The id is stored as an int and widened to long here.
     */
    public long getPixelId()
    {
        return id;
    }

    public void setPixelTag(String tag)
    {
        this.tag = tag;
    }

    public String getPixelName()
    {
        return name;
    }

}
