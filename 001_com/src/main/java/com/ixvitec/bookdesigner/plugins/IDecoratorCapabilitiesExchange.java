package com.ixvitec.bookdesigner.plugins;

/**
 * Interface used to query advanced capabilities on a plugin.
 */
public interface IDecoratorCapabilitiesExchange {
	/**
	 * Gets the value of a capability. Capability names are defined and documented in {@link EnumPluginCapabilities}
	 * @param capability Required capability
	 * @return <code>true</code> to confirm the capability, <code>false</code> if the capability is not available. If you don't want to make explicit statement it's <em>not</em> required to return <code>null</code>.
	 */
	public Boolean getCapability(String capability);
}
