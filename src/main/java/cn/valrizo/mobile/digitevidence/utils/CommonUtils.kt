/*
 * Small array and regex helpers: two functions return a copy of an array with one element
 * inserted, and getRegEx collects every match of a pattern in a string.
 */
package cn.valrizo.mobile.digitevidence.utils

import java.util.ArrayList
import java.util.regex.Pattern

class CommonUtils {
    companion object {
        /// <summary>
        /// 往字符串数组中插入字符串
        /// </summary>
        /// <param name="list">字符串数组</param>
        /// <param name="index">要插入的索引</param>
        /// <param name="item">要插入的字符串</param>
        /// <returns></returns>
        fun insertStringItem(list: Array<String?>, index: Int, item: String): Array<String?> {
            val newArr = arrayOfNulls<String>(list.size + 1)
            for (i in newArr.indices) newArr[i] = ""
            // Elements before index keep their place and the rest shift right by one, e.g.
            // ["a","b"] with index 1 and "x" gives ["a","x","b"]; index must be between 0 and
            // list.size, or an index goes out of bounds.
            for (i in list.indices) {
                if (i < index) newArr[i] = list[i] else newArr[i + 1] = list[i]
            }
            newArr[index] = item
            return newArr
        }

        /**
         * Boolean version of insertStringItem with the same index rule; the input array is left
         * unchanged.
         */
        fun insertBooleanItem(list: Array<Boolean?>, index: Int, item: Boolean): Array<Boolean?> {
            val newArr = arrayOfNulls<Boolean>(list.size + 1)
            for (i in newArr.indices) newArr[i] = false
            for (i in list.indices) {
                if (i < index) newArr[i] = list[i] else newArr[i + 1] = list[i]
            }
            newArr[index] = item
            return newArr
        }


        /**
         * 获取正则表达式的结果
         *
         * @param input  原文
         * @param regex  正则规则
         */
        fun getRegEx(input: String?, regex: String?): List<String> {
            val pattern = Pattern.compile(regex)
            val m = pattern.matcher(input)
            val stringList: MutableList<String> = ArrayList<String>()
            // Each find resumes after the previous match, so non-overlapping matches come back in
            // order, and an empty list means there were none.
            while (m.find()) {
                val strExtracted: String = m.group()
                stringList.add(strExtracted)
            }
            return stringList
        }
    }


}
