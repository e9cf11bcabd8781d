/*
 * Lists the records of a Bmob table and lets the user edit one of them. onCreate loads the default
 * table once, and the find button queries the table whose name is typed in the field. Tapping a
 * row opens a dialog with that record's objectId, content, score and gender. Confirming writes
 * content and score back, saves in the background and then reloads through findData. The static
 * et_formName and listAdapter let the static findData and showDialog reach the views of the last
 * created activity, so onCreate must run before either of them is used.
 */
package cn.bmob.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.BmobException;
import cn.bmob.BmobObject;
import cn.bmob.BmobQuery;
import cn.bmob.FindCallback;
import cn.bmob.R;
import cn.bmob.SaveCallback;
import cn.bmob.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends Activity {
    private ListView lView;
    /**
     * Static so that the static findData can read the typed table name; it holds the field of the
     * last activity created.
     */
    private static EditText et_formName;
    private Button btn_find;
    /**
     * Shared with the static findData and the callbacks, which replace its rows after each query.
     */
    private static MyAdapter listAdapter;

    /**
     * Table used by the first load and by any find while the name field is empty.
     */
    private static String TABLE_NAME = "T_Messages";
    private static final String ROW_ID = "_id";
    private static final String ROW_PLAYERNAME = "playerName";
    private static final String ROW_SCORE = "score";
    private static final String ROW_GENDER = "gender";
    private static final String ROW_CREATEDAT = "createdAt";
    private static final String ROW_UPDATEDAT = "updatedAt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find);

        listAdapter = new MyAdapter(this);
        lView = findViewById(R.id.lv_dataList);
        // Attached at once, empty, so that a find after a failed first load still shows its rows.
        lView.setAdapter(listAdapter);
        et_formName = findViewById(R.id.et_formName);
        btn_find = findViewById(R.id.btn_find);

        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The table queried is the text in the field, or TABLE_NAME when the field is
                // empty; typing "Scores" queries table Scores.
                BmobQuery bq = null;
                if (et_formName.getText().toString() == null
                        || "".equals(et_formName.getText().toString())) {
                    bq = new BmobQuery(TABLE_NAME);
                } else {
                    bq = new BmobQuery(et_formName.getText().toString());
                }

                bq.findInBackground(new FindCallback() {
                    @Override
                    public void done(List<BmobObject> objects, BmobException e) {
                        // On failure only a log line is written, and the list keeps the rows it
                        // already had.
                        if (e != null) {
                            DebugLog.log("查询失败。");
                        } else {
                            DebugLog.log("查询成功。");
                            // setData swaps in the new list; notifyDataSetChanged makes the
                            // ListView, attached in onCreate, redraw with it.
                            listAdapter.setData(objects);
                            listAdapter.notifyDataSetChanged();
                        }

                    }

                });
            }
        });

        // First load of the default table, run on each onCreate whatever the field holds.
        BmobQuery bq1 = new BmobQuery(TABLE_NAME);
        bq1.findInBackground(new FindCallback() {
            @Override
            public void done(List<BmobObject> objects, BmobException e) {
                if (e != null) {
                    DebugLog.log("查询失败。" + e.toString());
                } else {
                    DebugLog.log("查询成功。");
                    listAdapter.setData(objects);
                    // Setting the adapter again makes the ListView rebuild from the new rows, as
                    // notifyDataSetChanged does in the find paths.
                    lView.setAdapter(listAdapter);
                }
            }

        });

    }

    /**
     * Runs the same query as the find button, so static code such as the save callback in
     * showDialog can reload the list without holding the activity.
     */
    static void findData() {
        BmobQuery bq = null;
        if (et_formName.getText().toString() == null
                || "".equals(et_formName.getText().toString())) {
            bq = new BmobQuery(TABLE_NAME);
        } else {
            bq = new BmobQuery(et_formName.getText().toString());
        }
        bq.findInBackground(new FindCallback() {
            @Override
            public void done(List<BmobObject> objects, BmobException e) {
                if (e != null) {
                    DebugLog.log("查询失败。");
                } else {
                    DebugLog.log("查询成功。");
                    listAdapter.setData(objects);
                    listAdapter.notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Builds an edit dialog for one record; objectId and gender are shown as text only, while the
     * content and score boxes can be edited.
     */
    static void showDialog(final Context context,
                           final BmobObject bmobObject) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_datainfo, null);
        TextView tvObjectId = dialogView
                .findViewById(R.id.tv_objectId);
        final EditText etPlayerName = dialogView
                .findViewById(R.id.et_playerName);
        final EditText etScore = dialogView
                .findViewById(R.id.et_score);
        TextView tvGender = dialogView.findViewById(R.id.tv_gender);

        tvObjectId.setText("objectId: " + bmobObject.getObjectId());
        // The player-name box shows the record's "content" field, and that same field is written
        // back on confirm.
        etPlayerName.setText(bmobObject.getString("content"));
        // The int score is joined to an empty string to get its text.
        etScore.setText(bmobObject.getInt("score") + "");
        tvGender.setText("gender: "
                + bmobObject.getBoolean("gender"));

        AlertDialog dlg = new AlertDialog.Builder(context)
                .setTitle("详细数据").setView(dialogView)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "content" and the edited score are written back; a score that is not a
                        // number keeps the stored one.
                        bmobObject.put("content", etPlayerName.getText()
                                .toString());
                        try {
                            // "42" stores 42, while "4a" throws NumberFormatException and is
                            // caught, so only the score is skipped and the content edit is still
                            // saved.
                            bmobObject.put("score", Integer.parseInt(etScore.getText().toString()));
                        } catch (NumberFormatException e) {
                        }
                        // Saves the object asynchronously; done runs after the button's click has
                        // already returned.
                        bmobObject.saveInBackground(new SaveCallback() {

                            @Override
                            public void done(BmobException e) {
                                if (e == null) {
                                    DebugLog.log("更新成功");
                                    // Reloaded once the save is done, so the list shows the edit.
                                    findData();
                                } else {
                                    DebugLog.log("更新失败："
                                            + e.toString());
                                }
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        dlg.show();
    }

    /**
     * Adapter over the latest query result: each row shows a record's "content" and opens
     * showDialog for that record when tapped.
     */
    static class MyAdapter extends BaseAdapter {
        /**
         * Starts empty so the list has no rows before any query answers.
         */
        private List<BmobObject> bmobObjects = new ArrayList<BmobObject>();

        /**
         * Keeps the given list itself; the ListView redraws only after notifyDataSetChanged or
         * after the adapter is set again.
         */
        public void setData(List<BmobObject> listBmobObjects) {
            this.bmobObjects = listBmobObjects;
        }

        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Stored as the row view's tag, so a recycled row reuses its TextView without another
         * findViewById.
         */
        static class ViewHolder {
            TextView text;
        }

        @Override
        public int getCount() {
            // Zero until setData gives the rows of a successful query.
            return bmobObjects.size(); // 返回数组的长度
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // With no view to recycle, a row is inflated and its holder tagged onto it; otherwise
            // the holder from that earlier inflate is read back.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // position runs from 0 to getCount() - 1, so it indexes bmobObjects directly.
            final BmobObject bmobObject = bmobObjects.get(position);
            final String content = bmobObject.getString("content");
            holder.text.setText(content);
            // The listener is set again on every bind, because a recycled row would otherwise open
            // the dialog for the record it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(v.getContext(), bmobObject);
                }
            });
            return convertView;
        }
    }
}
