package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the instances built for one named section.
 */
final class AdSection implements AdGroup {
	private List<AdInstance> instances;

	private String name;

	/**
	 * Constructs the ad section
	 * 
	 * @param name
	 *            The section name
	 * @param units
	 *            The ad units for the section
	 * @param context
	 *            The adSdkContext
	 */
	AdSection(String name, List<AdUnit> units, AdContext context) {
		this.name = name;
		instances = new ArrayList<AdInstance>();
		createInstances(units, context);
	}

	/**
	 * Creates the ad instances
	 * 
	 * @param units
	 *            The ad units for the section
	 * @param context
	 *            The context
	 */
	private void createInstances(final List<AdUnit> units,
			final AdContext context) {
		// Builds one instance per unit in list order. Each construction overwrites the context's
		// current event parameters.
		instances.clear();
		for (AdUnit unit : units) {
			instances.add(new AdInstance(unit, context, this.name));
		}
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final List<AdInstance> getInstances() {
		// Returns the live list, not a copy.
		return instances;
	}
}
