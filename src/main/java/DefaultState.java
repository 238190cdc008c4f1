/**
 * An ItemEntry that sets its tier to 1 when constructed.
 */
public final class DefaultState extends ItemEntry {
	public DefaultState() {
		super.tier = 1;
	}
}
