/*
 * Pixel kinds; PixelUtils.getPixelType parses only RT, ACTION and HTML.
 */
package com.telrinia.webutils.containerpixel.pixels;

public enum PixelType
{
    ACTION,
    RT,
    HTML,
    CONTAINER
}
