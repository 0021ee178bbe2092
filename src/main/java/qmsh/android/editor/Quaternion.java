package qmsh.android.editor;

/** A Hamilton quaternion. */
final class Quaternion
{
	public double w;
	public double x;
	public double y;
	public double z;

	/** Constructor providing initial values. */
	public Quaternion(double w, double x, double y, double z)
	{
		this.w = w;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Creates a new quaternion from the given rotation in angle-axis representation. */
	public static Quaternion fromAngleAxis(
	    double degrees, double x, double y, double z)
	{
		// degrees / 180 * HALFPI is half the angle in radians, e.g. 90 gives PI/4, as the
		// quaternion form needs. Only a unit axis yields a unit quaternion.
		final double HALFPI = Math.PI * 0.5;// 90 degrees in radians
		double degInRad = degrees / 180 * HALFPI;
		degrees = degInRad;
		double c = Math.cos(degrees);
		double s = Math.sin(degrees);
		return new Quaternion(c, s * x, s * y, s * z);
	}
}
