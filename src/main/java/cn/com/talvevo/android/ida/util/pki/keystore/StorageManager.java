package cn.com.talvevo.android.ida.util.pki.keystore;

/**
 * 密钥与证书存储的公共基类：软件存储（{@link KeyStoreManager}）与硬件卡存储（{@link HardCardManager}）。
 */
public abstract class StorageManager {
}
