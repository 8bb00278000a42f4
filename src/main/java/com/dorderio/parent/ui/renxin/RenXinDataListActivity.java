/*
 * Lets the user choose from a template's option list. The TemplateBean extra supplies
 * comma-separated texts and values, which initData pairs into DataListBean rows, pre-checking any
 * row whose value appears in check_values. In single-select mode a tap returns that row's value
 * and text at once. In multi-select mode taps toggle checks, and OK returns the checked values
 * joined by commas and the texts joined by 、. When isScan is set the list renders as multi-select,
 * but taps do nothing and OK is hidden.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RenXinDataListActivity extends BaseActivity {

    private ListView listview;

    private RenXinDataListAdapter adapter;

    private List<DataListBean> datas;

    private TemplateBean templateBean;

    private boolean isMulti = false;//是否多选

    /**
     * Comma-separated values, each compared exactly against every row's value.
     */
    private String checkValues;//要默认钩选的值


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renxin_data_list);

        listview = (ListView) findViewById(R.id.listview);

        TextView textView= (TextView) findViewById(R.id.txt_title);

        Button btn_ok = (Button) findViewById(R.id.btn_ok);

        templateBean = (TemplateBean)getIntent().getSerializableExtra("data_list");

        if(getIntent().hasExtra("check_values")){
            checkValues = getIntent().getStringExtra("check_values");
        }

        if(getIntent().hasExtra("isScan")){  //是否为扫码进来  扫码模式下不能点击选中
            isScan = getIntent().getBooleanExtra("isScan",false);
        }

        textView.setText(templateBean.getName());

        // A multi value of 0 means single select; any other number means multi select.
        if(templateBean.getMulti()==0){//等于0时，是单选
            btn_ok.setVisibility(View.GONE);
            isMulti = false;
        }else{//否则为多选
            btn_ok.setVisibility(View.VISIBLE);
            isMulti = true;
        }
        // Scan mode overrides the template setting: rows are drawn as multi-select, but OK is
        // hidden.
        if(isScan){//如果为扫码模式，则为多选但不显示确定按钮
            btn_ok.setVisibility(View.GONE);
            isMulti = true;
        }

        datas = new ArrayList<>();
        // The adapter gets isMulti at construction; datas is filled later by initData and mutated
        // in place afterwards.
        adapter = new RenXinDataListAdapter(this,datas,isMulti);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(!isScan){//isScan 为true时 点击无效  为扫码模式  不可点击改样式
                    DataListBean item = datas.get(position);
                    if(isMulti){
                        //多选
                        datas.get(position).setCheck(!item.isCheck());
                        adapter.notifyDataSetChanged();
                    }else
                    {
                        //单选
                        Intent intent = new Intent();
                        intent.putExtra("values", item.getValue());
                        intent.putExtra("texts", item.getText());
                        setResult(Activity.RESULT_OK, intent);
                        goBack();
                    }
                }
            }
        });

        initData();
    }
    /**
     * Although declared after onCreate, this field is initialised during construction, before
     * onCreate reads the Intent.
     */
    private boolean isScan = false;

    private void initData() {

        // Texts and values are paired by index, with i running over texts, so values must have at
        // least as many entries. For example, "A,B" with "1,2" gives A→1 and B→2.
        String[] texts = templateBean.getTexts().split(",");
        String[] values = templateBean.getValues().split(",");
        for(int i=0;i<texts.length;i++) {
            DataListBean datalist = new DataListBean();
            datalist.setText(texts[i]);
            datalist.setValue(values[i]);
            datalist.setCheck(false);
            datas.add(datalist);
        }

        if(!TextUtils.isEmpty(checkValues)){//默认钩选的项
            // Every row is compared with every check value; a duplicated check value just sets the
            // same row again.
            String[] check_values = checkValues.split(",");
            for(DataListBean data:datas){
                for (String value:check_values){
                    if(data.getValue().equals(value)){
                        data.setCheck(true);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_cancel) {
            goBack();
        }else if(v.getId() == R.id.btn_ok){
            ok();
        }


    }

    private void ok() {
        String values="";
        String texts = "";
        for(DataListBean bean:datas){
            if(bean.isCheck()){
                // A separator goes before each checked item after the first. Checking rows 1 and 3
                // with texts A and C gives values "1,3" and texts "A、C".
                if(!values.equals("")){
                    values += ",";
                    texts += "、";
                }
                values += bean.getValue();
                texts += bean.getText();
            }
        }

        // With nothing checked, a toast is shown and the screen stays open.
        if(!TextUtils.isEmpty(values)){
            Intent intent = new Intent();
            intent.putExtra("values", values);
            intent.putExtra("texts", texts);

            setResult(Activity.RESULT_OK, intent);
            goBack();
        }else{
            Toast.makeText(RenXinDataListActivity.this, "还没有选择数据", Toast.LENGTH_SHORT).show();
        }
    }


    private void goBack() {
        finish();
    }

}
