/*
 * Dropdown popup that holds a ListView of strings backed by an ArrayAdapter. addItems appends
 * choices, and setOnItemClickListener sets the single callback that receives the tapped position.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.List;

/**
 * 下拉选择列表：showAsDropDown弹出，点击一项后关闭并把位置交给OnPoTypeItemClickListener
 */
public class PopType extends PopupWindow {

    public interface OnPoTypeItemClickListener {
        void onItemClick(int index);
    }

    private final ArrayAdapter<String> adapter;
    private OnPoTypeItemClickListener onItemClickListener;

    public PopType(Context context) {
        super(context);
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the callback runs, so the listener finds it already
                // dismissed; with no listener set, a tap only closes it.
                dismiss();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(position);
                }
            }
        });
        setContentView(list);
        // The width is 160 dp converted with the display density, e.g. 320 px at density 2.0; the
        // height follows the list.
        setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                context.getResources().getDisplayMetrics()));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // On older platform versions a PopupWindow closes on outside touches only when it has a
        // background, so this drawable works together with setOutsideTouchable; being focusable
        // lets Back close it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    /**
     * 在列表末尾加入选项
     */
    public void addItems(List<String> items) {
        adapter.addAll(items);
    }

    public void setOnItemClickListener(OnPoTypeItemClickListener listener) {
        onItemClickListener = listener;
    }
}
