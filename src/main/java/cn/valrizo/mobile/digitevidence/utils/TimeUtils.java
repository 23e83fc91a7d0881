/*
 * Builds arrays of zero-padded "HH:MM" labels at a fixed minute step and shows them in a
 * two-column picker. The picker toasts the chosen start~end range and rejects an end before the
 * start.
 */
package cn.valrizo.mobile.digitevidence.utils;

import android.content.Context;

import com.xuexiang.xui.widget.picker.widget.OptionsPickerView;
import com.xuexiang.xui.widget.picker.widget.builder.OptionsPickerBuilder;

public class TimeUtils {
    public static String[] getTimePeriod(int  timePeriod){
        return getTimePeriod(24 ,timePeriod);
    }

    public static String[] getTimePeriod(int time, int  timePeriod){
        // The length is the number of whole steps in time hours, e.g. 24*60/15 = 96 labels from
        // 00:00 to 23:45; a step of zero throws ArithmeticException.
        String[] temp_time= new String[time*60/timePeriod];
        String hours = "";
        int h=0,m;

        for (int i = 0; i < temp_time.length; i++) {
            h = (timePeriod*i)/60;
            m = (timePeriod*i) - h*60;
            // Each number below 10 gets a leading zero, e.g. step 15 at i = 37 gives h = 9, m = 15
            // and the label "09:15".
            temp_time[i] = hours + (h<=9?"0"+h:h+"") + ":" + (m<=9?"0"+m:m+"");
        }
        return temp_time;
    }

    public static void SetTimer(Context context){
        String[] mTimeOption = TimeUtils.getTimePeriod(15);
        // At the 15-minute step, index 32 is 32*15 = 480 minutes, i.e. 08:00, which is preselected
        // in both columns.
        int defaultOption = 32;

        OptionsPickerView pvOptions = new OptionsPickerBuilder(context, (v, options1, options2, options3) -> {
            // Equal indices pass, so a range such as 08:00~08:00 is accepted.
            if (options1 > options2) {
                XToastUtils.error("结束时间不能早于开始时间");
                return true;
            }

            //返回的分别是三个级别的选中位置
            String tx = mTimeOption[options1] + "~" + mTimeOption[options2];
            XToastUtils.toast(tx);
            return false;
        })

                .setTitleText("时间段选择")
                //设置默认选中项
                .setSelectOptions(defaultOption,defaultOption)
                .build();

        pvOptions.setNPicker(mTimeOption,mTimeOption);
        pvOptions.show();
    }
}
