/*
 * Checks the dataStorage bridge's set, replace, remove and prefix removal. It also checks that
 * stored items and purchases stay in the database after the activity is destroyed.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Test
	public void itemsAreSetReplacedAndRemoved() {
		WorkActivity.DataStorage storage = (WorkActivity.DataStorage)new Started().bridge("dataStorage");
		assertNull(storage.getItem("theme"));
		storage.setItem("theme", "day");
		// The second set replaces the first value under the same key.
		storage.setItem("theme", "night");
		assertEquals("night", storage.getItem("theme"));
		storage.removeItem("theme");
		assertNull(storage.getItem("theme"));
	}

	@Test
	public void prefixRemovalSparesOtherKeys() {
		WorkActivity.DataStorage storage = (WorkActivity.DataStorage)new Started().bridge("dataStorage");
		storage.setItem("read_1", "a");
		storage.setItem("read_2", "b");
		// readX3 differs from the prefix only where the prefix has _, so keeping it shows _ is
		// matched literally.
		storage.setItem("readX3", "c");
		storage.setItem("shelf", "d");
		storage.removeItemByPrefix("read_");
		assertNull(storage.getItem("read_1"));
		assertNull(storage.getItem("read_2"));
		assertEquals("c", storage.getItem("readX3"));
		assertEquals("d", storage.getItem("shelf"));
	}

	@Test
	public void storeAndPurchasesOutliveTheActivity() {
		Started first = new Started();
		((WorkActivity.DataStorage)first.bridge("dataStorage")).setItem("last", "7");
		first.api.saveBuyRecord(3, 12, "k");
		// The second Started opens the same database file, so what the first one saved is read
		// back.
		first.controller.pause().stop().destroy();
		Started again = new Started();
		assertEquals("7", ((WorkActivity.DataStorage)again.bridge("dataStorage")).getItem("last"));
		assertTrue(again.api.readBuyRecord(3, 12));
	}

	@Test
	public void purchaseCountsForItsChapterOnly() {
		WorkActivity.MsxfApi api = new Started().api;
		api.saveBuyRecord(3, 12, "k");
		assertTrue(api.readBuyRecord(3, 12));
		assertFalse(api.readBuyRecord(3, 13));
		assertFalse(api.readBuyRecord(4, 12));
		// A purchase for book 0 is not recorded as bought.
		api.saveBuyRecord(0, 1, "k");
		assertFalse(api.readBuyRecord(0, 1));
	}
}
