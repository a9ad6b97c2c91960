package com.telrinia.webutils.containerpixel.pixels;

import java.util.Map;
import java.util.Set;

/* Any type of pixel which has been identified with some list of attributes and associated value set
 * will need to support the contract defined by the interface
 */

public interface AttributablePixelInterface<T>
{

    public Map<String, Set<T>> getAttributeMap();
}
