/*
 * Builds query conditions for one named collection and runs them through a "find" BmobCommand. The
 * where map holds each key's plain value or a JSONObject of operators, plus optional "$and" and
 * "$or" arrays; order holds 1 or -1 per key; limit and skip are sent only when set.
 * makeFindCommand turns this state into the keys c, data, l, p and o. find and findInBackground
 * perform that command, and convertFindResponse turns its "r" array into BmobObjects.
 * currentCommand is written by findFromNetwork and get, and the background tasks set it back to
 * null.
 */
package cn.bmob;

import cn.bmob.util.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobQuery {

	/**
	 * Both policies fetch from the network. CACHE_THEN_NETWORK also makes findInBackground read
	 * the cache first, and makes findFromNetwork pass true to perform.
	 */
	public enum CachePolicy {
		IGNORE_CACHE, CACHE_THEN_NETWORK,
	}

	/**
	 * 新建用户查询对象
	 * 
	 * @return
	 */
	public static BmobQuery getUserQuery() {
		return new BmobQuery("_User");
	}

	/**
	 * Or操作。
	 * 
	 * 通过将query结果拼接成jsonarray，最后合并到where条件中。
	 * 
	 * @param queries
	 * @return
	 */
	public static BmobQuery or(List<BmobQuery> queries) {
		// Only the first class name found is kept; each later query must have the same class name
		// or an IllegalArgumentException is thrown.
		List<BmobQuery> builtQueries = new ArrayList<BmobQuery>();
		String className = null;

		for (int i = 0; i < queries.size(); i++) {
			if ((className != null)
					&& !queries.get(i).className.equals(className)) {
				throw new IllegalArgumentException(
						"All of the queries in an or query must be on the same class ");
			}
			className = queries.get(i).className;
			builtQueries.add(queries.get(i));
		}
		// An empty list never enters the loop and fails here instead.
		if (builtQueries.size() == 0) {
			throw new IllegalArgumentException(
					"Can't take an or of an empty list of queries");
		}
		// The combined query uses the shared class name, and whereSatisfiesAnyOf rejects any sub
		// query that has a limit, a skip or an order.
		BmobQuery query = new BmobQuery(className);
		return query.whereSatisfiesAnyOf(builtQueries);
	}

	private String className; // The name of the Bmob Collection we want to
								// query.
	private HashMap<String, Object> where;
	private HashMap<String, Object> order;
	/**
	 * -1 means no limit, and makeFindCommand then leaves "l" out.
	 */
	private int limit;
	/**
	 * 0 means no skip; only positive values are sent as "p".
	 */
	private int skip;
	private CachePolicy cachePolicy; // Our cache policy.

	/**
	 * The last command started by findFromNetwork or get; the background tasks clear it only when
	 * their run returns normally.
	 */
	private BmobCommand currentCommand = null;

	/**
	 * 构造函数
	 * 
	 * @param theClassName
	 *            这个class的名字
	 */
	public BmobQuery(String theClassName) {
		this.className = theClassName;
		this.limit = -1;
		this.skip = 0;
		this.where = new HashMap<String, Object>();
		this.order = new HashMap<String, Object>();
		this.cachePolicy = CachePolicy.IGNORE_CACHE;
	}

	/**
	 * 将JSON中嵌套的子查询编码为查询参数
	 * @param value
	 * @return
	 * @throws JSONException
	 */
	private Object maybeEncodeSubQueries(final Object value)
			throws JSONException {
		// Values that are not a JSONObject are returned unchanged.
		if (!(value instanceof JSONObject)) {
			return value;
		}

		final JSONObject json = (JSONObject) value;
		// The JSONObject is changed in place: a BmobQuery value becomes its getFindParams output
		// with "data" renamed to "where", and a nested JSONObject is walked recursively.
		for (final Iterator<String> it = json.keys(); it.hasNext();) {
			final String key = it.next();

			final Object object = json.opt(key);
			if (object instanceof BmobQuery) {
				final BmobQuery subQuery = (BmobQuery) object;
				JSONObject encodedSubQuery = subQuery.getFindParams();
				if (!encodedSubQuery.isNull("data")) {
					encodedSubQuery.put("where", encodedSubQuery.get("data"));
					encodedSubQuery.remove("data");
				}
				// The class name is removed and put back under the same key.
				encodedSubQuery.put("c", encodedSubQuery.remove("c"));
				json.put(key, encodedSubQuery);
			} else if (object instanceof JSONObject) {
				json.put(key, maybeEncodeSubQueries(object));
			}
		}
		return json;
	}

	/**
	 * Produces the same c, data, l, p and o layout as makeFindCommand, but as a plain JSONObject,
	 * and it treats a "$or" entry as a list of sub queries.
	 */
	private JSONObject getFindParams() {
		JSONObject params = new JSONObject();
		try {
			// Build the basic query params.
			params.put("c", this.className);

			// Create a version of our 'where' query that encodes the inner
			// sub queries
			JSONObject encodedWhere = new JSONObject();

			// Go through all of the keys in the where clause and build it.
			for (String key : where.keySet()) {
				if (key.equals("$or")) {
					@SuppressWarnings("unchecked")
					List<BmobQuery> queries = (List<BmobQuery>) where.get(key);
					JSONArray ors = new JSONArray();

					// The same limit, skip and order rules as whereSatisfiesAnyOf are checked;
					// each sub query adds its own data object to the array.
					for (BmobQuery q : queries) {
						if (q.limit >= 0) {
							throw new IllegalArgumentException(
									"Cannot have limits in sub queries of an 'OR' query");
						}
						if (q.skip > 0) {
							throw new IllegalArgumentException(
									"Cannot have skips in sub queries of an 'OR' query");
						}
						if (q.order != null && q.order.size() > 0) {
							throw new IllegalArgumentException(
									"Cannot have an order in sub queries of an 'OR' query");
						}

						JSONObject subParams = q.getFindParams();
						if (!subParams.isNull("data")) {
							ors.put(subParams.get("data"));
						} else {
							ors.put(new JSONObject());
						}
					}
					encodedWhere.put(key, ors);
				} else {
					Object value = where.get(key);
					Object encodedValue = Bmob.maybeReferenceAndEncode(value);
					encodedWhere.put(key, encodedValue);
				}
			}
			
			// 这是查询条件，固定在data中。
			params.put("data", encodedWhere);

			// 一次返回多少条。
			if (limit >= 0) {
				params.put("l", limit);
			}
			
			// 设置skip。
			if (skip > 0) {
				params.put("p", skip);
			}
			
			// 是否排序。
			if (order != null) {
				// order is set in the constructor and never set to null, so "o" is always sent, as
				// {} when no sort was requested.
				JSONObject orderVal = new JSONObject();
				for (String key : order.keySet()) {
					Object value = order.get(key);
					orderVal.put(key, value);
				}
				params.put("o", orderVal);
			}

			return params;
		} catch (JSONException e) {
			// The JSONException is rethrown unchecked, keeping only its message.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 将参数等，notify到BmobCommand. 其实就是相当于传递参数的。
	 * @return BmobCommand的对象。
	 */
	private BmobCommand makeFindCommand() {
		// Every where value, including the "$or" and "$and" arrays, passes through
		// Bmob.maybeReferenceAndEncode before it is sent under "data".
		BmobCommand command = new BmobCommand("find");
		command.enableRetrying();
		command.put("c", className);
		try {
			// Create a version of our 'where' query that encodes the inner
			// sub queries
			JSONObject encodedWhere = new JSONObject();

			// Go through all of the keys in the where clause and build it.
			for (String key : where.keySet()) {
				Object value = where.get(key);
				encodedWhere.put(key, Bmob.maybeReferenceAndEncode(value));
			}
			command.put("data", encodedWhere);

			// With the default limit of -1 no "l" is sent; setLimit(0) sends l:0.
			if (limit >= 0) {
				command.put("l", limit);
			}
			if (skip > 0) {
				command.put("p", skip);
			}
			if (order != null) {
				JSONObject orderVal = new JSONObject();
				for (String key : order.keySet()) {
					Object value = order.get(key);
					orderVal.put(key, value);
				}
				command.put("o", orderVal);
			}			
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		return command;
	}

	// 将查询结果转为list。
	private ArrayList<BmobObject> convertFindResponse(JSONObject json)
			throws JSONException {
		ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
		// Each element of "r" becomes a new BmobObject of this query's class, merged with the flag
		// false.
		JSONArray results = json.getJSONArray("r");
		if (results != null) {
			for (int i = 0; i < results.length(); ++i) {
				BmobObject o = BmobObject.build(this.className);
				o.mergeObject(results.getJSONObject(i), false);
				answer.add(o);
			}
			return answer;
		}
		return answer;
	}

	/**
	 * 根据缓存策略确定find: 两种策略都从网络获取。
	 * 
	 * @param policy
	 * @return
	 * @throws BmobException
	 */
	private ArrayList<BmobObject> findWithCachePolicy(CachePolicy policy)
			throws BmobException {
		// The policy argument only picks the branch; whether perform uses the cache depends on the
		// cachePolicy field read in findFromNetwork.
		switch (policy) {
		case IGNORE_CACHE: {
			return findFromNetwork();
		}
		case CACHE_THEN_NETWORK: {
			return findFromNetwork();
		}
		default: {
			throw new RuntimeException("Unknown cache policy: " + cachePolicy);
		}
		}
	}

	/**
	 * 从缓存中查询。
	 * 
	 * @return
	 * @throws BmobException
	 */
	private ArrayList<BmobObject> findFromCache() throws BmobException {
		// The key comes from a freshly built find command, so any change to the where, limit, skip
		// or order state gives a different key.
		final String cacheKey = makeFindCommand().getCacheKey();

		final Object cachedJSON = Bmob.jsonFromKeyValueCache(cacheKey);
		if (cachedJSON == null) {
			// All three cache failures use code 120, so callers tell them apart only by message.
			throw new BmobException(120, "results not cached");
		}
		if (!(cachedJSON instanceof JSONObject)) {
			throw new BmobException(120, "Cache contains the wrong data type.");
		}
		final JSONObject response = (JSONObject) cachedJSON;
		try {
			return convertFindResponse(response);
		} catch (JSONException exception) {
			throw new BmobException(120, "the cache contains corrupted json");
		}
	}

	/**
	 * 从网络查询喔。
	 * 
	 * @return
	 * @throws BmobException
	 */
	private ArrayList<BmobObject> findFromNetwork() throws BmobException {
		// Kept in a local too, as another background run on this query may replace or clear it.
		BmobCommand command = currentCommand = makeFindCommand();
		ArrayList<BmobObject> answer = new ArrayList<BmobObject>();
		if (command == null)
			return answer;
		// True only for CACHE_THEN_NETWORK.
		boolean cache = this.cachePolicy != CachePolicy.IGNORE_CACHE;
		JSONObject response = command.perform(cache);
		DebugLog.log("查询接口返回的数据：" + response.toString());
		try {
			return convertFindResponse(response);
		} catch (JSONException e) {
			// The JSONException is replaced by a fixed message, so the parse error's own message
			// is lost.
			throw new RuntimeException("--------------报错信息-----------------");
		}
	}

	/**
	 * 同步方法阻塞调用
	 * 
	 * @return
	 * @throws BmobException
	 */
	public ArrayList<BmobObject> find() throws BmobException {
		// Blocks the calling thread until the network round trip finishes.
		return findWithCachePolicy(this.cachePolicy);
	}

	/**
	 * 异步查询的接口。
	 * 
	 * 将findWithCachePolicy(cachePolicy)通过findTask来异步做，结果通过FindCallback回调。
	 * 
	 * @param callback
	 */
	public void findInBackground(FindCallback callback) {
		CachePolicy callbackCachePolicy = cachePolicy;
		// 如果cachePolicy是先使用缓存，那么先在本线程读缓存，再在后台用网络（cacheThenNetwork）.
		if (cachePolicy == CachePolicy.CACHE_THEN_NETWORK) {
			try {
				ArrayList<BmobObject> objects = findFromCache();
				callback.done(objects, null);
			} catch (BmobException exception) {
				callback.done(null, exception);
			}
			callbackCachePolicy = CachePolicy.CACHE_THEN_NETWORK;
		}
		final CachePolicy finalCachePolicy = callbackCachePolicy;

		BackgroundTask findTask = new BackgroundTask(callback) {
			public List<BmobObject> run() throws BmobException {
				// Runs on the background thread; the result or exception reaches the callback
				// through BackgroundTask.
				List<BmobObject> list = findWithCachePolicy(finalCachePolicy);
				currentCommand = null;
				return list;
			}
		};
		BackgroundTask.executeTask(findTask);
	}

	/**
	 * 根据id查询
	 * 这里又没有cache的。
	 * @param theObjectId
	 * @return
	 * @throws BmobException
	 */
	public BmobObject get(final String theObjectId)
			throws BmobException {
		return get(theObjectId, true);
	}

	protected BmobObject get(final String theObjectId, boolean notifyDone)
			throws BmobException {
		BmobObject o = BmobObject.build(this.className);
		// No cache is consulted; the command goes out with a data object that holds only _id.
		BmobCommand command = currentCommand = new BmobCommand("find");
		command.enableRetrying();
		command.put("c", this.className);
		// Build the criteria for searching for a given object id.
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("_id", theObjectId);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		command.put("data", jobj);
		JSONObject answer = command.perform();
		JSONObject row = null;
		try {
			JSONArray rows = answer.getJSONArray("r");
			// Only the first returned row is used; with no rows the method returns null.
			if (rows.length() > 0) {
				row = rows.getJSONObject(0);
				o.mergeObject(row, false);
			} else {
				o = null;
			}
		} catch (JSONException e) {
			// On a malformed response the stack trace is printed and the unmerged object built
			// above is returned.
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * 异步查询喔,通过BackgroundTask
	 * @param objectId
	 * @param callback
	 */
	public void getInBackground(String objectId, GetCallback callback) {
		final String finalObjectId = objectId;

		BackgroundTask getTask = new BackgroundTask(callback) {
			public BmobObject run() throws BmobException {
				// Passes false for notifyDone.
				BmobObject object = BmobQuery.this.get(finalObjectId, false);
				currentCommand = null;
				return object;
			}
		};
		BackgroundTask.executeTask(getTask);
	}

	/**
	 * 将key和condition的关系保存。
	 * @param key
	 * @param condition
	 * @param value
	 */
	private void addCondition(String key, String condition, Object value) {
		// Several operators on one key share a single JSONObject. For example,
		// whereGreaterThan("age",18) followed by whereLessThan("age",30) gives
		// age:{$gt:18,$lt:30}.
		JSONObject conditions = null;
		value = Bmob.maybeReferenceAndEncode(value);
		if (where.containsKey(key)) {
			Object existing = this.where.get(key);
			// A plain value set earlier by whereEqualTo is not a JSONObject, so it is dropped and
			// replaced by a new operator object; repeating an operator overwrites its value.
			if (existing instanceof JSONObject) {
				conditions = (JSONObject) existing;
			}
		}
		if (conditions == null)
			conditions = new JSONObject();
		try {
			conditions.put(condition, value);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		where.put(key, conditions);
	}

	/**
	 * Lets the same operator apply twice to one key. If the key's object already has this
	 * operator, that whole object moves into "$and" as {key:existing}. For example,
	 * whereContains("name","a") then whereAndContains("name","b") gives
	 * $and:[{name:{$regex:Q(a)}},{name:{$regex:Q(b)}}].
	 */
	private void addAndCondition(String key, String condition, Object value) {
		JSONArray arr = null;
		if (where.containsKey("$and")) {
			Object existing = this.where.get("$and");
			if (existing instanceof JSONArray) {
				arr = (JSONArray) existing;
			}
		}
		if (arr == null)
			arr = new JSONArray();
		if (where.containsKey(key)) {
			Object existing = where.get(key);
			if (existing instanceof JSONObject) {
				JSONObject obj = (JSONObject) existing;
				if (obj.has(condition)) {
					// 先移除
					where.remove(key);
					try {
						JSONObject ob = new JSONObject();
						ob.put(key, existing);
						arr.put(ob);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		try {
			JSONObject ob = new JSONObject();
			JSONObject subobj = new JSONObject();
			// The value is stored as given, without Bmob.maybeReferenceAndEncode.
			subobj.put(condition, value);
			ob.put(key, subobj);
			arr.put(ob);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		where.put("$and", arr);
	}

	public BmobQuery whereEqualTo(String key, Object value) {
		// Dates are converted through Bmob.dateToObject. The plain value replaces any operator
		// object already stored for this key.
		if (value instanceof Date) {
			value = Bmob.dateToObject((Date) value);
		}
		where.put(key, value);
		return this;
	}
	
	public BmobQuery whereNotEqualTo(String key, Object value) {
		addCondition(key, "$ne", value);
		return this;
	}

	public BmobQuery whereGreaterThan(String key, Object value) {
		addCondition(key, "$gt", value);
		return this;
	}

	public BmobQuery whereGreaterThanOrEqualTo(String key, Object value) {
		addCondition(key, "$gte", value);
		return this;
	}

	public BmobQuery whereLessThan(String key, Object value) {
		addCondition(key, "$lt", value);
		return this;
	}


	public BmobQuery whereLessThanOrEqualTo(String key, Object value) {
		addCondition(key, "$lte", value);
		return this;
	}

	/**
	 * Each subquery becomes one element of the $or array, holding all its where keys: a subquery
	 * with keys a and b adds {a:..,b:..}, which a row must meet whole.
	 */
	private BmobQuery whereSatisfiesAnyOf(List<BmobQuery> queries) {
		JSONArray arr = new JSONArray();
		for (BmobQuery q : queries) {
			if (q.limit >= 0) {
				throw new IllegalArgumentException(
						"Cannot have limits in sub queries of an 'OR' query");
			}
			if (q.skip > 0) {
				throw new IllegalArgumentException(
						"Cannot have skips in sub queries of an 'OR' query");
			}
			if (q.order != null && q.order.size() > 0) {
				throw new IllegalArgumentException(
						"Cannot have an order in sub queries of an 'OR' query");
			}
			try {
				JSONObject part = new JSONObject();
				for(String key : q.where.keySet()){
					// Raw where values are copied, and a later call replaces the whole "$or"
					// entry.
					part.put(key, q.where.get(key));
				}
				arr.put(part);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		where.put("$or", arr);
		return this;
	}

	public BmobQuery whereContainedIn(String key, Collection<? extends Object> values) {
		JSONArray arr = new JSONArray();
		// Each element is encoded on its own, and addCondition then passes the whole array through
		// maybeReferenceAndEncode again.
		for(Object val : values){
			arr.put(Bmob.maybeReferenceAndEncode(val));
		}
		addCondition(key, "$in", arr);
		return this;
	}


	public BmobQuery whereNotContainedIn(String key, Collection<? extends Object> values) {
		JSONArray arr = new JSONArray();
		for(Object val : values){
			arr.put(Bmob.maybeReferenceAndEncode(val));
		}
		addCondition(key, "$nin", arr);
		return this;
	}

	public BmobQuery whereMatches(String key, String regex) {
		// '$regex' 表示正则匹配
		addCondition(key, "$regex", regex);
		return this;
	}

	public BmobQuery whereContains(String key, String substring) {
		// Pattern.quote makes regex metacharacters literal, so "a.b" matches only a dot. Because
		// every helper here writes the same "$regex" slot, whereStartsWith and then whereEndsWith
		// on one key keeps only the suffix.
		String regex = Pattern.quote(substring);
		whereMatches(key, regex);
		return this;
	}
	
	public BmobQuery whereAndContains(String key, String substring) {
		// Unlike whereContains, this adds a second $regex on the same key through the "$and" array
		// instead of overwriting the first.
		String regex = Pattern.quote(substring);
		addAndCondition(key, "$regex", regex);
		return this;
	}

	public BmobQuery whereStartsWith(String key, String prefix) {
		String regex = "^" + Pattern.quote(prefix);
		whereMatches(key, regex);
		return this;
	}
	
	public BmobQuery whereEndsWith(String key, String suffix) {
		String regex = Pattern.quote(suffix) + "$";
		whereMatches(key, regex);
		return this;
	}

	public BmobQuery whereNear(String key, BmobGeoPoint point) {
		addCondition(key, "$near", point);
		return this;
	}

	public BmobQuery whereWithinMiles(String key, BmobGeoPoint point, double maxDistance) {
		// Dividing the distance by the earth's mean radius in miles gives the angle in radians
		// that whereWithinRadians expects.
		whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_MEAN_RADIUS_MILE);
		return this;
	}

	public BmobQuery whereWithinKilometers(String key, BmobGeoPoint point,double maxDistance) {
		whereWithinRadians(key, point, maxDistance / BmobGeoPoint.EARTH_MEAN_RADIUS_KM);
		return this;
	}

	public BmobQuery whereWithinRadians(String key, BmobGeoPoint point,double maxDistance) {
		// Both operators land in the same object for the key, {$near:point,$maxDistance:r}, so
		// calling whereNear first adds nothing extra.
		addCondition(key, "$near", point);
		addCondition(key, "$maxDistance", maxDistance);
		return this;
	}

	public void setLimit(int newLimit) {
		// No check is made: any negative value leaves the limit unsent, and 0 sends l:0.
		limit = newLimit;
	}

	public int getLimit() {
		return limit;
	}

	public void setSkip(int newSkip) {
		// Values of zero or less are not sent.
		skip = newSkip;
	}

	public int getSkip() {
		return skip;
	}
	
	public BmobQuery orderByAscending(String key) {
		// Calling this again on the same key overwrites its direction. order is a HashMap, so with
		// several keys the order they appear in "o" is not the order of these calls.
		order.put(key, 1);
		return this;
	}
	
	public BmobQuery orderByDescending(String key) {
		order.put(key, -1);
		return this;
	}

}
