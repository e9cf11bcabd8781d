/*
 * BmobObject holds one row of a named server table. It keeps field values in data, unresolved
 * references in pointers, and pending field operations in operations, such as the deletes that
 * remove records. put checks and encodes values into data. toJSONObject turns data and operations
 * into a {"data":…,"c":className} payload, which constructSaveCommand sends and saveToDisk writes
 * to a file. Server replies and disk files come back through mergeObject, which decodes typed JSON
 * into geo points, files, date strings and pointers. get resolves a pointer lazily with a blocking
 * query; save and delete block, and their InBackground forms run them through BackgroundTask.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.BmobUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 
 * 描述：Bmob提供Android的api包括面向对象的数据CRUD及简单的数据查询功能<br />
 * BmobObject 强大的面向对象的api。
 * 
 * 例如: <br />
 * <br />
 * BmobObject bo = new BmobObject("Stu"); <br />
 * bo.put("name","cd")<br />
 * bo.get("name");<br />
 * bo.put("age",20);
 * bo.save();
 * 
 * 
 */
public class BmobObject {

	// 日期生成器
	private static final DateFormat impreciseDateFormat = BmobUtil.getNowTime();
	/**
	 * Null until a save or merge sets it. While null, save sends "create"; once set, save sends
	 * "update" and toJSONObject wraps raw values through specialTypeParse.
	 */
	private String objectId;
	private String className;
	/**
	 * Written after data in toJSONObject, so an operation wins over a value of the same key.
	 * remove adds entries, put drops a pending delete, and handleSaveResult clears the map.
	 */
	private HashMap<String, BmobFieldOperation> operations;
	/**
	 * Keys whose referenced row has not been fetched yet; get moves a key from here into data once
	 * it fetches the row.
	 */
	private HashMap<String, BmobPointer> pointers;
	/**
	 * Values as put encoded them or as mergeObject decoded them; mergeObject removes a key from
	 * data when it records that key as a pointer.
	 */
	private HashMap<String, Object> data;
	private String updatedAt;
	private String createdAt;

	/**
	 * The regex is compiled on every call, and matches() requires the whole string to fit it.
	 */
	private boolean matches(String reg, String string) {
		return Pattern.compile(reg).matcher(string).matches();
	}

	/**
	 * 检查名称的合法性
	 * 
	 */
	private boolean checkName(String name, int min, int max) {
		// 名称规则:字母开头, 后接 min 到 max 个单词字符
		String regex = "^[a-zA-Z]\\w{" + min + "," + max + "}$";
		// Example: "Stu" is a letter followed by 2 word characters, within 1..17, so it passes. A
		// single letter has 0 following characters and fails, so valid names are 2 to 18
		// characters long.
		return matches(regex, name);
	}

	/**
	 * 构造器用于指定当前表的名称
	 * 
	 * @param theClassName
	 */
	public BmobObject(String theClassName) {
		className = theClassName;
		operations = new HashMap<String, BmobFieldOperation>();
		data = new HashMap<String, Object>();
		pointers = new HashMap<String, BmobPointer>();
	}

	// 构造方法，内部调用
	static BmobObject build(String theClassName) {
		// A stored "_User" row comes back as a BmobUser instance rather than a plain BmobObject.
		if (theClassName.equals("_User")) {
			return new BmobUser();
		}
		return new BmobObject(theClassName);
	}

	BmobPointer address() {
		// An unsaved object has no id, so there is nothing to point at.
		if (objectId == null) {
			return null;
		}
		return new BmobPointer(className, objectId);
	}

	/**
	 * 获取更新时间
	 * 
	 * @return
	 */
	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * 获取创建时间
	 * 
	 * @return
	 */
	public String getCreatedAt() {
		return createdAt;
	}

	/**
	 * 获取objectId
	 * 
	 * @return
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * 设置objectId
	 * 
	 * 
	 */
	public void setObjectId(String newObjectId) {
		objectId = newObjectId;
	}

