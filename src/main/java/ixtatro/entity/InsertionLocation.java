/*
 * Lists two insertion locations, mostOutterClass and previousOutterClass. No behaviour is attached
 * to them here.
 */
package ixtatro.entity;

public enum InsertionLocation {
	mostOutterClass, previousOutterClass
}
