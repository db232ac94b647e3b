/*
 * Supplies the text that labels an entity as an item in a wizard.
 */
package ixtatro.entity;

public interface FixedReturnWizardClass {
	String wizardItemString();
}