	protected void handleSaveResult(String op, JSONObject result) {
		// Only a create or a sign-up lets mergeObject copy createdAt into updatedAt.
		boolean justCreated = op.equals("create") || op.equals("user_signup");
		mergeObject(result, justCreated);
		// The server has applied the pending operations, so they are dropped after the merge.
		operations = new HashMap<String, BmobFieldOperation>();
	}

	/**
	 * Saves this object to the server. Blocks the thread.
	 */
	public void save() throws BmobException {
		save(true);
	}

	/**
	 * 保存
	 * 
	 */
	protected void save(boolean cal) throws BmobException {
		// Building the command may first save nested BmobObject values, and it throws when the
		// class name is invalid; a null command ends the save without a request.
		BmobCommand command = constructSaveCommand();
		if (command == null) {
			return;
		}
		// Blocks the calling thread; the reply's "data" object supplies the id and creation time.
		JSONObject result = command.perform();
		try {
			// 要修改的信息
			JSONObject data = result.getJSONObject("data");
			// Unlike handleSaveResult, this path reads only _id and createdAt, so updatedAt and
			// the pending operations stay as they were.
			objectId = data.getString("_id");
			createdAt = data.getString("createdAt");
			// Only an update of the logged-in user rewrites the "currentUser" file on disk.
			BmobUser current = "update".equals(command.op)
					&& "_User".equals(command.params.getString("c")) ? BmobUser.getCurrentUser() : null;
			// Matching the id confirms that this object is the logged-in user and not some other
			// _User row.
			if (current != null && objectId.equals(current.getObjectId())) {
				// Persist the current user's update immediately.
				this.saveToDisk(Bmob.applicationContext, "currentUser");
			}

		} catch (JSONException e) {
			// A reply without these keys is logged and ignored, and the fields already assigned
			// keep their new values.
			e.printStackTrace();
		}
	}

	/**
	 * Saves this object to the server in a background thread. This is
	 * preferable to using save(), unless your code is already running from a
	 * background thread.
	 * 
	 * @param callback
	 */
	public void saveInBackground(final SaveCallback callback) {
		// Runs the same blocking save off the calling thread, so this method returns before the
		// save finishes.
		BackgroundTask task = new BackgroundTask(callback) {
			public Void run() throws BmobException {
				save(false);
				return null;
			}
		};
		BackgroundTask.executeTask(task);
	}

	/**
	 * saveInBackground
	 */
	public void saveInBackground() {
		this.saveInBackground(null);
	}

	/**
	 * 相关的上下文 本地文件的名称
	 * 
	 */
	static synchronized void saveDiskObject(Context context, String filename,
			JSONObject data) {
		// Files sit under Bmob.getBmobDir(). The method is synchronized on the class, like
		// getDiskObject, so a read from this class never overlaps a write.
		File outFile = new File(Bmob.getBmobDir(), filename);
		try {
			// Opening the stream truncates any earlier file of the same name.
			FileOutputStream outStream = new FileOutputStream(outFile);
			try {
				outStream.write(data.toString().getBytes("UTF-8"));
			} finally {
				// Closing in finally releases the stream even when the write throws.
				outStream.close();
			}
		} catch (UnsupportedEncodingException e) {
			// Impossible
		} catch (IOException e) {
			// Nothing we can really do. Just don't save.
		}
	}

	/**
	 * 同步删除对象
	 */
	public void delete() throws BmobException {
		delete(true);
	}

	protected void delete(boolean cal) throws BmobException {
		// Without an id there is no server row to target, so this fails with code 999 before any
		// command is built.
		if (objectId == null) {
			throw new BmobException(999, "Delete the target _id is empty.");
		}
		BmobCommand command = constructDeleteCommand();
		command.perform();
	}

	/**
	 * 异步删除对象
	 * 
	 * 
	 */
	public void deleteInBackground(final DeleteCallback callback) {
		BackgroundTask task = new BackgroundTask(callback) {
			public Void run() throws BmobException {
				delete(false);
				return null;
			}
		};
		BackgroundTask.executeTask(task);
	}

