package cn.com.talvevo.mctk.os.context;

/**
 * The toolkit's platform context.
 */
public interface IPnxContext {

	/**
	 * @return the name of the platform the toolkit runs on
	 */
	String getOS();
}
