/*
 * Shows a short toast of the clicked row's playerName text followed by two dashes, using the
 * clicked view's context.
 */
package cn.bmob.test;

import android.view.View;
import android.widget.Toast;

/**
 * 处理列表项的点击事件
 *
 */
class ItemClickListener implements View.OnClickListener {
    final FindActivity.MyAdapter adapter ;
    private final String text;
 
     ItemClickListener(FindActivity.MyAdapter adapter,String text){
        this.adapter = adapter;
        this.text = text;
     }
     public void onClick(View v) {
    	 Toast.makeText(v.getContext(), text+"--", Toast.LENGTH_SHORT).show(); 
     }
}