	public void deleteInBackground() {
		this.deleteInBackground(null);
	}

	BmobCommand constructDeleteCommand() throws BmobException {
		BmobCommand command = new BmobCommand("delete");
		command.enableRetrying();
		command.put("c", className);
		// The payload carries only the row id; the table comes from "c".
		JSONObject data = new JSONObject();
		try {
			data.put("_id", objectId);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		command.put("data", data);
		return command;
	}

	BmobCommand constructSaveCommand() throws BmobException {
		// Each nested object is saved first with its own blocking request, so it has an id when it
		// is encoded as a pointer. These saves run before the class name check, so they happen
		// even if this save then throws.
		for (Object obj : data.values()) {
			if (obj instanceof BmobObject) {
				((BmobObject) obj).save();
			}
		}
		JSONObject objectJSON = toJSONObject(false, false);
		// save and handleSaveResult compare against the op chosen here.
		String op = (objectId == null) ? "create" : "update";
		BmobCommand command = new BmobCommand(op);
		command.enableRetrying();

		// "_User" is exempt because its leading underscore fails the letter-first rule.
		if (!checkName(className, 1, 17) && !"_User".equals(className)) {
			throw new BmobException(999, "BmobObject Object names(database table name) format is not correct.");
		}

		command.put("c", className);
		try {
			// Only the inner data object is sent; the command's own "c" names the table.
			command.put("data", objectJSON.getJSONObject("data"));
			return command;
		} catch (JSONException e) {
			throw new RuntimeException("could not decode data");
		}
	}

	/**
	 * 将对象保存到磁盘
	 */
	void saveToDisk(Context context, String filename) {
		// The file has the {"data":…,"c":…} shape that getFromDisk reads back through its "c" key.
		JSONObject data = this.toJSONObject(true, true);
		saveDiskObject(context, filename, data);
	}

	/**
	 * 合并服务器对象
	 * 
	 * @param other
	 *            服务器返回的对象
	 * @param justCreated
	 *            是否为刚创建的对象
	 */
	void mergeObject(JSONObject other, boolean justCreated) {
		// Any JSONException silently stops the merge at the key where it occurs, and the fields
		// applied before that stay.
		try {
			// A top-level _id only fills a missing id, whereas an _id inside "data" below always
			// overwrites it.
			if (other.has("_id") && objectId == null) {
				objectId = other.getString("_id");
			}
			if (other.has("createdAt")) {
				String newCreatedAt = other.getString("createdAt");
				if (newCreatedAt != null) {
					createdAt = newCreatedAt;
				}
			}
			if (other.has("updatedAt")) {
				String newUpdatedAt = other.getString("updatedAt");
				if (newUpdatedAt != null) {
					updatedAt = newUpdatedAt;
				}
			}
			// Keys listed under "pointers" are removed from data so a stale value does not hide
			// them, and kept as pointers that get() resolves.
			if (other.has("pointers")) {
				JSONObject pointers = other.getJSONObject("pointers");
				Iterator<?> iter = pointers.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// 从数据中删除一个指针。
					data.remove(key);
					// Each decoded entry is cast to BmobPointer, so every value under "pointers"
					// must decode to a pointer.
					this.pointers.put(key, (BmobPointer) Bmob.decodeJSONObject(pointers.get(key)));
				}
			}
			if (other.has("data")) {
				JSONObject newData = other.getJSONObject("data");
				Iterator<?> iter = newData.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Metadata keys inside "data" set the object's own fields instead of becoming
					// columns.
					if (key.equals("_id")) {
						objectId = newData.getString(key);
					} else if (key.equals("createdAt")) {
						createdAt = newData.getString(key);
						if (justCreated) {
							// A row just created has never been updated, so its update time equals
							// its creation time.
							updatedAt = createdAt;
						}
					} else if (key.equals("updatedAt")) {
						updatedAt = newData.getString(key);
					} else if (key.equals("__type") || key.equals("className")) {
						// Bmob没有关于关系列的元数据
					} else {
						// The old value is removed first, so a column encoded as a Pointer, or
						// with an unknown __type, ends up absent from data.
						data.remove(key);// 从现在的数据中移除这个表的column
						Object o = newData.get(key);
						if (o instanceof JSONObject) {
							JSONObject o1 = (JSONObject) o;
							// A JSON object without "__type" makes getString throw, which ends the
							// whole merge through the outer catch.
							String type = o1.getString("__type");
							if ("GeoPoint".equals(type)) {
								BmobGeoPoint gbp = new BmobGeoPoint(
										o1.getDouble("latitude"),
										o1.getDouble("longitude"));
								data.put(key, gbp);
							} else if ("File".equals(type)) {
								BmobFile file = new BmobFile();
								file.setName(o1.getString("filename"));
								file.setGroup(o1.getString("group"));
								file.setFileNameUrl(o1.getString("url"));
								data.put(key, file);
							} else if ("Date".equals(type)) {
								// Dates are kept as the iso string, not as a Date or a typed
								// wrapper, so getString returns them after a merge.
								data.put(key, o1.getString("iso"));
							} else if ("Objects".equals(type)) {
								// The "Objects" and "Arrays" wrappers are unwrapped, so
								// getJSONObject and getJSONArray return the inner value.
								data.put(key, o1.getJSONObject("obj"));
							} else if ("Arrays".equals(type)) {
								data.put(key, o1.getJSONArray("arr"));
							} else if ("Pointer".equals(type)) {
								// Pointer columns go only into pointers, and get fetches them
								// later.
								pointers.put(key, (BmobPointer) Bmob.decodeJSONObject(o1));
							}

						} else {
							// A decoded pointer is dropped; any other decoded value, or the raw
							// value when decoding gives null, is stored.
							Object decoded = Bmob.decodeJSONObject(o);
							if (decoded != null) {
								// 我们解码了一个Pointer
								if (!(decoded instanceof BmobPointer)) {
									data.put(key, decoded);
								}
							} else {
								data.put(key, o);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
		}
	}

	// 相关的上下文
	// 保存数据文件的名称
	static synchronized JSONObject getDiskObject(Context context,
			String filename) {
		// Uses the same directory and lock as saveDiskObject; a missing file gives null without an
		// exception.
		File outFile = new File(Bmob.getBmobDir(), filename);
		if (!outFile.exists()) {
			return null;
		}

		String contents = null;
		try {
			RandomAccessFile inFile = new RandomAccessFile(outFile, "r");
			try {
				// The whole file is read into one buffer sized from its length.
				byte[] buffer = new byte[(int) inFile.length()];
				inFile.readFully(buffer);
				contents = new String(buffer, "UTF-8");
			} finally {
				inFile.close();
			}
		} catch (IOException e) {
			// 文件内容不能或不存在
			return null;
		}

		JSONTokener tokener = new JSONTokener(contents);
		try {
			// Malformed content gives null, the same result as a missing or unreadable file.
			return new JSONObject(tokener);
		} catch (JSONException e) {
			return null;
		}
	}

	// 调用此方法从磁盘读取文件内容
	static BmobObject getFromDisk(Context context, String filename) {
		// Null covers a missing, unreadable or unparseable file.
		JSONObject data = getDiskObject(context, filename);
		if (data == null) {
			// Couldn't load from disk
			return null;
		}

		try {
			// The "c" key that toJSONObject writes chooses the class, and build turns "_User" into
			// a BmobUser.
			String newClassName = data.getString("c");
			BmobObject result = build(newClassName);
			// justCreated is false, so updatedAt comes only from the stored values.
			result.mergeObject(data, false);
			return result;
		} catch (JSONException e) {
			// The file is corrupt.
			return null;
		}
	}

	/**
	 * Set一个字段的name和值
	 * 
	 * 
	 */
	public void put(String key, Object value) {
		// The checks run in order: null key, name format, null value, then allowed type. Each one
		// throws IllegalArgumentException before any state changes.
		if (key == null) {
			throw new IllegalArgumentException(
					" The field name can not be empty.");
		}
		if (!checkName(key, 1, 17)) {
			throw new IllegalArgumentException(
					key + " The field name format is incorrect.");
		}
		if (value == null) {
			throw new IllegalArgumentException(
					" The field value can not be empty.");
		}
		// JSONObject.NULL is accepted as an explicit null even though Java null is rejected.
		// Numbers, Booleans and byte[] fall through to the last branch and are stored unchanged.
		if (!(value instanceof JSONObject) && !(value instanceof JSONArray)
				&& !(value instanceof String) && !(value instanceof Number)
				&& !(value instanceof Boolean) && value != JSONObject.NULL
				&& !(value instanceof BmobObject)
				&& !(value instanceof BmobGeoPoint)
				&& !(value instanceof BmobFile) && !(value instanceof Date)
				&& !(value instanceof byte[])) {
			throw new IllegalArgumentException(
					" Invalid value type: " + value.getClass().toString());
		}
		// Putting a key cancels a pending remove of it, so the new value is sent instead of a
		// delete.
		if (operations.containsKey(key)
				&& (operations.get(key) instanceof BmobDeleteOperation)) {
			operations.remove(key);
		}
		if (value instanceof String) {
			data.put(key, value.toString());
		} else if (value instanceof BmobGeoPoint) {

			BmobGeoPoint p = (BmobGeoPoint) value;
			JSONObject o = new JSONObject();
			try {
				o.put("__type", "GeoPoint");
				o.put("latitude", p.getLatitude());
				o.put("longitude", p.getLongitude());
				// A BmobGeoPoint left by a merge is updated in place; anything else is replaced by
				// the typed JSON.
				if (data.get(key) instanceof BmobGeoPoint) {
					((BmobGeoPoint) data.get(key)).setLatitude(p.getLatitude());
					((BmobGeoPoint) data.get(key))
							.setLongitude(p.getLongitude());
				} else {
					data.put(key, o);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (value instanceof BmobFile) {
			BmobFile file = (BmobFile) value;
			String bfilename = file.getName();
			String bgroup = file.getGroup();
			String burl = file.getFileUrl();
			// All three values go into the stored JSON, so each one is required.
			if (bfilename == null || bgroup == null || burl == null) {
				throw new IllegalArgumentException(
						" Invalid file type: Bmobfilename is null ");
			}
			JSONObject bs = new JSONObject();
			try {
				bs.put("__type", "File");
				bs.put("filename", bfilename);
				bs.put("group", bgroup);
				bs.put("url", burl);
				if (data.get(key) instanceof BmobFile) {
					((BmobFile) data.get(key)).setName(bfilename);
					((BmobFile) data.get(key)).setGroup(bgroup);
					((BmobFile) data.get(key)).setFileNameUrl(burl);
				} else {
					data.put(key, bs);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof Date) {
			JSONObject json = new JSONObject();
			try {
				json.put("__type", "Date");
				json.put("iso", Bmob.encodeDate((Date) value));
				// An existing Date wrapper from an earlier put gets only its iso replaced; a
				// merged plain string is replaced by a new wrapper.
				if (data.get(key) instanceof JSONObject
						&& "Date".equals(((JSONObject) data.get(key)).optString("__type"))) {
					((JSONObject) data.get(key)).put("iso",
							Bmob.encodeDate((Date) value));
				} else {
					data.put(key, json);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (value instanceof JSONObject) {
			JSONObject json = new JSONObject();
			try {
				json.put("__type", "Objects");
				json.put("obj", value);
				// An existing Objects wrapper gets only its obj replaced; any other value is
				// replaced by a new wrapper.
				if (data.get(key) instanceof JSONObject
						&& "Objects".equals(((JSONObject) data.get(key)).optString("__type"))) {
					((JSONObject) data.get(key)).put("obj", value);
				} else {
					data.put(key, json);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (value instanceof JSONArray) {
			JSONObject json = new JSONObject();
			try {
				json.put("__type", "Arrays");
				json.put("arr", value);
				// Any existing key gets the bare array. Example: put("tags", a1) stores
				// {"__type":"Arrays","arr":a1}, and a later put("tags", a2) stores a2 itself.
				if (data.containsKey(key)) {
					data.put(key, value);
				} else {
					data.put(key, json);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (value instanceof BmobObject) {
			// The object itself is kept: a save stores it first, then sends a pointer to it.
			data.put(key, value);
		} else {
			data.put(key, value);
		}
	}

	/**
	 * Wraps raw geo points, files, Dates, JSON objects and arrays in the same __type JSON that put
	 * produces; any other value, such as a string or number, passes through unchanged.
	 */
	private Object specialTypeParse(Object value) {
		JSONObject json = new JSONObject();
		if (value instanceof BmobGeoPoint) {

			BmobGeoPoint p = (BmobGeoPoint) value;
			try {
				json.put("__type", "GeoPoint");
				json.put("latitude", p.getLatitude());
				json.put("longitude", p.getLongitude());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof BmobFile) {
			BmobFile file = (BmobFile) value;
			String bfilename = file.getName();
			String bgroup = file.getGroup();
			String burl = file.getFileUrl();
			// This requires the same three file values as put.
			if (bfilename == null || bgroup == null || burl == null) {
				throw new IllegalArgumentException(
						" Invalid file type: Bmobfilename is null ");
			}
			try {
				json.put("__type", "File");
				json.put("filename", bfilename);
				json.put("group", bgroup);
				json.put("url", burl);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof Date) {
			try {
				json.put("__type", "Date");
				json.put("iso", Bmob.encodeDate((Date) value));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof JSONObject) {
			try {
				json.put("__type", "Objects");
				json.put("obj", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (value instanceof JSONArray) {
			try {
				json.put("__type", "Arrays");
				json.put("arr", value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			return value;
		}
		return json;
	}

	JSONObject toJSONObject(boolean allKeys, boolean asCurrentDevice) {
		// The result has the shape {"data":{columns…,"_id":id},"c":className}.
		JSONObject objectJSON = new JSONObject();

		JSONObject dataJSON = new JSONObject();
		try {
			for (String k : data.keySet()) {
				// Objects become pointers, and raw geo points and dates their typed JSON.
				Object v = Bmob.maybeReferenceAndEncode(data.get(k));
				// Values carrying "__type", as put stored them, go out as they are. With an id, raw
				// files and JSON values, as merge stores them, are wrapped through specialTypeParse.
				if (objectId != null && !(v instanceof JSONObject && ((JSONObject) v).has("__type"))) {
					dataJSON.put(k, specialTypeParse(v));
				} else {
					dataJSON.put(k, v);
				}
			}

			// Operations are written after the values, so a key present in both goes out as its
			// operation.
			for (String k : operations.keySet()) {
				BmobFieldOperation operation = operations.get(k);
				dataJSON.put(k, Bmob.maybeEncodeJSONObject(operation));
			}
			// _id is written last; put cannot create such a column because the name must start
			// with a letter.
			if (objectId != null) {
				dataJSON.put("_id", objectId);
			}

			objectJSON.put("data", dataJSON);
			objectJSON.put("c", className);
		} catch (JSONException e) {
			throw new RuntimeException("could not serialize object to JSON");
		}
		return objectJSON;
	}

	/**
	 * 删除指定字段
	 * 
	 * 
	 */
	public void remove(String key) {
		// Only a key that is present gets a delete operation, so removing an unknown key does
		// nothing.
		Object object = data.get(key);
		BmobPointer pointer = pointers.get(key);
		if (object != null || pointer != null) {
			operations.put(key, new BmobDeleteOperation());
		}
		if (object != null) {
			data.remove(key);
		} else if (pointer != null) {
			pointers.remove(key);
		}
	}

	/**
	 * 获取指定Object,同步阻塞方法
	 * 
	 */
	public Object get(String key) throws BmobException {
		// A key that was put or already resolved never triggers a query.
		if (data.containsKey(key)) {
			return data.get(key);
		}
		try {
			BmobPointer pointer = pointers.get(key);
			if (pointer == null) {
				return null;
			}
			// Blocks on a server query, then caches the fetched row in data so later calls skip
			// the query.
			BmobQuery query = new BmobQuery(pointer.className);
			BmobObject object = query.get(pointer.objectId);
			data.put(key, object);
			pointers.remove(key);
			return object;
		} catch (NullPointerException e) {
			throw new BmobException(999, " No specified data columns: " +key);
		}
	}

	/**
	 * 获取数值对象
	 * 
	 * 
	 */
	public Number getNumber(String key) {
		// Only a Number in data counts; pointers are not consulted, and a missing key or any other
		// type gives null.
		if (!data.containsKey(key)) {
			return null;
		}
		Object input = data.get(key);
		if (!(input instanceof Number)) {
			return null;
		}
		return (Number) input;
	}

	/**
	 * 获取int 值
	 * 
	 */
	public int getInt(String key) {
		// A missing or non-numeric value gives 0, the same as a stored 0. intValue truncates, so
		// 2.9 gives 2.
		Number number = getNumber(key);
		if (number == null) {
			return 0;
		}
		return number.intValue();
	}

	/**
	 * 获取指定key的String对象
	 * 
	 */
	public String getString(String key) {
		if (!data.containsKey(key)) {
			return null;
		}
		Object o = data.get(key);
		// After put, a Date is held as a JSONObject and gives null here, while a date merged from
		// the server is a string and is returned.
		if (!(o instanceof String)) {
			return null;
		}
		return (String) o;
	}

	/**
	 * 获取bool 对象
	 * 
	 * 
	 */
	public boolean getBoolean(String key) {
		// A missing key or a non-Boolean value gives false.
		if (!data.containsKey(key)) {
			return false;
		}
		Object o = data.get(key);
		if (!(o instanceof Boolean)) {
			return false;
		}
		return (Boolean) o;
	}

	/**
	 * 获取指定BmobObject对象,同步阻塞方法
	 * 
	 * 
	 */
	public BmobObject getBmobObject(String key) throws BmobException {
		// get may block on a server query to resolve a pointer.
		Object object = get(key);
		if (!(object instanceof BmobObject)) {
			return null;
		}
		return (BmobObject) object;
	}

	/**
	 * 获取指定GeoPoint对象,同步阻塞方法
	 * 
	 * 
	 */
	public BmobGeoPoint getBmobGeoPoint(String key) throws BmobException {
		Object object = get(key);
		// put stores geo points as JSON, so only a merged point, or one updated in place, passes
		// this check.
		if (!(object instanceof BmobGeoPoint)) {
			return null;
		}
		return (BmobGeoPoint) object;
	}

	/**
	 * 获取指定JSONArray对象,同步阻塞方法
	 * 
	 * 
	 */
	public JSONArray getJSONArray(String key) throws BmobException {
		Object object = get(key);
		// Right after a first put, the key holds the {"__type":"Arrays"} JSONObject wrapper, so
		// this returns null; arrays merged from the server are bare and are returned.
		if (!(object instanceof JSONArray)) {
			return null;
		}
		return (JSONArray) object;
	}

	/**
	 * 获取指定JSONObject对象,同步阻塞方法
	 * 
	 * 
	 */
	public JSONObject getJSONObject(String key) throws BmobException {
		Object object = get(key);
		// After put, this returns the {"__type":"Objects","obj":…} wrapper rather than the object
		// that was put.
		if (!(object instanceof JSONObject)) {
			return null;
		}
		return (JSONObject) object;
	}

	/**
	 * 获取指定BmobFile对象,同步阻塞方法
	 * 
	 * 
	 */
	public BmobFile getBmobFile(String key) throws BmobException {
		Object object = get(key);
		// put stores files as JSON, so only a merged BmobFile, or one updated in place, passes
		// this check.
		if (!(object instanceof BmobFile)) {
			return null;
		}
		return (BmobFile) object;
	}

}
