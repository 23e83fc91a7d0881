package cn.com.talvevo.mctk.crypto.pojo;

import cn.com.talvevo.ida.util.pki.cipher.JKey;
import cn.com.talvevo.ida.util.pki.cipher.Mechanism;

/**
 * A symmetric mechanism with its key, and the data of the envelope made with them.
 */
public class Mechanism2Key {

	private Mechanism mech;
	private JKey jKey;
	private byte[] enevlopeData;

	public Mechanism getMech() {
		return mech;
	}

	public void setMech(Mechanism mech) {
		this.mech = mech;
	}

	public JKey getjKey() {
		return jKey;
	}

	public void setjKey(JKey jKey) {
		this.jKey = jKey;
	}

	public byte[] getEnevlopeData() {
		return enevlopeData;
	}

	public void setEnevlopeData(byte[] enevlopeData) {
		this.enevlopeData = enevlopeData;
	}
}
