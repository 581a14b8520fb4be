package com.ixvitec.bookdesigner.plugins;

/**
 * Interface used to gather back the Text suggestions built from the {@link FragmentedDynamicTextDecoration} class.
 */
public interface IDecoratorTextHistory 
{
	/**
	 * Method called to send different previous texts to the plugin. The texts are the different
	 * values that are part of a FragmentedDynamicTextDecoration while it's being built.
	 * The implementer should do whatever he feels necessary with these different text elements.
	 * These text elements shouldn't be interpreted as simple text, but as text that was once available
	 * in a text structure. (The array first input parameter of setSuggestions)
	 * Example for DynamicCaptions plugin: the FragmentedDynamicTextDecoration is for example
	 * "Type some text here" and these text fragments would be of the form:
	 * 		Type
	 *      Type some text
	 *      Type some here
	 * It means the suggestions will be posted any time the FragmentedDynamicTextDecoration changes.
	 * @param suggestions Array of strings comprising all the different FragmentedDynamicTextDecoration alternatives.
	 * 					The array may be null.
	 */
	public void setTextsHistory(String[] suggestions);

	/**
	 * Method called to give back the different previous text elements to the implementer.
	 * @return the array of the previously stored suggestions or null if no suggestions are available.
	 */
	public String[] getTextsHistory(); 
}
