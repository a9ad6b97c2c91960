/*
 * Runs the library end to end from the command line. AdvDBLoader fills the shared AdvDB from an
 * XML file, and the container pixel keyed by "100" and "1" is matched against a one-key request.
 * Retargeting data is then built, turned into a cookie string and parsed back. The loading must
 * come first, since the pixel lookups read what it stored.
 */
import com.telrinia.utils.dictionary.IDictionary;
import com.telrinia.webutils.containerpixel.pixels.AbstractAttributablePixel;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelInterface;
import com.telrinia.webutils.containerpixel.pixels.ContainerPixelManager;
import com.telrinia.webutils.containerpixel.utils.PixelUtils;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieData;
import com.telrinia.webutils.cookie.retargeting.RetargetingCookieUtils;
import com.telrinia.webutils.repo.AdvDB;
import com.telrinia.webutils.repo.loader.AdvDBLoader;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

/**
 * Loads example/ads.xml, matches a container pixel for a request and round-trips a retargeting
 * cookie.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		AdvDBLoader.loadData(new File("example/ads.xml"), "http://img.example.com", "UPLOAD_HOST",
				Arrays.asList(AdvDB.Type.BANNER_INFO, AdvDB.Type.CONTAINER_PIXEL_INFO));
		System.out.println("Loaded: " + AdvDB.getInstance().getDetails());

		ContainerPixelInterface cp = PixelUtils.getContainerPixel("100", "1");
		IDictionary<String> dictionary = ContainerPixelManager.getInstance().getContainerPixelDictionary();
		Map<String, String> request = Map.of("color-list", "blue");
		// lookupId returns -1 rather than adding "ANY_CHAR" when the dictionary has never seen
		// that value.
		for (AbstractAttributablePixel pixel : PixelUtils.retrieveMatchingPixels(request, dictionary, cp, dictionary.lookupId("ANY_CHAR"))) {
			System.out.println("Matched pixel " + pixel.getPixelId() + ": " + pixel.getPixelTag());
		}

		RetargetingCookieData data = RetargetingCookieUtils.updateRetargetingData(null, 100, 12, Map.of(1, "blue"));
		// The cookie string, not the data object, is what gets parsed back, so the output shows
		// what survives the encoding.
		String cookie = RetargetingCookieUtils.getCookieString(data);
		System.out.println("Cookie: " + cookie);
		System.out.println("Read back: " + RetargetingCookieUtils.getRetargetingData(cookie).formatDataAsJSON(100));
	}
}
