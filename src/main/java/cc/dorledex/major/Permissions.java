package cc.dorledex.major;

public final class Permissions {
	public static final class C2dmPermission {
	    /**
	     * Built from the application id, giving "cc.dorledex.major.permission.C2D_MESSAGE" for
	     * this build.
	     */
	    public static final String C2DM_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
	}
}
