package cn.com.talvevo.ida.util.pki.config;

/**
 * The settings of a cloud session: the pkitool.ini section to load, the kind of cloud service
 * (it names the session class JSoftCloud&lt;type name&gt;Lib) and the pool settings that replace
 * the section's.
 */
public class CloudSessionCfg {

	/** Kinds of cloud service; DEFAULT is served by JSoftCloudLib. */
	public enum Type {
		DEFAULT("");

		private final String name;

		Type(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final String cfgName;

	private final Type type;

	private final String cfg;

	public CloudSessionCfg(String cfgName, Type type, String cfg) {
		this.cfgName = cfgName;
		this.type = type;
		this.cfg = cfg;
	}

	public String getCfgName() {
		return cfgName;
	}

	public Type getType() {
		return type;
	}

	public String getCfg() {
		return cfg;
	}
}
