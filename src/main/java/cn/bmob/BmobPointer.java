/*
 * Names one server row by its table name and object id.
 */
package cn.bmob;

class BmobPointer {

	public String className;
	public String objectId;

	public BmobPointer(String theClassName, String theObjectId) {
		className = theClassName;
		objectId = theObjectId;
	}
}
