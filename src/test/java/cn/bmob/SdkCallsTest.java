/*
 * Tests BmobQuery, BmobObject and BmobFile calls against tables filled directly in the stub. This
 * covers filters, or, sorting and paging, distance queries, the encoding of each value type,
 * background callbacks, the cache-then-network policy, and argument checks made before any
 * request. Results are compared as the list of "name" values in the order returned, so unsorted
 * cases expect rows in insertion order. All tests but the last four call startApp first, because
 * SDK calls need the server set by launch.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest extends Host {

	/**
	 * find() runs synchronously and throws BmobException on failure.
	 */
	private List<String> names(BmobQuery query) throws BmobException {
		List<String> names = new ArrayList<String>();
		for (BmobObject o : query.find()) {
			names.add(o.getString("name"));
		}
		return names;
	}

	private BmobQuery scores() {
		return new BmobQuery("T_Scores");
	}

	@Test
	public void queriesFilterSortAndPageOnTheServer() throws Exception {
		startApp();
		String[] rows = { "{name:'a',score:10,tag:'red'}", "{name:'b',score:20,tag:'blue'}",
				"{name:'c',score:30,tag:'red'}", "{name:'d',score:40}" };
		for (String row : rows) {
			stub.insert("T_Scores", new JSONObject(row));
		}

		assertEquals(Arrays.asList("a", "c"), names(scores().whereEqualTo("tag", "red")));
		// Row d has no tag at all and still matches "not equal to red".
		assertEquals(Arrays.asList("b", "d"), names(scores().whereNotEqualTo("tag", "red")));
		// 10 < score <= 30 keeps b (20) and c (30).
		assertEquals(Arrays.asList("b", "c"), names(scores().whereGreaterThan("score", 10).whereLessThanOrEqualTo("score", 30)));
		// 10 <= score < 30 keeps a (10) and b (20).
		assertEquals(Arrays.asList("a", "b"), names(scores().whereGreaterThanOrEqualTo("score", 10).whereLessThan("score", 30)));
		// The value "z" matches no row and causes no error.
		assertEquals(Arrays.asList("a", "d"), names(scores().whereContainedIn("name", Arrays.asList("a", "d", "z"))));
		assertEquals(Arrays.asList("b", "c"), names(scores().whereNotContainedIn("name", Arrays.asList("a", "d"))));
		assertEquals(Arrays.asList("b"), names(scores().whereStartsWith("tag", "bl")));
		assertEquals(Arrays.asList("a", "c"), names(scores().whereEndsWith("tag", "ed")));
		assertEquals(Arrays.asList("b"), names(scores().whereContains("tag", "lu")));
		// The pattern ^r.d$ matches "red" but not "blue", and row d has no tag to match.
		assertEquals(Arrays.asList("a", "c"), names(scores().whereMatches("tag", "^r.d$")));
		// Both conditions must hold: "blue" has both 'l' and 'e', while "red" has no 'l'.
		assertEquals(Arrays.asList("b"), names(scores().whereContains("tag", "l").whereAndContains("tag", "e")));
		// a matches by name and d by score 40 > 35; the union still comes back in insertion order.
		assertEquals(Arrays.asList("a", "d"), names(BmobQuery.or(Arrays.asList(
				scores().whereEqualTo("name", "a"), scores().whereGreaterThan("score", 35)))));
		// Red with score above 20 gives c, and the second part gives b.
		assertEquals(Arrays.asList("b", "c"), names(BmobQuery.or(Arrays.asList(
				scores().whereEqualTo("tag", "red").whereGreaterThan("score", 20), scores().whereEqualTo("name", "b")))));

		BmobQuery page = scores().orderByDescending("score");
		page.setSkip(1);
		page.setLimit(2);
		// Descending order is d, c, b, a; skip 1 drops d and limit 2 keeps c and b.
		assertEquals(Arrays.asList("c", "b"), names(page));
		assertEquals(Arrays.asList("a", "b", "c", "d"), names(scores().orderByAscending("score")));
	}

	@Test
	public void geoQueriesKeepWithinTheDistance() throws Exception {
		startApp();
		// 0.009 degrees of latitude north of "here" is about 1 km, and 0.9 degrees is about 100
		// km. 10 km therefore keeps only the first row, while 70 miles (about 113 km) keeps both.
		stub.insert("T_Places", new JSONObject("{name:'1km',location:{__type:'GeoPoint',latitude:22.509,longitude:113.93}}"));
		stub.insert("T_Places", new JSONObject("{name:'100km',location:{__type:'GeoPoint',latitude:23.4,longitude:113.93}}"));
		BmobGeoPoint here = new BmobGeoPoint(22.5, 113.93);

		assertEquals(Arrays.asList("1km"), names(new BmobQuery("T_Places").whereWithinKilometers("location", here, 10)));
		assertEquals(Arrays.asList("1km", "100km"), names(new BmobQuery("T_Places").whereWithinMiles("location", here, 70)));
	}

	@Test
	public void anObjectRoundTripsEveryValueType() throws Exception {
		startApp();
		File doc = sdcard("/sdcard/doc.txt", "doc");
		BmobFile file = new BmobFile("T_Types", doc);
		// Saved first so it has a url when the object refers to it.
		file.save();
		BmobObject owner = new BmobObject("T_Owner");
		owner.put("name", "o");
		BmobObject o = new BmobObject("T_Types");
		// owner is never saved on its own; its name comes back through the stored owner field
		// below.
		o.put("owner", owner);
		o.put("title", "t");
		o.put("count", 3);
		o.put("done", true);
		o.put("place", new BmobGeoPoint(1.5, 2.5));
		o.put("when", new Date(0));
		o.put("meta", new JSONObject("{k:'v'}"));
		o.put("tags", new JSONArray("['a','b']"));
		o.put("doc", file);
		o.put("extra", "x");
		o.save();
		// Putting these values again and saving a second time sends them through an update of the
		// existing row rather than the first insert.
		o.put("place", new BmobGeoPoint(1.5, 2.5));
		o.put("doc", file);
		o.put("meta", new JSONObject("{k:'v'}"));
		o.save();

		BmobObject back = new BmobQuery("T_Types").get(o.getObjectId());
		assertEquals("t", back.getString("title"));
		assertEquals(3, back.getInt("count"));
		assertTrue(back.getBoolean("done"));
		assertEquals(2.5, back.getBmobGeoPoint("place").getLongitude(), 0);
		// A Date is read back as its ISO text through getString.
		assertEquals("1970-01-01T00:00:00.000Z", back.getString("when"));
		assertEquals("v", back.getJSONObject("meta").getString("k"));
		assertEquals(2, back.getJSONArray("tags").length());
		assertEquals(file.getFileUrl(), back.getBmobFile("doc").getFileUrl());
		assertEquals(o.getCreatedAt(), back.getCreatedAt());
		assertEquals("o", back.getBmobObject("owner").getString("name"));

		back.remove("extra");
		back.put("count", 4);
		back.put("when", new Date(86400000));
		back.put("meta", new JSONObject("{k:'w'}"));
		back.save();
		// The raw stored row shows the wire form: type wrappers for the point, the array, the date
		// and the object.
		JSONObject row = stub.rows("T_Types").get(0);
		assertFalse(row.has("extra"));
		assertEquals(4, row.getInt("count"));
		assertEquals("GeoPoint", row.getJSONObject("place").getString("__type"));
		assertEquals("Arrays", row.getJSONObject("tags").getString("__type"));
		// Date(86400000) is one day after the epoch.
		assertEquals("1970-01-02T00:00:00.000Z", row.getJSONObject("when").getString("iso"));
		assertEquals("w", row.getJSONObject("meta").getJSONObject("obj").getString("k"));
		BmobObject merged = new BmobObject("T_Types");
		// The owner field as stored becomes the pointer named "boss", and getBmobObject reads the
		// name back through it.
		merged.mergeObject(new JSONObject().put("pointers", new JSONObject().put("boss", row.getJSONObject("owner"))), false);
		assertEquals("o", merged.getBmobObject("boss").getString("name"));
		back.delete();
		assertEquals(0, stub.rows("T_Types").size());
		// A missing id gives null, not an exception.
		assertNull(new BmobQuery("T_Types").get(o.getObjectId()));
	}

	@Test
	public void backgroundCallsReportThroughTheirCallbacks() throws Exception {
		startApp();
		final BmobObject o = new BmobObject("T_Async");
		o.put("num", 1);
		// Callbacks may run on another thread, so the result is passed back through an
		// AtomicReference.
		final AtomicReference<Object> result = new AtomicReference<Object>();
		o.saveInBackground(new SaveCallback() {
			public void done(BmobException e) {
				result.set(e == null ? "saved" : e);
			}
		});
		await(() -> result.get() != null);
		assertEquals("saved", result.get());

		result.set(null);
		new BmobQuery("T_Async").getInBackground(o.getObjectId(), new GetCallback() {
			public void done(BmobObject object, BmobException e) {
				result.set(object);
			}
		});
		await(() -> result.get() != null);
		assertEquals(1, ((BmobObject) result.get()).getInt("num"));

		result.set(null);
		o.deleteInBackground(new DeleteCallback() {
			public void done(BmobException e) {
				result.set(e == null ? "deleted" : e);
			}
		});
		await(() -> result.get() != null);
		assertEquals("deleted", result.get());
		result.set(null);
		// Deleting the same id a second time fails, and the error names the missing row.
		o.deleteInBackground(new DeleteCallback() {
			public void done(BmobException e) {
				result.set(e);
			}
		});
		await(() -> result.get() != null);
		assertTrue(result.get().toString().contains("No row " + o.getObjectId()));
	}

	@Test
	public void cacheThenNetworkAnswersFromTheCacheFirst() throws Exception {
		startApp();
		stub.insert("T_Cached", new JSONObject("{name:'a'}"));
		BmobQuery query = new BmobQuery("T_Cached");
		// The policy is set through reflection rather than a setter.
		ReflectionHelpers.setField(query, "cachePolicy", BmobQuery.CachePolicy.CACHE_THEN_NETWORK);
		// Callbacks arrive from background threads, so the list is synchronized.
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		FindCallback callback = new FindCallback() {
			public void done(List<BmobObject> objects, BmobException e) {
				answers.add(e == null ? "rows " + objects.size() : e.getMessage());
			}
		};
		query.findInBackground(callback);
		// Each find answers twice, from the cache and then from the network. The first call misses
		// the cache and then finds 1 row. After b is inserted, the cache still gives 1 row and the
		// network gives 2.
		await(() -> answers.size() == 2);
		stub.insert("T_Cached", new JSONObject("{name:'b'}"));
		query.findInBackground(callback);
		await(() -> answers.size() == 4);
		assertEquals(Arrays.asList("results not cached", "rows 1", "rows 1", "rows 2"), answers);
	}

	@Test
	public void mergeObjectDecodesEachType() throws Exception {
		BmobObject o = new BmobObject("T_Types");
		// Passing true makes the call read the fields inside "data", and _id becomes the objectId.
		o.mergeObject(new JSONObject("{data:{_id:'x1',createdAt:'c',"
				+ "place:{__type:'GeoPoint',latitude:1,longitude:2},"
				+ "doc:{__type:'File',filename:'f',group:'g',url:'http://h/f'},"
				+ "when:{__type:'Date',iso:'2020-01-02T00:00:00.000Z'},"
				+ "meta:{__type:'Objects',obj:{k:1}},tags:{__type:'Arrays',arr:[1,2]},n:5}}"), true);

		assertEquals("x1", o.getObjectId());
		assertEquals("c", o.getUpdatedAt());
		assertEquals(1, o.getBmobGeoPoint("place").getLatitude(), 0);
		assertEquals("g", o.getBmobFile("doc").getGroup());
		assertEquals("http://h/f", o.getBmobFile("doc").getFileUrl());
		// A Date wrapper decodes to its ISO text.
		assertEquals("2020-01-02T00:00:00.000Z", o.getString("when"));
		assertEquals(1, o.getJSONObject("meta").getInt("k"));
		assertEquals(2, o.getJSONArray("tags").length());
		assertEquals(5, o.getInt("n"));
	}

	@Test
	public void putChecksTheNameTheValueAndItsType() {
		BmobObject o = new BmobObject("T_Types");
		o.put("ab", 1);
		// Rejected names are null, a single character (although "ab" is accepted), "_id", a
		// leading digit, and a hyphen.
		String[] badNames = { null, "a", "_id", "1abc", "a-b" };
		for (String name : badNames) {
			try {
				o.put(name, 1);
				fail("name " + name);
			} catch (IllegalArgumentException expected) {
			}
		}
		// Rejected values are null, a plain Object, and a BmobFile built empty without saving.
		Object[] badValues = { null, new Object(), new BmobFile() };
		for (Object value : badValues) {
			try {
				o.put("field", value);
				fail("value " + value);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void orRefusesMixedClassesAnEmptyListAndPagedParts() {
		List<List<BmobQuery>> bad = new ArrayList<List<BmobQuery>>();
		bad.add(Arrays.asList(new BmobQuery("A"), new BmobQuery("B")));
		bad.add(new ArrayList<BmobQuery>());
		BmobQuery limited = new BmobQuery("A");
		// Setting a limit, even to 0, is enough to make or refuse the query, as is a skip or a
		// sort order.
		limited.setLimit(0);
		bad.add(Arrays.asList(limited));
		BmobQuery skipped = new BmobQuery("A");
		skipped.setSkip(1);
		bad.add(Arrays.asList(skipped));
		bad.add(Arrays.asList(new BmobQuery("A").orderByAscending("n")));
		for (List<BmobQuery> queries : bad) {
			try {
				BmobQuery.or(queries);
				fail("or of " + queries.size());
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void deleteWithoutIdAndABadTableFailBeforeAnyRequest() throws Exception {
		try {
			new BmobObject("T_Types").delete();
			fail();
		} catch (BmobException e) {
			// No server was set up in this test, so both checks fail before any request is made.
			assertEquals("BmobException 999: Delete the target _id is empty.", e.toString());
		}
		try {
			new BmobObject("1bad").save();
			fail();
		} catch (BmobException e) {
			// A table name that starts with a digit is refused.
			assertTrue(e.getMessage().contains("table name"));
		}
	}
}
