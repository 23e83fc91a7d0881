/*
 * Loads a license payload, either from a file path or from bytes already in memory, and turns it
 * through License into a key/value table held by a shared instance. Each getInstance call that
 * takes an argument builds a new object and replaces the shared one. The no-argument getInstance
 * then hands back the most recent one. The getters read string values from that table, raising
 * LicenseException code 0103 for an empty table and 0105 for an absent key.
 */
package cn.com.talvevo.license;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class IDAFormula {
    /**
     * Set only after a constructor succeeds, so a failed load leaves the previously built instance
     * in place.
     */
    private static IDAFormula instance = null;

    /**
     * Filled once from License.getLicenseInfo; both constructors refuse an empty result, so every
     * getter reads from this table.
     */
    private Hashtable hashTable = null;

    private IDAFormula(String sLicenseFile) throws LicenseException {

        byte[] bLicense;

        // Any failure while opening or reading the file is reported as code 0102; the original
        // exception is not passed on.
        try {
            FileInputStream fLicense = new FileInputStream(sLicenseFile);
            // The buffer is sized from available() and filled by a single read call.
            bLicense = new byte[fLicense.available()];
            fLicense.read(bLicense);
            fLicense.close();
        } catch (Exception e) {
            throw new LicenseException("0102",
                    "初始化阶段:读取License文件出错");
        }

        License license = new License(bLicense);
        this.hashTable = license.getLicenseInfo();
        // Throwing here stops the object from being created, so getInstance never stores an
        // instance with an empty table.
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }
    }

    /**
     * Same parsing and empty check as the file constructor, but it cannot fail with code 0102
     * because no file is read.
     */
    private IDAFormula(byte[] content) throws LicenseException {

        License license = new License(content);
        this.hashTable = license.getLicenseInfo();
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

    }

    public static IDAFormula getInstance(String sLicenseFile)
            throws LicenseException {
        instance = new IDAFormula(sLicenseFile);

        return instance;
    }

    public static IDAFormula getInstance(byte[] content) throws LicenseException {
        instance = new IDAFormula(content);
        return instance;
    }

    /**
     * Only returns an instance built earlier by one of the overloads that take an argument; before
     * that it fails with code 0101.
     */
    public static IDAFormula getInstance() throws LicenseException {
        if (instance == null) {
            throw new LicenseException("0101",
                    "初始化阶段:初始化需要参数");
        }
        return instance;
    }

    /**
     * Each fixed getter runs the same two checks against its own key, then casts the value to
     * String, so a value of another type would raise ClassCastException.
     */
    public String getSystemValue1() throws LicenseException {
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey("Hobbits")) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sProductName = (String) this.hashTable
                .get("Hobbits");
        return sProductName;
    }

    public String getSystemValue2() throws LicenseException {
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey("Elves")) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sProductName = (String) this.hashTable
                .get("Elves");
        return sProductName;
    }

    public String getSystemValue3() throws LicenseException {
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey("Dwarves")) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sValidity = (String) this.hashTable.get("Dwarves");
        return sValidity;
    }

    public String getSystemValue4() throws LicenseException {
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey("Ringwariths")) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sCount = (String) this.hashTable.get("Ringwariths");
        return sCount;
    }

    public String getSystemValue5() throws LicenseException {
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey("Uruk-Hais")) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sCount = (String) this.hashTable.get("Uruk-Hais");
        return sCount;
    }

    /**
     * 按键值获取自定义标识
     */
    public String getCustomValue(String sCustomKey) throws LicenseException {
        // Same checks as the fixed getters but with a key chosen by the caller; a null key makes
        // Hashtable.containsKey throw NullPointerException.
        if (this.hashTable.isEmpty()) {
            throw new LicenseException("0103",
                    "初始化阶段:License没有正确加载");
        }

        if (!this.hashTable.containsKey(sCustomKey)) {
            throw new LicenseException(
                    "0105", "初始化阶段:没有找到对应值");
        }

        String sCustomValue = (String) this.hashTable.get(sCustomKey);
        return sCustomValue;
    }

    public static String getVersion() {
        return Version.getVersion();
    }

    /**
     * 测试
     */
    public static void main(String[] args) throws Exception {
        IDAFormula id = IDAFormula.getInstance("lic/license-local-20210203.lce");
        System.out.println(id.getSystemValue1());
        System.out.println(id.getCustomValue("type"));
        // The Dwarves value is parsed as whole seconds and multiplied into milliseconds for Date,
        // so "1700000000" becomes 1700000000000; non-numeric text throws NumberFormatException.
        long l = Long.parseLong(id.getSystemValue3()) * 1000;
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(l)));
    }
}
