/*
 * Static helpers that build pixels, find a container pixel in ContainerPixelManager and filter a
 * container's pixels against request parameters. On the request path, getContainerPixel finds the
 * container and retrieveMatchingPixels maps each container attribute through the alias map to a
 * request value. fetchMultiValuedRequestParams then splits those values and turns them into
 * dictionary ids, and each pixel whose value sets accept every attribute is kept.
 * getDictionaryValues builds pixel value sets from the same kind of dictionary, and
 * getPixelAttributeValues turns a pixel's ids back into text.
 */
package com.telrinia.webutils.containerpixel.utils;

import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.AbstractAttributablePixel;
import com.telrinia.webutils.containerpixel.pixels.ActionPixel;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixel;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelIdentifier;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelManager;
import com.telrinia.webutils.containerpixel.pixels.HtmlPixel;
import com.telrinia.webutils.containerpixel.pixels.PixelType;
import com.telrinia.webutils.containerpixel.pixels.RetargetingPixel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PixelUtils
{
    private static final Logger log = Logger.getLogger(PixelUtils.class);

    private static final String anyCharWildCard = "*";


    public static AbstractAttributablePixel createAttributablePixel(Map<String, Set<Integer>> tAttributeMap,
                                                                    int tNumberOfAttributes,
                                                                    String tPixelUrl,
                                                                    PixelType tPixelType,
                                                                    int tPixelId,
                                                                    String tPixelName)
    {
        AbstractAttributablePixel tPixel = null;
        // Only the three attributable kinds are built; a null tPixelType makes the switch throw
        // NullPointerException before any case runs.
        switch (tPixelType)
        {
            case ACTION:
                tPixel = new ActionPixel(tAttributeMap,
                        tNumberOfAttributes,
                        tPixelUrl,
                        tPixelType,
                        tPixelId,
                        tPixelName);

                break;
            case HTML:
                tPixel = new HtmlPixel(tAttributeMap,
                        tNumberOfAttributes,
                        tPixelUrl,
                        tPixelType,
                        tPixelId,
                        tPixelName);

                break;
            case RT:
                tPixel = new RetargetingPixel(tAttributeMap,
                        tNumberOfAttributes,
                        tPixelUrl,
                        tPixelType,
                        tPixelId,
                        tPixelName);

                break;
            // CONTAINER is the one PixelType left for this branch, so asking for it yields null
            // after a log line, and callers need a null check.
            default:
                log.info("Unknown Pixel Type - " + tPixelType);
                break;
        }

        return tPixel;
    }

    public static PixelType getPixelType(String tPixelType)
    {
        // Matching ignores case, so "rt", "Rt" and "RT" all give RT. CONTAINER is never returned,
        // any other text gives null with a log line, and a null argument throws
        // NullPointerException on the first comparison.
        PixelType pixelType = null;
        if (tPixelType.equalsIgnoreCase("RT"))
        {
            pixelType = PixelType.RT;
        }
        else if (tPixelType.equalsIgnoreCase("ACTION"))
        {
            pixelType = PixelType.ACTION;
        }
        else if (tPixelType.equalsIgnoreCase("HTML"))
        {
            pixelType = PixelType.HTML;
        }
        else
        {
            log.info("Pixel type not matching - " + tPixelType);
        }
        return pixelType;
    }


    public static void printContainerPixelMap(Map<ContainerPixelIdentifier, ContainerPixelInterface> cpMap)
    {
        ContainerPixelInterface cp = null;

        // A null map logs nothing; otherwise each container's attribute names and alias pairs,
        // then each member pixel's tag, type and value ids, are written at debug level.
        if (cpMap != null)
        {
            for (ContainerPixelIdentifier i : cpMap.keySet())
            {
                cp = cpMap.get(i);
                for (String cpAttribute : cp.getAttributes())
                {
                    log.debug(cpAttribute + " ");
                }

                log.debug("Printing CP Alias Attributes");
                for (String alias : cp.getAliasAttributeMap().keySet())
                {
                    log.debug("alias " + alias + " name " + cp.getAliasAttributeMap().get(alias));
                }

                for (AbstractAttributablePixel pixel : cp.getPixelList())
                {
                    log.debug(" pixel code " + pixel.getPixelTag());
                    log.debug("pixel type" + pixel.getPixelType());
                    Map<String, Set<Integer>> pixelAttributeMap = pixel.getAttributeMap();

                    for (String attributeName : pixelAttributeMap.keySet())
                    {
                        Set<Integer> pixelAttributeValues = pixelAttributeMap.get(attributeName);
                        log.debug("printing contents of ValueSet-- for attribute type " + attributeName);
                        for (Integer value : pixelAttributeValues)
                        {
                            log.debug(value + " ");
                        }
                    }
                }
            }
        }
    }

    public static ContainerPixelInterface createContainerPixel(int tAdvId, String tAdvName,
                                                               String tPixelUrl,
                                                               PixelType tType,
                                                               List<AbstractAttributablePixel> tPixelList,
                                                               String[] tAttributeTypes,
                                                               int tNumberOfAttributes,
                                                               Map<String, String> tAliasAttributeMap,
                                                               int tPixelId,
                                                               String tPixelName)
    {
        // Always builds a ContainerPixel whatever tType says; the ContainerPixel constructor takes
        // the same parameter order and does the rearranging for its superclass.
        return new ContainerPixel(tAdvId, tAdvName, tPixelUrl, tType,
                tPixelList, tAttributeTypes, tNumberOfAttributes, tAliasAttributeMap, tPixelId, tPixelName);

    }

    public static HashSet<Integer> getDictionaryValues(String[] attributeValues, IDictionary<String> dictionary, String tAnyChar)
    {
        // A null dictionary or an empty input array gives an empty set, and values that map to the
        // same id collapse into one entry. Pixel value sets come from getId here, while request
        // values go through lookupId in fetchMultiValuedRequestParams.
        HashSet<Integer> valueSet = new HashSet<Integer>();

        if (dictionary != null)
        {
            for (String val : attributeValues)
            {
                // The "*" wildcard is looked up as tAnyChar, so it shares the any-char id that
                // retrieveMatchingPixels checks for.
                if (PixelUtils.anyCharWildCard.equals(val))
                {
                    val = tAnyChar;
                }
                valueSet.add(dictionary.getId(val));
            }
        }
        return valueSet;
    }

    public static Integer[][] fetchMultiValuedRequestParams
            (String[] requestValues, String[] aliasAttributes, Map<String, String> requestMap, IDictionary<String> dictionary, int noOfAvailableAttributes)
    {
        // One row per container attribute. requestValues and aliasAttributes must be at least this
        // long and in the same attribute order, since count indexes all three. Rows start as empty
        // arrays, and every request value, null or not, replaces its row and advances count once.
        Integer[][] multiValuedRequestAttributes = new Integer[noOfAvailableAttributes][0];
        String defaultDelimiter = ",";
        String currentDelimiter = null;
        String delimiterName = null;
        int count = 0;
        String aliasAttribute = null;
        String delimiterFromRequest = null;

        String[] multiValuedRequestAttribute = null;
        Integer[] dictionaryValues = null;
        int valueIndex = 0;

        for (String value : requestValues)
        {
            if (value == null)
            {
                //Retain null array object so that the individual attribute entry number matches post processing
                multiValuedRequestAttributes[count] = null;
                count++;
            }
            else
            {
                currentDelimiter = defaultDelimiter;
                aliasAttribute = aliasAttributes[count];
                // The delimiter comes from a companion request parameter named after the alias,
                // e.g. "color-list-delimiter" for alias "color-list"; if that parameter is blank
                // or absent, a comma is used.
                delimiterName = aliasAttribute + "-delimiter";
                delimiterFromRequest = requestMap.get(delimiterName);
                if (delimiterFromRequest != null && delimiterFromRequest.trim().length() > 0)
                {
                    // Only the first character is used, quoted because split takes a regex, so "|"
                    // splits "red|blue" into "red" and "blue".
                    currentDelimiter = Pattern.quote(String.valueOf(delimiterFromRequest.charAt(0)));
                }
                else
                {
                    log.info("Delimiter received from request for attribute " + aliasAttribute + " is null or empty");
                }


                // String.split drops trailing empty strings, so "red,blue," gives two values,
                // while ",red" keeps an empty first value that is looked up like any other; a
                // value with no delimiter gives a one-element row.
                multiValuedRequestAttribute = value.split(currentDelimiter);
                dictionaryValues = new Integer[multiValuedRequestAttribute.length];
                valueIndex = 0;
                for (String singleRequestAttributeValue : multiValuedRequestAttribute)
                {
                    // Each split piece becomes its dictionary id in order, so row positions follow
                    // the request text, e.g. "red,blue" with red=3 and blue=4 gives [3, 4].
                    dictionaryValues[valueIndex] = dictionary.lookupId(singleRequestAttributeValue);
                    valueIndex++;
                }
                multiValuedRequestAttributes[count] = dictionaryValues;
                count++;

            }
        }

        return multiValuedRequestAttributes;
    }

    /*
     * Preliminary validation like available attributes are not null is handled and then fetch the attribute values where
     * multi-boxed values are supported. Once we have the actual individual entries correct, we check the attribute values corresponding
     * to each of the pixels to figure out the match. Handling exceptions by wrapping the core logic with outer try, catch
     */
    public static List<AbstractAttributablePixel> retrieveMatchingPixels(Map<String, String> tRequestMap,
                                                                         IDictionary<String> dictionary,
                                                                         ContainerPixelInterface cp,
                                                                         int anyChar)
    {
        List<AbstractAttributablePixel> matchingPixelList = new ArrayList<AbstractAttributablePixel>();
        Map<String, String> aliasMap = null;
        List<AbstractAttributablePixel> pixelList = null;
        Map<String, Set<Integer>> tAttributeMapForPixel = null;
        Set<Integer> attributeSet = null;
        String attrib = null;
        String attribValue = null;
        Integer attributeValue = -1;
        boolean isMatchingPixel;
        boolean matchFound;
        String[] attributesAvailable = null;
        String[] requestValues = null;
        String[] aliasAttributes = null;
        int count = 0;
        String tmpAliasAttribute = null;
        String tmpRequestAttributeValue = null;
        int noOfAvailableAttributes = 0;
        int noOfAttributesNotAvailableInRequest = 0;

        try
        {
            // A null cp throws here and is caught below, so the method then returns an empty list.
            aliasMap = cp.getAliasAttributeMap();
            attributesAvailable = cp.getAttributes();
            pixelList = cp.getPixelList();
            noOfAvailableAttributes = attributesAvailable.length;
            requestValues = new String[noOfAvailableAttributes];
            aliasAttributes = new String[noOfAvailableAttributes];

            // Fills requestValues and aliasAttributes in the container's attribute order, so index
            // i in both arrays, in multiValuedRequestParams and in the pixel loop names one
            // attribute. For example, attribute adv_color with alias color-list and request
            // color-list=red gives requestValues [red] and aliasAttributes [color-list].
            for (count = 0; count < noOfAvailableAttributes; count++)
            {
                tmpAliasAttribute = aliasMap.get(attributesAvailable[count]);
                tmpRequestAttributeValue = tRequestMap.get(tmpAliasAttribute);
                requestValues[count] = tmpRequestAttributeValue;
                aliasAttributes[count] = tmpAliasAttribute;
                if (tmpRequestAttributeValue == null)
                {
                    noOfAttributesNotAvailableInRequest++;
                }
            }

            // If all the attribute values are null, then return the list of all pixels directly
            if (noOfAttributesNotAvailableInRequest == noOfAvailableAttributes)
            {
                // No filtering happens on this path: the container's own list is returned, not a
                // fresh ArrayList, and for AbstractContainerPixel it is read-only. An empty
                // attribute array also lands here, because 0 equals 0.
                return pixelList;
            }

            Integer[][] multiValuedRequestParams = fetchMultiValuedRequestParams(requestValues, aliasAttributes,
                    tRequestMap, dictionary, noOfAvailableAttributes);

            for (AbstractAttributablePixel pixel : pixelList)
            {
                isMatchingPixel = true;
                tAttributeMapForPixel = pixel.getAttributeMap();
                attributeSet = null;
                count = 0;

                // count is reset for each pixel and walks the same attribute order; pixel value
                // sets are keyed by the alias name, not by the internal attribute name.
                for (String attribute : attributesAvailable)
                {
                    attrib = aliasAttributes[count];
                    attributeSet = tAttributeMapForPixel.get(attrib);

                    // A pixel with no set for this alias is not rejected by it; the attribute is
                    // just logged and skipped.
                    if (attributeSet == null)
                    {
                        log.info("retrieveMatchingPixels() :: Value Set unavailable for Request attribute " + attrib);
                    }
                    //No need to further process if the pixel attribute value list contains the any_char placeholder
                    else if (!attributeSet.contains(anyChar))
                    {
                        // When the request lacks this attribute, a pixel whose set has no any-char
                        // id is rejected, while pixels with no set or with an any-char set still
                        // pass.
                        if (multiValuedRequestParams[count] == null)
                        {
                            isMatchingPixel = false;
                            break;
                        }
                        else
                        {
                            Integer[] multivaluedRequestParam = multiValuedRequestParams[count];
                            matchFound = false;
                            // One shared id is enough: request ids [3, 4] against set {4, 9} match
                            // on 4, while against {7} the pixel is dropped. Each Integer is
                            // unboxed to int here, so a null id would throw NullPointerException
                            // into the catch below.
                            for (int requestAttributeSingleValue : multivaluedRequestParam)
                            {
                                if (attributeSet.contains(requestAttributeSingleValue))
                                {
                                    matchFound = true;
                                    break;
                                }
                            }

                            if (matchFound == false)
                            {
                                isMatchingPixel = false;
                                break;
                            }
                        }
                    }
                    // Advanced only when an attribute passes; the breaks above skip it, but by
                    // then the pixel is already rejected.
                    count++;
                }
                if (isMatchingPixel)
                {
                    matchingPixelList.add(pixel);
                    log.debug("retrieveMatchingPixels() :: Found matching pixel with id :: " + pixel.getPixelId());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception ends the whole scan: pixels matched before it are returned, and the
            // rest are never checked.
            log.error(e.getMessage());
            e.printStackTrace();
        }
        return matchingPixelList;

    }

    public static ContainerPixelInterface getContainerPixel(String advertiserId, String containerPixelId)
    {
        ContainerPixelInterface cp = null;

        ContainerPixelIdentifier cpIdentifier = null;
        Map<ContainerPixelIdentifier, ContainerPixelInterface> cpMap = null;

        // If either id is missing, the method returns null without touching the manager.
        if (advertiserId == null || containerPixelId == null)
        {
            return cp;
        }

        // The identifier takes the container id first, the reverse of this method's parameters,
        // and a non-numeric string throws NumberFormatException to the caller. The map lookup
        // works because ContainerPixelIdentifier defines equals and hashCode on both ids.
        cpIdentifier = new ContainerPixelIdentifier(Integer.parseInt(containerPixelId),
                Integer.parseInt(advertiserId));


        cpMap = ContainerPixelManager.getInstance().getContainerPixelMap();

        // The manager starts with an empty map, but setContainerPixelData can store null, which
        // this check turns into a null result.
        if (cpMap != null)
        {
            return cpMap.get(cpIdentifier);
        }

        return cp;
    }

    public static String getPixelAttributeValues(AbstractAttributablePixel pixel, String pixelAttribute)
    {
        if (pixel == null)
            return null;

        // The dictionary comes from the manager's current data, so the pixel's ids turn back into
        // the right text only if they were made by that same dictionary.
        IDictionary<String> dictionary = ContainerPixelManager.getInstance().getContainerPixelDictionary();
        Map<String, Set<Integer>> pixelAttributeMap = pixel.getAttributeMap();

        Set<Integer> pixelAttributeValueSet = pixelAttributeMap.get(pixelAttribute);

        if (pixelAttributeValueSet == null)
        {
            // An attribute the pixel has no set for gives an empty string, not null.
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        boolean firstRecord = true;
        // firstRecord puts commas only between values, so ids {3, 4} with 3=red and 4=blue give
        // "red,blue". The order follows the set's iteration, and an empty set gives an empty
        // string.
        for (Integer index : pixelAttributeValueSet)
        {
            if (!firstRecord)
            {
                stringBuilder.append(",");
            }
            else
            {
                firstRecord = false;
            }
            stringBuilder.append(dictionary.getValue(index.intValue()));
        }

        return stringBuilder.toString();
    }


}
