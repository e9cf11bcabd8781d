/*
 * Drives each sample screen of the app through Robolectric against a server stub, then checks both
 * the views and the rows the stub holds. Every test starts the app first. Background requests
 * finish on other threads, so assertions that depend on them wait with await before reading views,
 * toasts, logs or rows.
 */
package cn.bmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.test.CreateActivity;
import cn.bmob.test.DeleteActivity;
import cn.bmob.test.FindActivity;
import cn.bmob.test.UpdateActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends Host {

	/**
	 * Inserts two rows in order; the tests expect lucy, hello, score 90 and gender true at index
	 * 0.
	 */
	private void messages() throws Exception {
		stub.insert("T_Messages", new JSONObject("{playerName:'lucy',content:'hello',score:90,gender:true}"));
		stub.insert("T_Messages", new JSONObject("{playerName:'tom',content:'bye',score:70,gender:false}"));
	}

	/**
	 * The first click uses the form's default table, T_Photos, and setting the form name sends the
	 * second save to T_Notes.
	 */
	@Test
	public void createSavesARowInTheDefaultThenTheTypedTable() throws Exception {
		startApp();
		// The create screen uploads this file as the photo, so it must exist before the click.
		File photo = sdcard("/sdcard/system.txt", "photo bytes");
		CreateActivity create = open(R.id.btn_createTest, CreateActivity.class);

		create.findViewById(R.id.btn_create).performClick();
		await(() -> stub.rows("T_Photos").size() == 1);
		await(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) create.findViewById(R.id.et_formName)).setText("T_Notes");
		create.findViewById(R.id.btn_create).performClick();
		await(() -> stub.rows("T_Notes").size() == 1);

		JSONObject row = stub.rows("T_Notes").get(0);
		assertEquals("sdfsdf", row.getString("u_id"));
		assertEquals("aslkdhgasdg", row.getString("photo_info"));
		assertEquals("File", row.getJSONObject("photo").getString("__type"));
		// The row keeps a File pointer, and its url must fetch back the exact bytes written to the
		// card.
		assertEquals("photo bytes", new String(stub.file(row.getJSONObject("photo").getString("url"))));
		// Removing the file keeps it from reaching tests that share the card.
		photo.delete();
	}

	@Test
	public void findListsPlayerNamesAndAClickToastsOne() throws Exception {
		startApp();
		messages();
		FindActivity find = open(R.id.btn_findTest, FindActivity.class);

		find.findViewById(R.id.btn_find).performClick();
		ListView list = find.findViewById(R.id.lv_dataList);
		// Both rows must be listed before a row's view can be read or clicked.
		await(() -> list.getChildCount() == 2);
		assertEquals("lucy", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item)).getText().toString());
		list.getChildAt(1).performClick();
		assertEquals("tom--", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesTheRowAndReloadsTheList() throws Exception {
		startApp();
		messages();
		DeleteActivity delete = open(R.id.btn_deleteTest, DeleteActivity.class);
		ListView list = delete.findViewById(R.id.lv_dataList);
		// The delete screen loads its list on opening, with no find click.
		await(() -> list.getChildCount() == 2);
		assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item)).getText().toString());

		// Deleting the first row must reload the list and leave only tom's row on the server.
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		await(() -> list.getChildCount() == 1);
		assertEquals("bye", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item)).getText().toString());
		assertEquals(1, stub.rows("T_Messages").size());
		assertEquals("bye", stub.rows("T_Messages").get(0).getString("content"));
	}

	@Test
	public void updateSavesTheEditedContent() throws Exception {
		startApp();
		messages();
		// The id is read from the stub before the screen opens so the dialog's objectId line can
		// be compared.
		String id = stub.rows("T_Messages").get(0).getString("_id");
		UpdateActivity update = open(R.id.btn_updateTest, UpdateActivity.class);
		ListView list = update.findViewById(R.id.lv_dataList);
		await(() -> list.getChildCount() == 2);

		list.getChildAt(0).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("objectId: " + id, ((TextView) dialog.findViewById(R.id.tv_objectId)).getText().toString());
		assertEquals("90", ((TextView) dialog.findViewById(R.id.et_score)).getText().toString());
		assertEquals("gender: true", ((TextView) dialog.findViewById(R.id.tv_gender)).getText().toString());
		// The field with id et_playerName holds the content text, not the player name.
		EditText content = dialog.findViewById(R.id.et_playerName);
		assertEquals("hello", content.getText().toString());
		content.setText("edited");
		((EditText) dialog.findViewById(R.id.et_score)).setText("95");
		// The positive button sends the edit, after which the list's first row shows the new
		// content.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "edited".equals(((TextView) list.getChildAt(0).findViewById(R.id.tv_item)).getText().toString()));
		assertEquals("edited", stub.rows("T_Messages").get(0).getString("content"));
		assertEquals(95, stub.rows("T_Messages").get(0).getInt("score"));
	}

	@Test
	public void aScreenWhoseFirstLoadFailedListsTheNextFind() throws Exception {
		startApp();
		// With the stub stopped, both screens' opening loads fail, and each logs one line that
		// starts with the failure text.
		stub.stop();
		Activity[] screens = { open(R.id.btn_deleteTest, DeleteActivity.class), open(R.id.btn_updateTest, UpdateActivity.class) };
		await(() -> logs().stream().filter(line -> line.startsWith("查询失败")).count() == 2);
		backOnline();
		stub.insert("T_Notes", new JSONObject("{content:'note'}"));
		// Each screen must still list the note after its failed first load, once the stub is back.
		for (Activity screen : screens) {
			((EditText) screen.findViewById(R.id.et_formName)).setText("T_Notes");
			screen.findViewById(R.id.btn_find).performClick();
			ListView list = screen.findViewById(R.id.lv_dataList);
			await(() -> list.getChildCount() == 1);
			assertEquals("note", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item)).getText().toString());
		}
	}

	@Test
	public void addGeoSavesAGeoPoint() throws Exception {
		startApp();
		click(R.id.btn_add_geo);

		JSONObject location = stub.rows("GameScore").get(0).getJSONObject("location");
		assertEquals("GeoPoint", location.getString("__type"));
		// A delta of 0 demands the exact doubles 45.0 and -30.2.
		assertEquals(45.0, location.getDouble("latitude"), 0);
		assertEquals(-30.2, location.getDouble("longitude"), 0);
	}

	@Test
	public void findGeoLogsBuildingsNearestFirst() throws Exception {
		startApp();
		stub.insert("T_Building", new JSONObject("{name:'far',location:{__type:'GeoPoint',latitude:23.1,longitude:113.3}}"));
		stub.insert("T_Building", new JSONObject("{name:'near',location:{__type:'GeoPoint',latitude:22.52,longitude:113.93}}"));
		// A building with no location must never be logged by the geo query.
		stub.insert("T_Building", new JSONObject("{name:'nowhere'}"));
		click(R.id.btn_find_geo);

		// Once far is logged, near must already be in the logs and come before it.
		await(() -> logged("name:far"));
		assertFalse(logged("name:nowhere"));
		List<String> logs = logs();
		// The exact log lines are matched, spacing included, so changing the log format breaks
		// this test.
		int near = logs.indexOf("结果：name:near   longitude：113.93       latitude：22.52");
		assertTrue(near >= 0 && near < logs.indexOf("结果：name:far   longitude：113.3       latitude：23.1"));
	}

	@Test
	public void uploadStoresTheFileAndARowThatNamesIt() throws Exception {
		startApp();
		// The upload reads this camera path, so the file must exist first.
		File image = sdcard("/sdcard/DCIM/Camera/IMG_20110604_215208.jpg", "jpeg bytes");
		click(R.id.btn_upload);
		await(() -> stub.rows("T_FileTest2").size() == 1);

		JSONObject row = stub.rows("T_FileTest2").get(0);
		assertEquals("乔 史密斯", row.getString("applicantName"));
		JSONObject file = row.getJSONObject("appResumeFile");
		assertEquals("IMG_20110604_215208.jpg", file.getString("filename"));
		assertEquals("T_FileTest2", file.getString("group"));
		assertEquals("jpeg bytes", new String(stub.file(file.getString("url"))));
		image.delete();
	}
}
