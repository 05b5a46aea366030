/*
 * Tests MapBasedConverter through a small Entry record. EntryMapper writes the fields into a map
 * with putRaw and putConverted, and reads them back with requireTyped, requireConverted and
 * getConverted, using UUID, list and map converters. One test round-trips a full record. The other
 * checks that decode and fromRaw reject a wrongly typed name and an unparseable id with
 * SyncException2.
 */
package app.db.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import app.db.codec.UuidCodec;

import com.sylalor.colornote.sync.SyncException2;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MapBasedConverterTest {
    static class Entry {
        String name;
        UUID id;
        List<UUID> links;
        Map<String, Integer> counts;
    }

    static class EntryMapper extends MapBasedConverter<Entry> {
        /**
         * Each UUID in links is converted through UuidCodec; erasedView supplies the untyped form
         * that putConverted and requireConverted take.
         */
        final ListConverter<String, UUID> links = ListConverter.wrap(UuidCodec.instance);
        /**
         * Identity converters on keys and values, so counts stays a map from String to Integer.
         */
        final MapConverter<String, Integer, String, Integer> counts =
                MapConverter.of(new IdentityConverter<String>(), new IdentityConverter<Integer>());

        @Override
        public void fill(Entry v, Map<String, Object> map) {
            putRaw(map, "name", v.name);
            putConverted(map, "id", v.id, UuidCodec.instance);
            putConverted(map, "links", v.links, links.erasedView());
            putConverted(map, "counts", v.counts, counts.erasedView());
        }

        @Override
        public Entry decode(Map<String, Object> data) throws SyncException2 {
            Entry e = new Entry();
            e.name = requireTyped(data, "name", String.class);
            e.id = requireConverted(data, "id", UuidCodec.instance);
            e.links = requireConverted(data, "links", links.erasedView());
            // counts is read with getConverted rather than a require method, so the second test's
            // map, which has no "counts", is not refused on that account.
            e.counts = getConverted(data, "counts", counts.erasedView());
            return e;
        }
    }

    @Test
    public void recordRoundTripsWithNestedFields() {
        Entry in = new Entry();
        in.name = "groceries";
        in.id = UUID.randomUUID();
        in.links = Arrays.asList(UUID.randomUUID(), UUID.randomUUID());
        in.counts = new HashMap<>();
        in.counts.put("open", 3);

        EntryMapper mapper = new EntryMapper();
        Map<String, Object> raw = mapper.toRaw(in);
        // Checks the stored form: the id is kept as its UUID text.
        assertEquals(in.id.toString(), raw.get("id"));
        Entry out = mapper.fromRaw(raw);

        assertEquals(in.name, out.name);
        assertEquals(in.id, out.id);
        assertEquals(in.links, out.links);
        assertEquals(in.counts, out.counts);
    }

    @Test
    public void wrongTypedFieldIsRefused() {
        EntryMapper mapper = new EntryMapper();
        Map<String, Object> raw = new HashMap<>();
        // name is an Integer, so requireTyped for String fails even though id and links, an empty
        // list, are valid.
        raw.put("name", 42);
        raw.put("id", UUID.randomUUID().toString());
        raw.put("links", Arrays.asList());
        assertThrows(SyncException2.class, () -> mapper.decode(raw));
        // getTyped gives null for a value of the wrong type, where requireTyped throws.
        assertNull(mapper.getTyped(raw, "name", String.class));

        raw.put("name", "x");
        // With name corrected, only the malformed id text is left to fail, this time through
        // fromRaw.
        raw.put("id", "not-a-uuid");
        assertThrows(SyncException2.class, () -> mapper.fromRaw(raw));
    }
}
