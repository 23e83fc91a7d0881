package cn.com.talvevo.mctk.os.bussiness;

/**
 * Network services of the toolkit context. The trust certificates it needs come from ICrypto.
 */
public interface INetwork {
}
