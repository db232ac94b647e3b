package ixtatro.ast.utility;

/**
 * 
 * Naming occurs in various places during a Mock Method Refactoring 
 *
 */
public class NamingSpace {

	/**
	 * These names are written verbatim into generated code, so each must stay a valid Java
	 * identifier.
	 */
	public static final String mockInstanceName = "mockInstance";
	
	/**
	 * Prefix for the names of generated mock methods.
	 */
	public static final String mockMethodPrefix = "mock";
	
	/**
	 * Suffix for the names of generated mock variables.
	 */
	public static final String mockVariableSuffix = "MockVariable";

	public static final String lambdaInvocationKeyword = "stubInvo";
	public static final String beforeMethodName = "initiateMockedFields";
	
	public static final String TestAnnotationName = "Test";
}
