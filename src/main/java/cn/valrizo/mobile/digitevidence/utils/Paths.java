/*
 * Holds static, changeable defaults for the crop image directory and file name.
 */
package cn.valrizo.mobile.digitevidence.utils;

public class Paths {
    //手机存储图片的路径
    public static String mCropPath = "/sdcard/SelectImage/";
    public static String mCropImageName = "crop.jpg";

}
