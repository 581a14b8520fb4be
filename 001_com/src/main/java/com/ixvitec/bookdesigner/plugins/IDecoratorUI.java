package com.ixvitec.bookdesigner.plugins;

/**
 * Interface to be implemented by <strong>layers</strong> plugins
 * that offer an integrated provide a UI for user tweaking.
 * <p/>
 * In IxviTec the UI associated with the plugin will be
 * integrated in the application UI. The default plugin manager
 * will ensure that all the required UI events will be forwarded
 * to the plugin.
 * Also plugins implementers must not provide any kind of UI for
 * reorganization or taking care of the plugin itself.
 * This is a common UI provided by PiP framework
 */
public interface IDecoratorUI 
{
	/**
	 * Called by PiP default decorator manager.
	 * The UI should represent just the plugin customizable values.
	 * It should not provide any kind of click to delete / move the plugin.
	 * This UI provided by PiP itself.
	 * @return Panel with the decorator UI (for one or multiple ingredients
	 * depending on the size of PiP UI and considering the number of choices)
	 */
	public DecoratorUIPanel getUI();
}
