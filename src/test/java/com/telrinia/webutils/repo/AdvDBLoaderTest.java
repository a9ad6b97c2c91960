/*
 * Tests AdvDBLoader and the versioned XML parsers on ads files. The schema version is read from
 * the file's noNamespaceSchemaLocation, and loadData fills the static AdvDB indexes for the
 * requested types, given either as a list or as a single type. A later load drops entries its file
 * no longer has, so tests check only the keys their own file adds or removes. Failures surface as
 * AdvDBLoaderException.
 */
package com.telrinia.webutils.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telrinia.webutils.containerpixel.utils.PixelUtils;
import com.telrinia.webutils.repo.domain.BannerInfo;
import com.telrinia.webutils.repo.domain.LogsType;
import com.telrinia.webutils.repo.domain.PixelInfo;
import com.telrinia.webutils.repo.domain.PlacementInfo;
import com.telrinia.webutils.repo.loader.AdvDBLoader;
import com.telrinia.webutils.repo.loader.AdvDBLoaderException;
import com.telrinia.webutils.repo.loader.AdvXMLParser;
import com.telrinia.webutils.repo.loader.AdvXMLParserV1;
import com.telrinia.webutils.repo.loader.AdvXMLParserV2;
import com.telrinia.webutils.repo.loader.AdvXMLParserV3;
import com.telrinia.webutils.repo.loader.AdvXMLParserV4;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvDBLoaderTest {
	/**
	 * Shared version-4 fixture; loadsEveryIndexFromATypeList checks its contents.
	 */
	static final File ADS_V4 = new File("src/test/resources/ads_v4.xml");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * AdvDB is a singleton, so the indexes hold whatever the last load in any test left.
	 */
	static AdvInfoCache index(AdvDB.Type type) {
		return AdvDB.getInstance().getIndex(type);
	}

	/** An ads file naming ads_N.xsd with one banner and one pixel of advertiser advId. */
	File adsFile(int version, int advId) throws Exception {
		File f = tmp.newFile();
		// Each ad gets a banner keyed "<advId>-STD" and a pixel keyed by advId, which is how the
		// tests below find it.
		Files.writeString(f.toPath(), "<?xml version=\"1.0\"?>\n<ads xsi:noNamespaceSchemaLocation=\"ads_" + version
				+ ".xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n<ad id=\"" + advId + "\" name=\"adv" + advId
				+ "\"><bi ad-ty=\"std\"><href>h</href><src>s</src></bi><pi><pxl id=\"" + advId + "\"/></pi></ad></ads>\n");
		return f;
	}

	@Test
	public void loadsEveryIndexFromATypeList() throws Exception {
		List<AdvDB.Type> types = Arrays.asList(AdvDB.Type.BANNER_INFO, AdvDB.Type.PIXEL_INFO, AdvDB.Type.PLACEMENT_INFO,
				AdvDB.Type.TAG_INFO, AdvDB.Type.CONTAINER_PIXEL_INFO);
		AdvDBLoader.loadData(ADS_V4, "http://img", "UPLOAD", types);

		BannerInfo bi = (BannerInfo) index(AdvDB.Type.BANNER_INFO).getValue("100-STD");
		assertEquals("http://img/spring.png", bi.getSrcUrl());
		// The click URL is stored URL-encoded, with the space becoming "+".
		assertEquals("http%3A%2F%2Fshop%2Fa+b", bi.getClickUrl());
		// A banner with a campaign is keyed ad, campaign and type, e.g. "100-7-WIDE".
		assertEquals("7", ((BannerInfo) index(AdvDB.Type.BANNER_INFO).getValue("100-7-WIDE")).getCampaignId());
		assertEquals(2, index(AdvDB.Type.BANNER_INFO).getAllValues().size());

		PixelInfo pi = (PixelInfo) index(AdvDB.Type.PIXEL_INFO).getValue(5);
		// Pixel 5 maps LogsType.CLICKS to 30.
		assertEquals(Integer.valueOf(30), pi.getLbwMap().get(LogsType.CLICKS));
		assertEquals(100, pi.getAdvertiserId());

		// the second pl with the same key is merged into the first
		PlacementInfo pl = (PlacementInfo) index(AdvDB.Type.PLACEMENT_INFO).getValue("P1-VIDEO-C9");
		assertEquals(Arrays.asList("http://oob/std"), pl.getAdTypeMap().get("std").get(LogsType.IMPRESSIONS));
		assertEquals(Arrays.asList("http://oob/wide"), pl.getAdTypeMap().get("wide").get(LogsType.CLICKS));

		assertTrue(index(AdvDB.Type.TAG_INFO).getValue(9).toString().contains("k=v=w"));
		// ADVNAME_INFO is filled even though it is not in the type list, mapping the name "Acme"
		// to id 100.
		assertEquals(100, index(AdvDB.Type.ADVNAME_INFO).getValue("Acme"));
		// The container pixel for advertiser "100" with id "1" holds 3 pixels.
		assertEquals(3, PixelUtils.getContainerPixel("100", "1").getPixelList().size());
		assertTrue(AdvDB.getInstance().getDetails().contains("BANNER_INFO: size = 2."));
	}

	@Test
	public void fullParseLoadsEveryType() throws Exception {
		// Three ways to ask for a full parse: a list holding ANY, null, and ANY alone; each must
		// load both banners and pixels.
		Object[] fullParses = {Collections.singletonList(AdvDB.Type.ANY), null, AdvDB.Type.ANY};
		for (int i = 0; i < fullParses.length; i++) {
			load(adsFile(4, 400 + i), fullParses[i]);
			assertTrue(index(AdvDB.Type.BANNER_INFO).hasValue((400 + i) + "-STD"));
			assertTrue(index(AdvDB.Type.PIXEL_INFO).hasValue(400 + i));
		}
		load(ADS_V4, fullParses[0]);
		assertNotNull(PixelUtils.getContainerPixel("100", "1"));
	}

	@Test
	public void singleTypeLoadsOnlyThatTypeInOlderVersions() throws Exception {
		for (int version = 1; version <= 3; version++) {
			int advId = 200 + version;
			// Versions 1 to 3 given a single type load banners but no pixels.
			AdvDBLoader.loadData(adsFile(version, advId), "", "UPLOAD", AdvDB.Type.BANNER_INFO);
			assertTrue(index(AdvDB.Type.BANNER_INFO).hasValue(advId + "-STD"));
			assertFalse(index(AdvDB.Type.PIXEL_INFO).hasValue(advId));
		}
		// A list holding only PIXEL_INFO loads pixels from a version-3 file.
		AdvDBLoader.loadData(adsFile(3, 300), "", "UPLOAD", Arrays.asList(AdvDB.Type.PIXEL_INFO));
		assertTrue(index(AdvDB.Type.PIXEL_INFO).hasValue(300));
	}

	@Test
	public void unsupportedParsesFail() throws Exception {
		// Version 1 with a type list, and version 4 with a single type, must both fail.
		expectLoadFailure(adsFile(1, 1), Arrays.asList(AdvDB.Type.BANNER_INFO));
		expectLoadFailure(adsFile(4, 1), AdvDB.Type.BANNER_INFO);
	}

	@Test
	public void secondLoadDropsEntriesTheFileNoLongerHas() throws Exception {
		load(ADS_V4, null);
		// After ADS_V4 and then a one-ad file, only ad 500's banner remains, and ADS_V4's name,
		// pixel and container pixel are gone.
		load(adsFile(4, 500), null);
		assertEquals(Collections.singleton("500-STD"), index(AdvDB.Type.BANNER_INFO).getAllValues().keySet());
		assertNull(index(AdvDB.Type.ADVNAME_INFO).getValue("Acme"));
		assertNull(index(AdvDB.Type.PIXEL_INFO).getValue(5));
		assertNull(PixelUtils.getContainerPixel("100", "1"));
	}

	@Test
	public void nonNumericAdIdFailsTheLoad() throws Exception {
		File f = adsFile(4, 1);
		// The ad id "x1" is not numeric.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("ad id=\"1\"", "ad id=\"x1\""));
		expectLoadFailure(f, null);
		// a container pixel without id is not built with the id of the pixel before it
		Files.writeString(f.toPath(), Files.readString(ADS_V4.toPath()).replace("<pixel id=\"13\"", "<pixel"));
		expectLoadFailure(f, null);
	}

	@Test
	public void parserInstanceStartsEachDocumentAfresh() throws Exception {
		AdvXMLParser[] parsers = {new AdvXMLParserV1(), new AdvXMLParserV2(), new AdvXMLParserV3(), new AdvXMLParserV4()};
		for (int i = 0; i < parsers.length; i++) {
			// Two ids per parser: advId for the single-type parse and advId + 1 for the full
			// parse.
			int advId = 700 + 2 * i;
			parsers[i].setTcmUploadTagPattern("UPLOAD");
			if (i < 3) {
				parsers[i].parseByType(adsFile(i + 1, advId).getPath(), AdvDB.Type.BANNER_INFO);
			} else {
				parsers[i].parseByType(adsFile(4, advId).getPath(), Arrays.asList(AdvDB.Type.BANNER_INFO));
			}
			// A full parse on the same instance loads the new pixel, and the earlier parse's
			// banner must not reappear.
			parsers[i].parse(adsFile(i + 1, advId + 1).getPath());
			assertTrue(index(AdvDB.Type.PIXEL_INFO).hasValue(advId + 1));
			assertFalse(index(AdvDB.Type.BANNER_INFO).hasValue(advId + "-STD"));
		}
	}

	@Test
	public void versionIsReadFromADottedSchemaPath() throws Exception {
		File f = adsFile(4, 800);
		// A URL whose path holds dots and underscores before ads_4.xsd must still give version 4.
		Files.writeString(f.toPath(), Files.readString(f.toPath()).replace("\"ads_4.xsd", "\"http://cdn.example.com/my_schemas/ads_4.xsd"));
		load(f, null);
		assertTrue(index(AdvDB.Type.PIXEL_INFO).hasValue(800));
		// A file naming no schema at all must fail the load.
		Files.writeString(f.toPath(), "<ads>\n\n\n\n<ad id=\"1\" name=\"a_b\"/>\n</ads>\n");
		expectLoadFailure(f, null);
	}

	@Test
	public void validatesAgainstTheInstalledSchema() throws Exception {
		// The test copies conf/ads_4.xsd to this fixed path before validating.
		Path schema = Paths.get("/opt/Tumri/ics/current/tomcat5/conf/ads_4.xsd");
		Files.createDirectories(schema.getParent());
		Files.copy(Paths.get("conf/ads_4.xsd"), schema, StandardCopyOption.REPLACE_EXISTING);

		AdvDBLoader.validateXML(ADS_V4);
		// a declared DTD is not fetched, in validation as in the load
		File withDtd = tmp.newFile();
		// A DOCTYPE naming a missing DTD must not fail either validation or the load.
		Files.writeString(withDtd.toPath(), Files.readString(ADS_V4.toPath()).replace("<ads ", "<!DOCTYPE ads SYSTEM \"missing.dtd\">\n<ads "));
		AdvDBLoader.validateXML(withDtd);
		load(withDtd, null);
		File bad = tmp.newFile();
		// Pixel 5 without its id must be refused.
		Files.writeString(bad.toPath(), Files.readString(ADS_V4.toPath()).replace("<pxl id=\"5\">", "<pxl>"));
		try {
			AdvDBLoader.validateXML(bad);
			fail("a pxl without id must be refused");
		} catch (AdvDBLoaderException expected) {
		}
	}

	/**
	 * Dispatches on the runtime type: a List goes to the list overload, and anything else,
	 * including null, is cast to a single type, so null selects the single-type overload with a
	 * null type.
	 */
	static void load(File f, Object types) throws AdvDBLoaderException {
		if (types instanceof List) {
			AdvDBLoader.loadData(f, "", "UPLOAD", (List<AdvDB.Type>) types);
		} else {
			AdvDBLoader.loadData(f, "", "UPLOAD", (AdvDB.Type) types);
		}
	}

	/**
	 * Passes only if load throws AdvDBLoaderException; a normal return reaches fail, and any other
	 * exception propagates and fails the test.
	 */
	static void expectLoadFailure(File f, Object types) {
		try {
			load(f, types);
			fail("load must fail");
		} catch (AdvDBLoaderException expected) {
		}
	}
}
