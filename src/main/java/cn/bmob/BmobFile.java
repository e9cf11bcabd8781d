/*
 * Wraps a local file and its group until save() runs. save() reads the file whole, Base64-encodes
 * it and posts it as an upload, then takes name, group and url from the server's answer.
 */
package cn.bmob;

import cn.bmob.util.UtilsTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file kept on the server. save() uploads it; name, group and url then come from the answer.
 */
public class BmobFile {

	private String name;
	private String group;
	private String url;
	private File file;

	public BmobFile() {
	}

	public BmobFile(String theGroup, File theFile) {
		group = theGroup;
		file = theFile;
		// The local file name is the name sent, unless setName changes it before save.
		name = theFile.getName();
	}

	public String getName() {
		return name;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String newGroup) {
		group = newGroup;
	}

	public String getFileUrl() {
		return url;
	}

	void setFileNameUrl(String newUrl) {
		url = newUrl;
	}

	/**
	 * Uploads the file. Blocks the thread; a missing file throws before any request.
	 */
	public void save() throws BmobException {
		// A null file, a directory or a missing path each give 9019 before anything is read.
		if (file == null || !file.isFile()) {
			throw new BmobException(9019, "The file does not exist: " + file);
		}
		byte[] content;
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			content = new byte[(int) in.length()];
			in.readFully(content);
			in.close();
		} catch (IOException e) {
			throw new BmobException(9019, "The file can not be read: " + e.getMessage());
		}
		BmobCommand command = new BmobCommand("upload");
		command.enableRetrying();
		// The group goes out as "c", the same key that user commands use for the table name.
		command.put("c", group);
		try {
			command.put("data", new JSONObject().put("filename", name)
					.put("content", UtilsTools.encode(content)));
			JSONObject answer = command.perform().getJSONObject("data");
			// Fields are set one by one, so an answer missing "url" leaves name and group already
			// updated when 9015 is thrown.
			name = answer.getString("filename");
			group = answer.getString("group");
			url = answer.getString("url");
		} catch (JSONException e) {
			throw new BmobException(9015, "Bad upload answer: " + e.getMessage());
		}
	}
}
