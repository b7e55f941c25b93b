package cc.dorledex.major;

public final class Permissions {
	public static final class C2dmPermission {
	    /**
	     * Built from the application id, giving "cc.dorledex.major.permission.C2D_MESSAGE" for
	     * this build.
	     */
	    public static final String C2DM_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
	}

	/**
	 * The app's own signature permission, "cc.dorledex.major.permission.VPN_CONTROL": below API 33
	 * the receivers that start or stop the VPN take broadcasts only from senders holding it.
	 */
	public static final String VPN_CONTROL = BuildConfig.APPLICATION_ID + ".permission.VPN_CONTROL";
}
