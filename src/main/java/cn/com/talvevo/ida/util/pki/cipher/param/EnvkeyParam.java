package cn.com.talvevo.ida.util.pki.cipher.param;

/**
 * A key pair that a device makes and hands out enveloped (Session.generateKeyPair_ex); the soft
 * library makes none.
 */
public class EnvkeyParam {
}
