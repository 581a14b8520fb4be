package com.ixvitec.bookdesigner.plugins;

import java.awt.Component;

/**
 * This interface is to be implemented by plugins ({@link Plugin#PLUGIN_TYPE_PAGE_PHOTO_DECORATOR PLUGIN_TYPE_PAGE_PHOTO_DECORATOR},
 * {@link Plugin#PLUGIN_TYPE_PAGE_PHOTO_BACK_DECORATOR PLUGIN_TYPE_PAGE_PHOTO_BACK_DECORATOR},
 * {@link Plugin#PLUGIN_TYPE_PAGE_BACKGROUND_DECORATOR PLUGIN_TYPE_PAGE_BACKGROUND_DECORATOR})
 * that support user tunable parameters.
 */
public interface IDecoratorUserValuesExchange 
{
	/**
	 * Gets an object literal, in JSON format, which describes the structure of the user definable parameters.
	 * Object literals are usually kept very simple, i.e. comprised mainly of couples of key/value. More key/value
	 * couples are accepted but may be ignored.
	 * <table border="1" cellspacing="0">
	 * 	<thead><tr><th align="center">Key</th><th>Value</th></tr></thead>
	 * 	<tbody>
	 * 	<tr><td><code>"key"</code></td><td>the name of the property (as an example <code>"textColor"</code> or <code>"textJustify"</code>). If missing defaults to <code>"Arg1"</code>, <code>"Arg2"</code>, etc.<span style="background-color: rgb(255, 255, 0); color: rgb(0, 0, 0); ">&nbsp;&mdash; MANDATORY</span></td></tr>
	 * 	<tr><td><code>"type"</code></td><td>the type of the property. Valid values are</td></tr>
	 * 	<tr><td/><td><code></code>-&nbsp;<code>"list"</code>: the property is a list of values represented by a <code>String[]</code></td></tr>
	 * 	<tr><td/><td>-&nbsp;<code>"boolean"</code>: the property is a boolean value (represented by checkbox)</td></tr>
	 * 	<tr><td/><td>-&nbsp;<code>"int"</code>: the property is an integer number (represented by spinner)</td></tr>
	 * 	<tr><td/><td>Other values are not taken into consideration</td></tr>
	 * 	<tr><td><code>"null"</code></td><td>The value that should be used internally in the plugin to express the concepts of unspecified by user (aka <code>null</code>). Exact way of interpreting this value depends upon the type of property.</td></tr>
	 * 	<tr><td><code>"dflt"</code></td><td>the default value to be initially applied</td></tr>
	 * 	<tr><td><code>"values"</code></td><td>When <b>"type"</b> is <b><code>"list"</code></b> contains the list of possible values. In its internal representation this will be a <code>String[]</code>.</td></tr>
	 * 	</tbody>
	 * </table>
	 * Default values are taken by stored values. By default the user defined parameters are intended to be persisted
	 * with the plugin in the decoration represented by this plugin for any element.
	 * @return Object literal, in JSON format, representing the definitions of parameters that the user can modify using the plugin UI (accessed via {@link IDecoratorUI}). Returns <code>null</code> to signal plugins which
	 * provides no user modifiable parameters. The UI generator code will not call any other method of this interface in this case.
	 */
	public String getUserValuesDefinitionJSON();

	/**
	 * Retrives currently selected value of an ingredient. Results are given in part in the format suitable to be
	 * sent directly to the networking I/O classes and in other cases in the same format used by {@link #getUserValuesDefinitionJSON()}
	 * to resolve the default.
	 * <p><b>NOTE:</b> it is the responsibility of the overriding class to make sure <b><code>EDT</code></b> is down stack when the user clicks the element in the UI.</p>
	 * @param propertyKey Key of the property to be set
	 * @param defaultValue the default value that should be returned when the user value is not set (null means absolutely no value).
	 * @return the current value of the user tweaked parameter 
	 */
	public Object getCurrentUserValue(String propertyKey, Object defaultValue);

	/**
	 * Sets the value of a parameter. The value as delivered to the plugin is intended as the <strong>raw</strong>
	 * parameter in the internal format.
	 * @param propertyKey Key of the property to be set
	 * @param newRawValue The raw value to be applied as an arguments to the <code>Decorator</code>
	 * @param uiParam actionEvent obtained from {@link #uiCreatedForUserValue(String, Component)} allowing content recovery and state identification
	 */
	public void setCurrentUserValue(String propertyKey, Object newRawValue, Object uiParam);
	
	/**
	 * Gets the currently selected choice indices for a property.
	 * @param propertyKey Key of the property to be queried
	 * @return The selection indices for the UI associated with the property.
	 */
	public int[] getCurrentChoiceIndices(String propertyKey);
	
	/**
	 * This method is called when an element has been created, allowing plugin UI adaptation. Methods of this interface <strong>must not</strong> called
	 * and returned <code>uiElement</code> is to be discarded if this plugin doesn't provide any user modifiable parameter. Implementations of this
	 * method could use an internal {@link HashMap HashMap&lt;key,uiElmement&gt;} in order to react properly to changes in the state of the UI elements and do the job of adapting the UI on its own. To know exactly which UI object generated an action event of get the maker used by P&iP core it's enough to pass in the events (both in {@link #setCurrentUserValue(String, Object, Object)} and {@link #getCurrentUserValue(String, Object)}) the <code>uiObject</code> parameter (as <em>uiObject</em> of course).
	 * @param propertyKey Key of the property to be set
	 * @param uiElement UI element associated with the key. Guaranteed to be one of the elements returned by the methods of {@link IDecoratorUserValuesExchange}.
	 */
	public void uiCreatedForUserValue(String propertyKey, Component uiElement);
}
