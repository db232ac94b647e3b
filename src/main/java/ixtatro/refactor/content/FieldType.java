/*
 * Kind tags that field content subclasses return from getFieldType.
 */
package ixtatro.refactor.content;

public enum FieldType {
	CounterField,
	NormalField,
	CheckerField,
	ListField;
}
