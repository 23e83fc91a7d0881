package cn.valrizo.mobile.digitevidence.utils;

import com.xuexiang.xui.widget.picker.widget.OptionsPickerView;

/**
 * Helpers for XUI pickers.
 */
public class ExtendUtil {

    /**
     * Fills a one-level picker with items.
     */
    public static void initPicker(OptionsPickerView<Object> picker, String[] items) {
        picker.setPicker((Object[]) items);
    }
}
