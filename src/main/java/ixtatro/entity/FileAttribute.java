/*
 * Classifies an entity as test code, production code, or code defined in source.
 */
package ixtatro.entity;

public interface FileAttribute {
	boolean isTest();
	boolean isProduction();
	boolean isFromSource();
}
