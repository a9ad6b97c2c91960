/*
 * Reloads the container pixels from a test XML file before each test. It checks which pixels of
 * the container pixel keyed by "100" and "1" match request maps, and which lookups return null or
 * empty values.
 */
package com.telrinia.webutils.containerpixel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.AbstractAttributablePixel;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelManager;
import com.telrinia.webutils.containerpixel.utils.PixelUtils;
import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.loader.AdvDBLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class PixelUtilsTest {
	private ContainerPixelInterface cp;
	private IDictionary<String> dictionary;

	@Before
	public void load() throws Exception {
		AdvDBLoader.loadData(new File("src/test/resources/ads_v4.xml"), "", "UPLOAD", Arrays.asList(AdvDB.Type.CONTAINER_PIXEL_INFO));
		cp = PixelUtils.getContainerPixel("100", "1");
		dictionary = ContainerPixelManager.getInstance().getContainerPixelDictionary();
	}

	/**
	 * Reads the arguments as key, value pairs in order; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key. The result keeps the order the matcher
	 * returns pixels in, which the list assertions rely on.
	 */
	private List<Long> match(String... keysAndValues) {
		Map<String, String> request = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			request.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		List<Long> ids = new ArrayList<Long>();
		// lookupId, not getId, so the test never adds "ANY_CHAR" to the shared dictionary; the id
		// is -1 if it is absent.
		for (AbstractAttributablePixel p : PixelUtils.retrieveMatchingPixels(request, dictionary, cp, dictionary.lookupId("ANY_CHAR"))) {
			ids.add(p.getPixelId());
		}
		return ids;
	}

	@Test
	public void matchesPixelsByRequestAttributes() {
		// multi-valued request value; pixel 13 does not restrict size, pixel 12 takes any color
		assertEquals(Arrays.asList(11L, 13L), match("color-list", "green,red", "size", "L"));
		// The color-list-delimiter key sets "|" as the separator, so "blue|x" splits into blue and
		// x.
		assertEquals(Arrays.asList(12L), match("color-list", "blue|x", "color-list-delimiter", "|", "size", "M"));
		// an unknown value matches nothing, and pixels restricted on the missing size are left out
		assertEquals(Arrays.asList(13L), match("color-list", "purple,green"));
		// A request with only an unrelated key still matches three pixels.
		assertEquals(3, match("other", "x").size());
	}

	@Test
	public void findsContainerPixelsAndAttributeValues() {
		assertNull(PixelUtils.getContainerPixel("100", "2"));
		assertNull(PixelUtils.getContainerPixel(null, "1"));
		AbstractAttributablePixel red = cp.getPixelList().get(0);
		assertEquals("red-or-blue", red.getPixelTag());
		assertEquals("red,blue", PixelUtils.getPixelAttributeValues(red, "color-list"));
		// An attribute the pixel lacks gives an empty string, not null, while its color values
		// come back joined with commas.
		assertEquals("", PixelUtils.getPixelAttributeValues(red, "weight"));
	}
}
