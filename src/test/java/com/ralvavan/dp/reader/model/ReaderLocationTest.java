package com.ralvavan.dp.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderLocationTest {

    @Test
    public void pageLocationIsDecodedAndEncodedBack() {
        // Of the four numbers, only the last three show in the getters and in getPath.
        String encoded = "readerLocation://0/2/1/3";
        PagePositionLocation location = (PagePositionLocation) ReaderLocation.decode(encoded);

        assertEquals(2, location.getNumSection());
        assertEquals(1, location.getNumSpread());
        assertEquals(3, location.getNumPage());
        assertEquals("2/1/3", location.getPath());
        assertEquals(encoded, location.encode());

        // A location built from numbers, or changed, is encoded as it stands
        PagePositionLocation page = new PagePositionLocation(1, 4, 0);
        // Comparing with equals shows that a location built from numbers, once encoded and
        // decoded, equals the original.
        assertEquals(page, ReaderLocation.decode(page.encode()));
        location.setNumSpread(5);
        assertEquals(location, ReaderLocation.decode(location.encode()));
    }

    @Test
    public void anchorLocationKeepsItsName() {
        // An anchor location is made from its type constant, and then given its name as its
        // location.
        ReaderLocation anchor = ReaderLocation.createReaderLocation(ReaderLocation.LOCATION_TYPE_ANCHOR);
        anchor.setLocation("chapter-2");

        ReaderLocation location = ReaderLocation.decode(anchor.encode());
        assertTrue(location instanceof AnchorLocation);
        assertEquals("chapter-2", ((AnchorLocation) location).getAnchorName());
    }

    @Test
    public void textWithoutPrefixOrDividerGivesNoLocation() {
        assertNull(ReaderLocation.decode("0/1/2/3"));
        // The prefix followed by a single number, with no divider, still gives null.
        assertNull(ReaderLocation.decode("readerLocation://0"));
    }
}
